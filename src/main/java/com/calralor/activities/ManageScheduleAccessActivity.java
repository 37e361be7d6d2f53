/*
 * Lists the schedule access entries for one guest user on one device and lets the user add, edit,
 * delete and switch them on or off. The device id, guest id and user name come from the launching
 * intent. onCreate reads them, sets up the list, and requests the entries from the server. Each
 * server call fills an Attributes object, shows a progress dialog and runs a WebserviceCaller with
 * a numeric id; that id comes back as method in onResponse, which routes 33 to loading, 32 to
 * delete and 30 to update. Add and edit open ScheduleAccessActivity for a result, and the returned
 * entry is inserted into or swapped within the adapter.
 */
package com.calralor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.adapter.ScheduleAccessAdapter;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.ScheduleAccess;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ManageScheduleAccessActivity extends AppCompatActivity implements View.OnClickListener, WebserviceWrapper.WebserviceResponse {
    private static final String TAG = MainActivity.class.getName();
    /**
     * Request codes for startActivityForResult; onActivityResult tells an edit from an add by
     * them.
     */
    final private int EDIT = 0;
    final private int ADD_NEW = 1;
    /**
     * Set on every row click. It is read later by onActivityResult and by the delete and update
     * responses to find the row to change.
     */
    int selectedPosition;
    String userName, deviceId, guestUserId;
    private Button idBtnAddSchedule;
    private Realm realm;
    /**
     * The empty-state view. It is shown or hidden together with the add button, depending on
     * whether the list is empty.
     */
    private LinearLayout idTvNoContentFound;
    private ScheduleAccessAdapter mAdapter;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup is wrapped, so any failure shows its message in a toast instead of ending the
        // activity.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_manage_schedule_accesss);
            realm = Realm.getDefaultInstance();

            ImageView idIvBackMenuNavigator = findViewById(R.id.idIvMenu);
            ImageView idIvAddSchedule = findViewById(R.id.idIvMenuOne);
            ImageView idIvHelp = findViewById(R.id.idIvHelp);

            idBtnAddSchedule = findViewById(R.id.idBtnAddSchedule);
            idBtnAddSchedule.setOnClickListener(this);

            swipeRefresh = findViewById(R.id.swiperefresh);


            idIvBackMenuNavigator.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_back_white_));
            idIvBackMenuNavigator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.hideSoftKeyboard(getActivity());
                    getActivity().onBackPressed();
                }
            });
            idIvAddSchedule.setVisibility(View.VISIBLE);
            idIvAddSchedule.setImageDrawable(getResources().getDrawable(R.drawable.ic_add));
            idIvAddSchedule.setOnClickListener(this);

            idIvHelp.setVisibility(View.VISIBLE);
            idIvHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example"));
                    startActivity(i);

                }
            });

            // Must run before the list is built and the first request is made: it fills deviceId
            // and guestUserId, which callApiPerformAction sends.
            initAndBindViews();

            idTvNoContentFound = findViewById(R.id.idTvNoContentFound);
            RecyclerView recyclerView = findViewById(R.id.idRvScheduledList);
            // Each row click passes the tapped view, the row's schedule id and its position, and
            // the view's id picks the action.
            mAdapter = new ScheduleAccessAdapter(realm, this, new ArrayList<>(), (view, itemId, position) -> {
                this.selectedPosition = position;

                int id = view.getId();
                if (id == R.id.idIvDelete) {
                    // Ask for confirmation before deleting the schedule on the server
                    Utils.showDoubleButtonPopupWindowWithClickEvent(getActivity(),
                            getString(R.string.are_sure_to_delete_with_param, getString(R.string.schedule_access).toLowerCase()), new OnDoubleButtonDialogClickListener() {
                                @Override
                                public void onOkClick(Dialog dialog) {
                                    // Sends the row's schedule id. The reply returns as method 32,
                                    // and only then is the row removed from the list.
                                    callApiPerformAction("delete", itemId, 32);
                                }

                                @Override
                                public void onCancelClick(Dialog dialog) {
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                } else if (id == R.id.idIvEdit) {
                    Intent intent = new Intent(ManageScheduleAccessActivity.this, ScheduleAccessActivity.class);
                    intent.putExtra("user_name", userName);
                    intent.putExtra("object_key", mAdapter.getItem(position));
                    // The edited entry comes back in onActivityResult under request code EDIT.
                    startActivityForResult(intent, EDIT);
                } else if (id == R.id.idSwStatus) {
                    // Sends the whole row to the server. The list row is replaced only when the
                    // method 30 reply has status 1.
                    callApiInsertOrUpdateSchedule(mAdapter.getItem(position));
                }

            });
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);
            // Initial load with action select and id 0; the reply arrives as method 33.
            callApiPerformAction("select", 0, 33);

            swipeRefresh.setOnRefreshListener(() -> {
                // The swipe spinner stops at once, and the progress dialog covers the reload
                // instead.
                swipeRefresh.setRefreshing(false);
                callApiPerformAction("select", 0, 33);
            });


        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Copies each schedule field of the row into a request, so the server receives the row's
     * current status, times and frequency.
     */
    public void callApiInsertOrUpdateSchedule(ScheduleAccess access) {
        // Without a connection there is no request and no progress dialog, only a popup.
        if (!Utility.isConnected(ManageScheduleAccessActivity.this)) {
            Utils.showSingleButtonPopupWindow(ManageScheduleAccessActivity.this, "Please check your internet connection.");
            return;
        }

        Attributes attr = new Attributes();
        attr.setGuest_user_id(access.getGuest_user_id());
        attr.setDeviceId(access.getDevice_id());
        attr.setIs_repeat(access.getRepeat());
        attr.setSchedule_date(access.getSchedule_date());
        attr.setStart_time_millis(access.getStart_time_millis());
        attr.setEnd_time_millis(access.getEnd_time_millis());
        attr.setFreq(access.getFreq());
        // The numeric id is sent as a string; for example, 7 becomes "7".
        attr.setId("" + access.getId());
        attr.setAction(access.getAction());
        attr.setStatus(access.getStatus());

        if (Utility.isConnected(ManageScheduleAccessActivity.this)) {
            try {
                // The dialog is shown before the call and dismissed by the response handler, or in
                // the catch below if starting the call throws.
                Utility.setProgressDialog(ManageScheduleAccessActivity.this, "Please wait...");
                WebserviceWrapper webserviceWrappers =
                        new WebserviceWrapper(ManageScheduleAccessActivity.this, attr, this, true);
                // Id 30 comes back as method in onResponse and routes to
                // onResponseChangeGuestUserSetting.
                webserviceWrappers.new WebserviceCaller().execute(30);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(ScheduleAccessActivity.class.getName(), e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(ManageScheduleAccessActivity.this, "Make sure network connection is ON.");
        }

    }

    private void initAndBindViews() {
        // Each extra is null when the launching intent did not set it.
        deviceId = getIntent().getStringExtra("device_id");
        guestUserId = getIntent().getStringExtra("UID");
        userName = getIntent().getStringExtra("user_name");
        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.manage_access_for, userName));
        ((TextView) findViewById(R.id.txt_title)).setTextSize(14);
    }

    /**
     * Shared by load and delete. It sends only the device, guest, action and schedule id, and
     * apiId picks both the server call and the response route.
     */
    public void callApiPerformAction(String selectType, long scheduleAccessId, int apiId) {
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
            return;
        }


        Attributes attr = new Attributes();

        attr.setDeviceId(deviceId);
        // Concatenated into a string, so the 0 used for select is sent as "0".
        attr.setId("" + scheduleAccessId);
        attr.setGuest_user_id(guestUserId);
        attr.setAction(selectType);


        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                WebserviceWrapper webserviceWrappers =
                        new WebserviceWrapper(getActivity(), attr, this, true);
                webserviceWrappers.new WebserviceCaller().execute(apiId);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    @Override
    public void onClick(View v) {
        Utility.hideSoftKeyboard(this);
        int id = v.getId();
        // The button and the header add icon both open the editor with this screen's device, guest
        // and name.
        if (id == R.id.idBtnAddSchedule || id == R.id.idIvMenuOne) {
            Intent intent = new Intent(ManageScheduleAccessActivity.this, ScheduleAccessActivity.class);
            intent.putExtra("device_id", deviceId);
            intent.putExtra("UID", guestUserId);
            intent.putExtra("user_name", userName);
            startActivityForResult(intent, ADD_NEW);
        } else if (id == R.id.img_back) {
            onBackPressed();
        }
    }

    /**
     * A null list shows the empty state and leaves the adapter untouched. Otherwise the list is
     * handed to the adapter and the empty state follows its size.
     */
    public void setDataSet(List<ScheduleAccess> installationUsers) {
        if (installationUsers == null) {
            idTvNoContentFound.setVisibility(View.VISIBLE);
            idBtnAddSchedule.setVisibility(View.VISIBLE);
            return;
        }
        mAdapter.setDateSet(installationUsers);
        // For example, 2 entries hide the empty view and the add button, while 0 entries show
        // both.
        if (installationUsers.size() > 0) {
            idTvNoContentFound.setVisibility(View.GONE);
            idBtnAddSchedule.setVisibility(View.GONE);
        } else {
            idTvNoContentFound.setVisibility(View.VISIBLE);
            idBtnAddSchedule.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == ADD_NEW && resultCode == RESULT_OK) {
            // Both add and edit read the entry from the extra named Add.
            ScheduleAccess access = (ScheduleAccess) data.getSerializableExtra("Add");
            mAdapter.addItem(access);
        }
        if (requestCode == EDIT && resultCode == RESULT_OK) {
            ScheduleAccess access = (ScheduleAccess) data.getSerializableExtra("Add");
            // Replaces the row at selectedPosition, the row whose edit icon was tapped.
            mAdapter.replaceItem(access, selectedPosition);
        }
        // Runs for any result, including a cancel, so the empty state always matches the adapter's
        // current count.
        try {
            if (mAdapter != null) {
                if (mAdapter.getItemCount() > 0) {
                    idTvNoContentFound.setVisibility(View.GONE);
                    idBtnAddSchedule.setVisibility(View.GONE);
                } else {
                    idTvNoContentFound.setVisibility(View.VISIBLE);
                    idBtnAddSchedule.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Utils.appendLog(getActivity(), TAG, "ManageScheduleAccessActivity onActivityResult =>" + e.toString(), AppConstant.COLOR_RED);
        }
    }


    @Override
    protected void onDestroy() {
        // Realm is closed before super.onDestroy.
        if (realm != null) {
            realm.close();
        }
        super.onDestroy();
    }


    @Override
    public void onResponse(int method, Object data, Exception error) {
        // Each case matches an id passed to execute. An exception inside a handler is only logged,
        // and any other id is ignored.
        switch (method) {
            case 33:
                try {
                    onResponseGetGuestAccess(data, error);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse Exception : " + e.toString());
                }
                break;
            case 32:
                try {
                    onResponseDelete(data, error);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse Exception : " + e.toString());
                }
                break;
            case 30:
                try {
                    onResponseChangeGuestUserSetting(data, error);
                } catch (Exception e) {
                    Log.e(TAG, "onResponse Exception : " + e.toString());
                }
                break;

        }
    }

    /**
     * Status 0 shows the server's message and status 1 loads the returned entries. Any other
     * status only closes the dialog.
     */
    private void onResponseGetGuestAccess(Object data, Exception error) {

        Utility.dismissProgressDialog();
        try {

            if (data != null) {
                ResponseHandler response = (ResponseHandler) data;

                if (response.getStatus() == 0) {

                    Utils.showSingleButtonPopupWindow(getActivity(), response.getResponseMessage());

                } else if (response.getStatus() == 1) {
                    setDataSet(response.getScheduleAccesses());
                }
            } else if (error != null) {
                // Host and timeout errors get their own message, other error types a general one.
                if (error instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + error.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (error instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            // A reply with neither data nor an error is reported as a network problem.
            if (error == null && data == null) {

                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");

            }

        } catch (Exception e) {
            // Any exception while handling the reply, such as data that is not a ResponseHandler,
            // shows this fixed popup.
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }

    private void onResponseDelete(Object data, Exception error) {

        Utility.dismissProgressDialog();
        try {

            if (data != null) {
                ResponseHandler response = (ResponseHandler) data;
                if (response.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), response.getResponseMessage());

                } else if (response.getStatus() == 1) {
                    // Removes the row that was tapped for delete and animates it out. When the
                    // last row goes, the empty state comes back.
                    mAdapter.removeItem(selectedPosition);
                    mAdapter.notifyItemRemoved(selectedPosition);
                    if (mAdapter.getItemCount() < 1) {
                        idTvNoContentFound.setVisibility(View.VISIBLE);
                        idBtnAddSchedule.setVisibility(View.VISIBLE);
                    }
                }
            } else if (error != null) {
                if (error instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + error.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");

                } else if (error instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            if (error == null && data == null) {

                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");


            }

        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }

    private void onResponseChangeGuestUserSetting(Object data, Exception error) {
        Utility.dismissProgressDialog();
        try {

            if (data != null) {
                ResponseHandler response = (ResponseHandler) data;
                if (response.getStatus() == 0) {

                    // Same popup helper as elsewhere; this and getActivity() are the same
                    // activity.
                    Utils.showSingleButtonPopupWindow(this, response.getResponseMessage());

                } else if (response.getStatus() == 1) {
                    // Only the first returned entry is used. It replaces the row at
                    // selectedPosition, and since a row now exists, the empty state is hidden.
                    ScheduleAccess access = response.getScheduleAccesses().get(0);

                    mAdapter.replaceItem(access, selectedPosition);
                    idTvNoContentFound.setVisibility(View.GONE);
                    idBtnAddSchedule.setVisibility(View.GONE);
                }
            } else if (error != null) {
                if (error instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + error.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(this, "Make sure network connection is ON.");
                } else if (error instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(this, "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(this, "Something went wrong, please try again.");
                }
            }
            if (error == null && data == null) {
                Utils.showSingleButtonPopupWindow(this, "Make sure network connection is ON.");

            }

        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(this, " Authentication failed");
            e.printStackTrace();
        }
    }


    /**
     * Lets listeners and callbacks reach this activity where an Activity is required.
     */
    public Activity getActivity() {
        return this;
    }
}
