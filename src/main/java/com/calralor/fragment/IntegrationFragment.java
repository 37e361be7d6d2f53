/*
 * Lists server-side users whose role is 5 or higher and lets the operator link each one to a
 * device, set a four-digit PIN for it, or delete it. Each resume fetches sub-users through the web
 * service wrapper, and the reply fills the shared users list that both the adapter and its click
 * callback index by row position. Picking a device in the bottom sheet or saving a PIN sends a
 * user-meta change, and a successful reply replaces the local Realm Meta rows and redraws the
 * device choices from them. All replies come back through onResponse, which routes them by request
 * code. The Realm instance opened in onCreateView is closed in onDestroyView.
 */
package com.calralor.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.adapter.IntegrationsAdapter;
import com.calralor.interfaces.OnClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.model.Meta;
import com.calralor.model.User;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;
import com.mukesh.OtpView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every generated device radio button and as the callback target
 * for each web service request it starts.
 */
public class IntegrationFragment extends Fragment implements View.OnClickListener, WebserviceWrapper.WebserviceResponse {
    /**
     * Opened in onCreateView and closed in onDestroyView, so Realm reads and writes are only valid
     * while the view exists.
     */
    private Realm realm;
    private static final String TAG = "IntegrationFragment";
    private IntegrationsAdapter alexaAdapter;
    private ListView userListView;
    /**
     * Creates the fragment with an empty arguments Bundle; neither parameter is placed into it.
     */
    public static IntegrationFragment newInstance(String param1, String param2) {
        IntegrationFragment fragment = new IntegrationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    //Bottom Dialog
    LinearLayout bottomSheet;
    BottomSheetBehavior bottomSheetBehavior;
    private ImageView btnBottomViewDown;
    RadioGroup garageList;
    private TextView bottomsheet_Title;
    /**
     * Set from the tapped row's user before the bottom sheet or PIN dialog opens, and read later
     * when the meta request is built and when the current device mapping is looked up.
     */
    int selectedUserId;
    private TextView idTvNoContentFound;
    String requestTag="";
    /**
     * Kept as a field so that a successful meta response in onResponseUserMeta can close the
     * dialog that started it.
     */
    AlertDialog pinDialog;
    /**
     * Holds the users accepted by fillListView; adapter callbacks index into it by position, so it
     * must be filled before any row button works.
     */
    List<User> users=new ArrayList<>();
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_integrations, container, false);
        // Needs to happen before initViews, because the adapter is built with this Realm instance.
        realm = Realm.getDefaultInstance();
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        userListView = view.findViewById(R.id.deviceListView);
        // Each row button reports its position and view; the view id decides between delete,
        // device mapping and PIN entry.
        alexaAdapter = new IntegrationsAdapter(realm, new ArrayList<>(), getActivity(), new OnClickListener() {
            @Override
            public void onClick(int pos, boolean isChecked, View view) {
                if (view.getId() == R.id.idIvDelete) {
                    selectedUserId = pos;
                    String msg = String.format(getString(R.string.r_u_sure_to_delete_this_user), "voice assistant");
                    showDoubleButtonPopupWindow(getActivity(), msg, pos);
                } else if (view.getId() == R.id.btnAlexaSetDevice) {
                    // Opens the bottom sheet titled with the user's full name and rebuilds the
                    // device choices, so the radio matching this user's stored mapping appears
                    // checked.
                    selectedUserId=users.get(pos).getId();
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    bottomsheet_Title.setText( users.get(pos).getUser_full_name());
                    display_garage_list(garageList);
                }
                else if (view.getId() == R.id.btnAlexaSetPIN) {
                    selectedUserId=users.get(pos).getId();
                    showPinDialog();
                 }
            }
        });
        userListView.setAdapter(alexaAdapter);
        idTvNoContentFound = view.findViewById(R.id.idTvNoContentFound);
        idTvNoContentFound.setText(getString(R.string.no_integration));
        //        Bottom Dialog
        btnBottomViewDown = view.findViewById(R.id.btnBottomViewDown);
        bottomSheet = view.findViewById(R.id.bottom_sheet);
        bottomsheet_Title=view.findViewById(R.id.bottomsheet_Title);
        garageList = view.findViewById(R.id.bottomsheet_garagelist);
        // The radio group starts empty and unchecked; display_garage_list fills it each time the
        // sheet opens.
        garageList.clearCheck();
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The down arrow only collapses the sheet and sends no request.
        btnBottomViewDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // View.findViewById returns the view itself when its id matches, so rb is the tapped radio
        // button, and its tag holds that device's id.
        RadioButton rb = view.findViewById(view.getId());
        Log.i(TAG, "onClick: " + rb.getTag().toString());
        if (rb.getTag() != "" || rb.getTag() != null) {
            // Builds a meta update that maps the selected user to the tapped device id and sends
            // it as request 20.
            requestTag="alexa_map";
            Attributes attributes = new Attributes();
            attributes.setUser_id(selectedUserId);
            attributes.setMeta_key(AppConstant.META_KEY_ALEXA_MAPPING_DEVICEID);
            attributes.setMeta_value(rb.getTag().toString());
            callApiChangeUserMeta(attributes);
        }
    }
    /**
     * Shared by device mapping and PIN saving, because both send an Attributes object holding a
     * user id, key and value. If building or running the request throws, the progress dialog is
     * dismissed so it does not stay on screen.
     */
    public void callApiChangeUserMeta(Attributes attributes) {
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Updating user settings...");
                new WebserviceWrapper(getActivity(), attributes, this, true).new WebserviceCaller().
                        execute(20);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Handles the reply to request 20. Status 0 redraws the radio group from stored Meta, which
     * drops the check the user just tapped, and shows the server message unless it is "No record
     * found". Status 1 replaces the stored meta, then closes the PIN dialog and the sheet.
     */
    private void onResponseUserMeta(Object object, Exception e) {
        Utility.dismissProgressDialog();
        try {
            if (object != null) {
                ResponseHandler response = (ResponseHandler) object;
                if (response != null && response.getStatus() == 0) {
                    display_garage_list(garageList);
                    if (!response.getResponseMessage().equalsIgnoreCase("No record found"))
                        Utils.showSingleButtonPopupWindow(getActivity(), response.getResponseMessage());
                }

                if (response != null && response.getStatus() == 1) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "User settings saved successfully !!");

                    // Every Meta row is deleted before the response's meta is copied in, so the
                    // local table ends up exactly matching the server's list rather than merging
                    // with older rows.
                    realm.beginTransaction();
                    realm.delete(Meta.class);
                    realm.copyToRealmOrUpdate(response.getMeta());
                    realm.commitTransaction();

                    // Redrawn after the commit so the checked radio reflects the meta just stored.
                    display_garage_list(garageList);

                    if (pinDialog != null && pinDialog.isShowing()) {
                        pinDialog.dismiss();
                    }
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            } else if (e != null) {
                if (e instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + e.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (e instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            if (e == null && object == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception eOne) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            eOne.printStackTrace();
        }
    }

    /**
     * Builds an AlertDialog around an OtpView; the positive and negative buttons are created with
     * null listeners and then rewired once the dialog is shown.
     */
    public void showPinDialog(){

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View layout = inflater.inflate(R.layout.pin_dialog, null);

        pinDialog = new AlertDialog.Builder(getActivity()).setView(layout).setTitle(getString(R.string.enter_pin))
                .setPositiveButton(getString(R.string.save), null).setNegativeButton(android.R.string.cancel, null).create();

        OtpView pinView=layout.findViewById(R.id.pin_view);

        // Buttons are wired after showing so that the dialog is not closed automatically on save
        pinDialog.setOnShowListener(dialog -> {
            final Button saveBtn = pinDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            saveBtn.setOnClickListener(view -> {

                // Only an entry of exactly four characters sends request 20 with the PIN meta key;
                // any other length leaves the dialog open and sends nothing.
                if(pinView.getText().toString().length()==4) {
                    requestTag="alexa_map_pin";
                    Attributes attributes = new Attributes();
                    attributes.setUser_id(selectedUserId);
                    attributes.setMeta_key(AppConstant.META_KEY_ALEXA_MAPPING_DEVICEID_PIN_CODE);
                    attributes.setMeta_value(pinView.getText().toString());
                    callApiChangeUserMeta(attributes);
                }


            });
            Button cancelBtn = pinDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Cancel also hides the soft keyboard, which the PIN field may have opened.
            cancelBtn.setOnClickListener(view -> {
                pinDialog.dismiss();
                Utility.hideSoftKeyboard(getActivity());
            });
        });


        pinDialog.show();
    }
    /**
     * Rebuilds the radio group from every stored Device, with one button per device. It checks the
     * device whose id equals, ignoring case, the stored mapping value for selectedUserId.
     */
    public void display_garage_list(RadioGroup gList){
        gList.removeAllViews();
        gList.clearCheck();
        RealmResults<Device> devices = realm.where((Device.class)).findAll();
        // Takes the first Meta row for the selected user with this key; if none exists, no button
        // is checked.
        Meta meta =
            realm.where(Meta.class).equalTo("user_id", selectedUserId).equalTo("meta_key", "va_mapping_deviceid").findFirst();

        int current = android.os.Build.VERSION.SDK_INT;
        for (int i = 0; i < devices.size(); i++) {
            RadioButton rb = new RadioButton(getActivity());
            // Button ids are the loop indexes 0 to n-1, so for three devices the ids are 0, 1 and
            // 2; the device id itself lives in the tag.
            rb.setId(i);
            rb.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rb.setPadding(30, 20, 10, 20);
            rb.setTextSize(20);
            rb.setButtonDrawable(null);
            rb.setChecked(false);
            rb.setTextColor(getResources().getColorStateList(R.color.checkbox_color_selector));
            rb.setTag(devices.get(i).getId());
            rb.setText(devices.get(i).getDevice_name());
            rb.setOnClickListener(this);
            // setBackground exists only from API 16 (Jelly Bean), so older releases fall back to
            // setBackgroundDrawable.
            if (current < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                rb.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkbox_bg_color_selector));
            } else {
                rb.setBackground((getResources().getDrawable(R.drawable.checkbox_bg_color_selector)));
            }
            if (meta != null)
                if (meta.getMeta_value().equalsIgnoreCase(devices.get(i).getId())) {
                    rb.setChecked(true);
                }
            gList.addView(rb);

        }
    }

    /**
     * Shows a yes/no dialog. Yes dismisses it and sends request 9 with the given value, while No
     * only dismisses it. Any failure while building the dialog is caught and printed.
     */
    public void showDoubleButtonPopupWindow(final Activity mContext,
                                            String errorMsg, final int userId) {
        try {
            final Dialog dialog = new Dialog(mContext, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.double_button_dialog);
            TextView tvMessage = dialog.findViewById(R.id.idTvMessage);
            tvMessage.setText(errorMsg);
            TextView yesButton = dialog.findViewById(R.id.idBtnYes);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    callApiDeleteUserStatus(userId);
                }
            });

            TextView noButton = dialog.findViewById(R.id.idBtnNo);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callApiDeleteUserStatus(int userId) {
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
            return;
        }
        Attributes attributes = new Attributes();
        // The id is sent as a string, so 12 becomes "12".
        attributes.setId(userId + "");

        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                new WebserviceWrapper(getActivity(), attributes, this, true).new WebserviceCaller().
                        execute(9);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }
    /**
     * Handles request 7 and also request 9. A status 1 reply refills the list from the users in
     * the response, while status 0 shows the server message.
     */
    private void onResponseGotSubUser(Object object, Exception e) {
        Utility.dismissProgressDialog();
        try {
            if (object != null) {
                ResponseHandler response = (ResponseHandler) object;
                if (response != null && response.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), response.getResponseMessage());
                }
                if (response != null && response.getStatus() == 1) {
                    fillListView(response.getUsers());
                }
            } else if (e != null) {
                if (e instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + e.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (e instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            if (e == null && object == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception eOne) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            eOne.printStackTrace();
        }
    }

    /**
     * Keeps only users with a role of 5 or more; for incoming roles 3, 5 and 7, two users are
     * kept. The users list is cleared first, so a refresh never duplicates rows.
     */
    public void fillListView(List<User> userList) {
        users.clear();
        if (userList != null && userList.size() > 0) {
            for (int i = 0; i < userList.size(); i++) {
                User user = userList.get(i);
                if (user.getRole() >= 5) {
                    users.add(user);
                }
            }
        } else {
            // The empty view is attached only when the incoming list itself is null or empty.
            userListView.setEmptyView(idTvNoContentFound);
        }
        // The adapter receives the filtered users list itself, which is the same list the click
        // callback reads.
        alexaAdapter.setmData(users);
    }

    @Override
    public void onResponse(int requestCode, final Object object, final Exception e) {
        // 7: get sub users, 9: delete user status, 20: change user meta
        switch (requestCode) {
            // Request 7 (fetch) and request 9 (delete) share one handler, so both can refresh the
            // user list.
            case 7:
            case 9: {
                try {
                    onResponseGotSubUser(object, e);
                } catch (Exception ex) {
                    Log.e(TAG, "onResponse Exception : " + ex.toString());
                }
            }
            break;
            // Request 20 covers both device mapping and PIN saving.
            case 20: {
                try {
                    onResponseUserMeta(object, e);
                } catch (Exception ex) {
                    Log.e(TAG, "onResponse Exception : " + ex.toString());
                }
            }
            break;
        }
    }

    /**
     * Sends request 7 with an empty Attributes object; the reply reaches onResponseGotSubUser
     * through onResponse.
     */
    public void callApiGetAllSubUsers() {
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
            return;
        }
        Attributes attributes = new Attributes();
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                new WebserviceWrapper(getActivity(), attributes, this, true).new WebserviceCaller().
                        execute(7);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.hideSoftKeyboard(getActivity());
        // Re-fetches sub-users on every resume, so returning to this screen always reloads the
        // list from the server.
        callApiGetAllSubUsers();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guarded so that closing an instance that is already closed is skipped.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }
}
