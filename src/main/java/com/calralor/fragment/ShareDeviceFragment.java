/*
 * Lists the guest users a device is shared with. From this screen the owner can add, remove,
 * enable or disable guests and edit their notification settings. The device id and name arrive as
 * fragment arguments set by newInstance, and onCreateView reads them. Each onResume reloads the
 * guest list through the web-service wrapper, and every reply comes back through onResponse, which
 * dispatches on the controller code the request was started with. Revoking or toggling a guest
 * first publishes a JSON message on the device's m2m MQTT topic and only then calls the server.
 * The guestUsers list is shared by the list rows, dialogs and response handlers, which all index
 * into it by row position.
 */
package com.calralor.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.activities.AddGuestUserActivity;
import com.calralor.activities.GuestUserSettingActivity;
import com.calralor.activities.ManageScheduleAccessActivity;
import com.calralor.adapter.NotificationSettingAdapter;
import com.calralor.adapter.ShareDeviceGuestUserAdapter;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.interfaces.OnClickListener;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.GuestUsers;
import com.calralor.model.NotificationSetting;
import com.calralor.model.User;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.SingletonMQTTObject;
import com.squareup.otto.Subscribe;

import io.realm.Realm;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.json.JSONObject;

/**
 * Used to share a device with other users.
 */
public class ShareDeviceFragment extends Fragment implements WebserviceWrapper.WebserviceResponse {

    /**
     * Tag used for Logcat entries and for the app log written through Utils.appendLog.
     */
    private static final String TAG = ShareDeviceFragment.class.getName();

    private ListView userListView;
    private ShareDeviceGuestUserAdapter userAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView idTvNoContentFound;
    private ImageView idIvMenu, idIvMenuOne, idIvHelp;
    private TextView txt_title;
    /**
     * Stays null when the fragment has no arguments. It becomes an empty string when the arguments
     * lack the key. It is also used to build the MQTT topic, as deviceId + "m2m".
     */
    private String deviceId;
    private String deviceName;
    /**
     * Holds the rows currently shown. Every click position and every stored position is an index
     * into this list, so it must match the adapter's data until fillListView replaces it.
     */
    List<GuestUsers> guestUsers = new ArrayList<>();
    private Realm realm;
    private User user;
    /**
     * Assigned only in onResume from the MQTT singleton. It may be null or disconnected, and the
     * click handlers check both before publishing.
     */
    private MqttAndroidClient client;
    /**
     * Row whose notification dialog or settings screen was opened last.
     * onResponseNotificationSettingUpdate uses it to find the guest whose settings the reply
     * applies to.
     */
    int selectedPosition;

    /**
     * Opens the Realm instance that onDestroyView closes. The arguments are read before initViews
     * because the title text needs deviceName.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sharedevice, container, false);
        realm = Realm.getDefaultInstance();
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            deviceId = bundle.getString("device_id", "");
            deviceName = bundle.getString("device_name", "");
        }
        initViews(view);
        return view;
    }

    /**
     * Stores both values as arguments so they survive fragment re-creation. onCreateView reads
     * them back under the same two keys.
     */
    public static ShareDeviceFragment newInstance(String deviceId, String deviceName) {
        ShareDeviceFragment fragment = new ShareDeviceFragment();
        Bundle args = new Bundle();
        args.putString("device_id", deviceId);
        args.putString("device_name", deviceName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on every return to this screen, so the list is reloaded after the add-guest or
     * guest-settings activities close. The client is fetched again each time, so the fragment uses
     * whatever client the singleton holds at that moment.
     */
    @Override
    public void onResume() {
        super.onResume();
        client = SingletonMQTTObject.getInstance(getActivity()).client;
        callApiGetAllGuestUsers();
        // The user is read after the list request has been started. Without a stored user, the
        // popup's OK button finishes the host activity, and getMessage ignores incoming MQTT
        // messages.
        user = realm.where(User.class).findFirst();
        if (user == null) {
            Utils.showSingleButtonPopupWindowWithClick(getActivity(), getString(R.string.user_null), new OnDoubleButtonDialogClickListener() {
                @Override
                public void onOkClick(Dialog dialog) {
                    getActivity().finish();
                }

                @Override
                public void onCancelClick(Dialog dialog) {

                }
            });
        }
    }

    /**
     * Looks up the views and wires every click. All adapter row clicks arrive in a single callback
     * and are told apart by the id of the clicked child view.
     */
    private void initViews(View view) {
        userListView = view.findViewById(R.id.guestUserListView);
        userAdapter = new ShareDeviceGuestUserAdapter(new ArrayList<GuestUsers>(), getActivity(), new OnClickListener() {
            @Override
            public void onClick(int position, boolean value, View v) {
                // value is the switch's new state: true when the guest is being enabled.
                if (v.getId() == R.id.idSwActiveUser) {
                    if (client != null) {
                        if (client.isConnected()) {
                            try {
                                JSONObject message = new JSONObject();
                                // The revoke message is published before the server call. If
                                // building the JSON or publishing throws, the server is not called
                                // and only the retry popup appears.
                                message.put(AppConstant.M2M_REVOKE_DEVICE, deviceId);
                                message.put(AppConstant.M2M_GUEST_USER_ID, guestUsers.get(position).getGuest_user_id());
                                Utils.publish(getActivity(), client, deviceId + "m2m", message.toString());
                                callApiUpdateUserStatus(position, value);
                            } catch (Exception e) {
                                Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.please_try_again));
                            }
                        } else {
                            Utils.appendLog(getActivity(), TAG, "ShareDeviceFragment: MQTT not connected", AppConstant.COLOR_RED);
                            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                            SingletonMQTTObject.getInstance(getActivity()).connectMQTT(user);
                            // Undoes the toggle, because the switch has already moved. Switching a
                            // guest on gives value true, status is set back to 0, and
                            // notifyDataSetChanged redraws the switch as off.
                            guestUsers.get(position).setStatus(value ? 0 : 1);
                            userAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Utils.appendLog(getActivity(), TAG, "ShareDeviceFragment: MQTT client null....", AppConstant.COLOR_RED);
                        // Only obtains the singleton. The client field stays null until the next
                        // onResume, so further toggles keep taking this branch until then.
                        SingletonMQTTObject.getInstance(getActivity());
                        guestUsers.get(position).setStatus(value ? 0 : 1);
                        userAdapter.notifyDataSetChanged();
                    }
                }
                if (v.getId() == R.id.idIvDelete) {
                    // The confirmation text is built from a string resource with the guest's full
                    // name inserted as its format argument.
                    String message = String.format(getString(R.string.r_u_sure_to_delete_this_user), guestUsers.get(position).getUser_full_name());
                    showDoubleButtonPopupWindow(getActivity(), message, position);
                }
                if (v.getId() == R.id.idTvScheduleAccess) {
                    Intent intent = new Intent(getActivity(), ManageScheduleAccessActivity.class);
                    intent.putExtra("device_id", deviceId);
                    intent.putExtra("UID", guestUsers.get(position).getGuest_user_id());
                    intent.putExtra("user_name", guestUsers.get(position).getUser_full_name());
                    startActivity(intent);
                }
                if (v.getId() == R.id.idIvNotificationSetting) {
                    // Remembered so the reply to the settings update can locate this guest's
                    // settings after the dialog has closed.
                    selectedPosition = position;
                    showNotificationSettingDialog(position, getString(R.string.receive_notification_when));
                }
                if (v.getId() == R.id.idIvGeneralSetting) {
                    selectedPosition = position;
                    Intent intent = new Intent(getActivity(), GuestUserSettingActivity.class);
                    intent.putExtra("guest_user_id", guestUsers.get(position).getGuest_user_id());
                    intent.putExtra("guest_name", guestUsers.get(position).getUser_full_name());
                    // This takes the device id stored on the guest record, not the fragment's
                    // deviceId field.
                    intent.putExtra("device_id", guestUsers.get(position).getDevice_id());
                    startActivity(intent);
                }
            }
        });
        userListView.setAdapter(userAdapter);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        idTvNoContentFound = view.findViewById(R.id.idTvNoContentFound);
        idIvMenu = view.findViewById(R.id.idIvMenu);
        idIvMenuOne = view.findViewById(R.id.idIvMenuOne);
        idIvHelp = view.findViewById(R.id.idIvHelp);
        txt_title = view.findViewById(R.id.txt_title);
        // Builds the title from the device_sharing resource, with deviceName as its format
        // argument.
        txt_title.setText(getString(R.string.device_sharing, deviceName));
        txt_title.setTextSize(14);
        idIvMenu.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_back_white_));
        idIvMenu.setOnClickListener(v -> {
            Utils.hideSoftKeyboard(getActivity());
            getActivity().onBackPressed();
        });
        idIvMenuOne.setVisibility(View.VISIBLE);
        idIvMenuOne.setImageDrawable(getResources().getDrawable(R.drawable.ic_person_add));
        idIvMenuOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AddGuestUserActivity.class);
                intent.putExtra("device_id", deviceId);
                startActivity(intent);
            }
        });
        idIvHelp.setVisibility(View.VISIBLE);
        idIvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example"));
                startActivity(i);
            }
        });
        // The swipe indicator is hidden at once; each callApi method shows its own progress dialog
        // while the request runs.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            callApiGetAllGuestUsers();
        });
        userListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only when the first row is fully at the top.
                // Otherwise an upward scroll in the middle of the list would trigger a reload.
                if (firstVisibleItem == 0 && listIsAtTop()) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });
    }

    /**
     * Returns whether the list is scrolled to the top.
     */
    private boolean listIsAtTop() {
        // An empty list counts as being at the top, so the user can still refresh it.
        if (userListView.getChildCount() == 0) {
            return true;
        }
        return userListView.getChildAt(0).getTop() == 0;
    }

    /**
     * Display notification setting dialog
     */
    private void showNotificationSettingDialog(final int position, String title) {
        try {
            // With no settings for this guest the dialog is not shown at all. Any exception is
            // only printed.
            List<NotificationSetting> notificationSetting = guestUsers.get(position).getNotificationSettings();
            if (notificationSetting == null || notificationSetting.size() < 1) {
                return;
            }
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.select_item_dialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView idTvMessage = dialog.findViewById(R.id.idTvMessage);
            idTvMessage.setText(title);
            RecyclerView idRvNotificationSetting = dialog.findViewById(R.id.idRvNotificationSetting);
            // The dialog edits the NotificationSetting objects of the guest directly. The Yes and
            // No handlers below read and reset their tempStatus, while status holds the last saved
            // value.
            NotificationSettingAdapter notificationSettingAdapter = new NotificationSettingAdapter(getActivity(), notificationSetting, (v, position1, value) -> v.getId());
            idRvNotificationSetting.setLayoutManager(new LinearLayoutManager(getActivity()));
            idRvNotificationSetting.setItemAnimator(new DefaultItemAnimator());
            idRvNotificationSetting.setAdapter(notificationSettingAdapter);
            TextView idBtnYes = dialog.findViewById(R.id.idBtnYes);
            idBtnYes.setOnClickListener(v -> {
                dialog.dismiss();
                // Joins the ids of the settings whose tempStatus is 1. For example, ids 3 and 7
                // give "3,7," and the trailing comma is cut, so "3,7" is sent. With no setting
                // selected, an empty string is sent.
                String eventTypeIds = "";
                for (NotificationSetting notificationSetting1 : notificationSetting) {
                    if (notificationSetting1.getTempStatus() == 1) {
                        eventTypeIds = eventTypeIds + notificationSetting1.getId() + ",";
                    }
                }
                if (eventTypeIds.length() > 1) {
                    eventTypeIds = eventTypeIds.substring(0, eventTypeIds.length() - 1);
                    callApiUpdateNotificationSetting(position, eventTypeIds);
                } else {
                    callApiUpdateNotificationSetting(position, eventTypeIds);
                }
            });
            TextView idBtnNo = dialog.findViewById(R.id.idBtnNo);
            idBtnNo.setOnClickListener(v -> {
                dialog.dismiss();
                // Cancelling discards the edits by copying each saved status back into tempStatus.
                for (NotificationSetting notificationSetting1 : notificationSetting) {
                    notificationSetting1.setTempStatus(notificationSetting1.getStatus());
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before removing the guest user at the given position.
     */
    public void showDoubleButtonPopupWindow(Activity context, String message, final int position) {
        try {
            final Dialog dialog = new Dialog(context, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.double_button_dialog);
            TextView idTvMessage = dialog.findViewById(R.id.idTvMessage);
            idTvMessage.setText(message);
            TextView idBtnYes = dialog.findViewById(R.id.idBtnYes);
            idBtnYes.setOnClickListener(v -> {
                dialog.dismiss();
                // Deleting requires a connected MQTT client. The revoke message is published
                // first, and the delete request is sent only if publishing does not throw. Without
                // a connected client only the network popup appears and nothing is sent.
                if (client != null && client.isConnected()) {
                    try {
                        JSONObject message1 = new JSONObject();
                        message1.put(AppConstant.M2M_REVOKE_DEVICE, deviceId);
                        message1.put(AppConstant.M2M_GUEST_USER_ID, guestUsers.get(position).getGuest_user_id());
                        Utils.publish(getActivity(), client, deviceId + "m2m", message1.toString());
                        callApiDeleteGuestUser(position);
                    } catch (Exception e) {
                        Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.please_try_again));
                    }
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                }
            });
            TextView idBtnNo = dialog.findViewById(R.id.idBtnNo);
            idBtnNo.setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * call api to update notification setting
     */
    public void callApiUpdateNotificationSetting(final int position, String eventTypesIds) {
        // Sends the selected event type ids for the guest at position with action "insert" under
        // controller 35. Its reply is handled by onResponseNotificationSettingUpdate.
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
        } else {
            Attributes attributes = new Attributes();
            attributes.setDeviceId(guestUsers.get(position).getDevice_id());
            attributes.setGuest_user_id(guestUsers.get(position).getGuest_user_id());
            attributes.setEventTypesIds(eventTypesIds);
            attributes.setAction("insert");
            // The device and guest ids come from guestUsers at the time of the call. The list must
            // therefore not have been refilled between opening the dialog and confirming it.
            if (Utility.isConnected(getActivity())) {
                try {
                    Utility.setProgressDialog(getActivity(), "Please wait...");
                    WebserviceWrapper webWrapObj = new WebserviceWrapper(getActivity(), attributes, this, true);
                    webWrapObj.new WebserviceCaller().execute(35);
                } catch (Exception e) {
                    Utility.dismissProgressDialog();
                    Log.e(TAG, e.getLocalizedMessage());
                }
            } else {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        }
    }

    /**
     * call api to delete guest user
     */
    public void callApiDeleteGuestUser(int position) {
        // Sends action "delete" under controller 29, the same code the status update uses. Both
        // replies end in onResponseChangeGuestUserSetting.
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
        } else {
            Utils.getLoginUser().getId();
            Attributes attributes = new Attributes();
            attributes.setGuest_user_id(guestUsers.get(position).getGuest_user_id());
            attributes.setDeviceId(deviceId);
            attributes.setAction("delete");
            if (Utility.isConnected(getActivity())) {
                try {
                    Utility.setProgressDialog(getActivity(), "Please wait...");
                    WebserviceWrapper webWrapObj = new WebserviceWrapper(getActivity(), attributes, this, true);
                    webWrapObj.new WebserviceCaller().execute(29);
                } catch (Exception e) {
                    Utility.dismissProgressDialog();
                    Log.e(TAG, e.getLocalizedMessage());
                }
            } else {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        }
    }

    /**
     * call api to update guest user status
     */
    public void callApiUpdateUserStatus(final int position, final boolean status) {
        // Like the MQTT failure paths, an offline check resets the row's status to the opposite of
        // the requested value, so the switch returns to where it was.
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
            guestUsers.get(position).setStatus(status ? 0 : 1);
            userAdapter.notifyDataSetChanged();
        } else {
            Attributes attributes = new Attributes();
            attributes.setGuest_user_id(guestUsers.get(position).getGuest_user_id());
            attributes.setDeviceId(deviceId);
            // Maps the switch state to the status sent to the server: true becomes 1 and false
            // becomes 0.
            attributes.setStatus(status ? 1 : 0);
            attributes.setAction("update");
            if (Utility.isConnected(getActivity())) {
                try {
                    Utility.setProgressDialog(getActivity(), "Please wait...");
                    WebserviceWrapper webWrapObj = new WebserviceWrapper(getActivity(), attributes, this, true);
                    webWrapObj.new WebserviceCaller().execute(29);
                } catch (Exception e) {
                    Utility.dismissProgressDialog();
                    Log.e(TAG, e.getLocalizedMessage());
                }
            } else {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                guestUsers.get(position).setStatus(status ? 0 : 1);
                userAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * call api to get all guest users of the device
     */
    public void callApiGetAllGuestUsers() {
        // Loads the guests of deviceId under controller 28. The reply reaches
        // onResponseGetGuestUser, which passes the list to fillListView.
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
        } else {
            Attributes attributes = new Attributes();
            attributes.setDeviceId(deviceId);
            if (Utility.isConnected(getActivity())) {
                try {
                    Utility.setProgressDialog(getActivity(), "Please wait...");
                    WebserviceWrapper webWrapObj = new WebserviceWrapper(getActivity(), attributes, this, true);
                    webWrapObj.new WebserviceCaller().execute(28);
                } catch (Exception e) {
                    Utility.dismissProgressDialog();
                    Log.e(TAG, e.getLocalizedMessage());
                }
            } else {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        }
    }

    /**
     * fill data in listview.
     */
    public void fillListView(List<GuestUsers> guestUsersList) {
        // The shared list is always emptied first. Only a non-empty result is copied in and handed
        // to the adapter. An empty or null result just shows the no-content text before the
        // adapter is notified.
        guestUsers.clear();
        if (guestUsersList != null && guestUsersList.size() > 0) {
            guestUsers.addAll(guestUsersList);
            userAdapter.setmData(guestUsers);
            idTvNoContentFound.setVisibility(View.GONE);
        } else {
            idTvNoContentFound.setVisibility(View.VISIBLE);
        }
        userAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(int controller, Object response, Exception error) {
        try {
            switch (controller) {
                case 28:
                    onResponseGetGuestUser(response, error);
                    break;
                case 29:
                    onResponseChangeGuestUserSetting(response, error);
                    break;
                case 35:
                    onResponseNotificationSettingUpdate(response, error);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "onResponse Exception : " + e.toString());
        }

    }

    /**
     * Dismisses the shared progress dialog before anything else, so it closes on success and on
     * failure alike. Status 0 shows the server message, status 1 refills the list, and any other
     * status does nothing.
     */
    private void onResponseGetGuestUser(Object response, Exception error) {
        if (Utility.progressDialog != null) {
            Utility.progressDialog.dismiss();
        }
        try {
            if (response != null) {
                ResponseHandler r = (ResponseHandler) response;
                if (r != null && r.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), r.getResponseMessage());
                } else if (r != null && r.getStatus() == 1) {
                    fillListView(r.getGuestUsers());
                }
            } else if (error != null) {
                // Unknown-host and timeout errors get their own popup, other errors a general one.
                if (error instanceof UnknownHostException) {
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + error.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (error instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            // Neither a reply nor an error counts as a network problem.
            if (error == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            // Any exception while handling the reply, such as a failed cast to ResponseHandler,
            // ends in the same generic popup.
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }

    /**
     * Ends the two-step edit begun in the dialog. Status 1 commits tempStatus into status, and
     * status 0 rolls tempStatus back to status. Both use the guest at selectedPosition.
     */
    private void onResponseNotificationSettingUpdate(Object response, Exception error) {
        if (Utility.progressDialog != null) {
            Utility.progressDialog.dismiss();
        }
        try {
            if (response != null) {
                ResponseHandler r = (ResponseHandler) response;
                if (r.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), r.getResponseMessage());
                    List<NotificationSetting> notificationSetting = guestUsers.get(selectedPosition).getNotificationSettings();
                    for (NotificationSetting notificationSetting1 : notificationSetting) {
                        notificationSetting1.setTempStatus(notificationSetting1.getStatus());
                    }
                } else if (r.getStatus() == 1) {
                    Utils.showSingleButtonPopupWindow(getActivity(), r.getResponseMessage());
                    List<NotificationSetting> notificationSetting = guestUsers.get(selectedPosition).getNotificationSettings();
                    for (NotificationSetting notificationSetting1 : notificationSetting) {
                        notificationSetting1.setStatus(notificationSetting1.getTempStatus());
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
            if (error == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }

    /**
     * Handles replies to both delete and status-change requests, since both use controller 29.
     * Both status 0 and status 1 show the server message.
     */
    private void onResponseChangeGuestUserSetting(Object response, Exception error) {
        if (Utility.progressDialog != null) {
            Utility.progressDialog.dismiss();
        }
        try {
            if (response != null) {
                ResponseHandler r = (ResponseHandler) response;
                if (r.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), r.getResponseMessage());
                } else if (r.getStatus() == 1) {
                    Utils.showSingleButtonPopupWindow(getActivity(), r.getResponseMessage());
                    // When the lowercased message contains "update", the rows are left as the
                    // switch already shows them. Otherwise the list is rebuilt from the guest
                    // users in the reply.
                    if (!r.getResponseMessage().toLowerCase().contains("update"))
                        fillListView(r.getGuestUsers());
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
            if (error == null && response == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }

    /**
     * Bus events are delivered only between onStart and onStop, which keeps getMessage from
     * running before the view and Realm exist.
     */
    @Override
    public void onStart() {
        super.onStart();
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    /**
     * Closes the Realm opened in onCreateView. The isClosed check keeps a second close from
     * running on an instance that is already closed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }

    /**
     * Passes each MQTT message to Utils.m2mCommandHandle together with the Realm instance and the
     * user id. When that call returns true, the host activity is finished. Messages are ignored
     * while no user is stored.
     */
    @Subscribe
    public void getMessage(Events.MessageReceived m) {
        String topic = m.getTopic();
        String message = m.getMessage();
        if (user != null && Utils.m2mCommandHandle(getActivity(), realm, topic, message, user.getId()))
            getActivity().finish();
    }

    /**
     * Connection events reach this subscriber while it is registered, but no action is taken.
     */
    @Subscribe
    public void onConnected(Events.OnConnected m) {
    }

    /**
     * Failure events reach this subscriber while it is registered, but no action is taken.
     */
    @Subscribe
    public void onFailure(Events.OnFailure m) {
    }
}
