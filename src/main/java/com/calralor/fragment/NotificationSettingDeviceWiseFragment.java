/*
 * Shows and edits the notification settings of one device, all kept as key/value Meta rows in the
 * local Realm and mirrored on the server. Each onResume fetches every Meta row from the server,
 * and that response replaces the stored rows and calls settingReload to rebuild the switches, the
 * door-left-open minutes and the list of time windows. User edits (switches, the minute picker,
 * the time-window dialog, delete buttons, the event chooser) go out through WebserviceWrapper with
 * a task code, and onResponse routes each result back by that code. The realm opened in
 * onCreateView and closed in onDestroyView, plus the device and user loaded by getDeviceDetails,
 * are shared by every method, so views and data must be loaded before any handler runs. A change
 * to the door-left-open value is also pushed to the device as a JSON message, and bus events are
 * received only between onStart and onStop.
 */
package com.calralor.fragment;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.adapter.NotificationSettingAdapter;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.model.Meta;
import com.calralor.model.NotificationSetting;
import com.calralor.model.User;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.SingletonMQTTObject;
import com.squareup.otto.Subscribe;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import mehdi.sakout.fancybuttons.FancyButton;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class NotificationSettingDeviceWiseFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, WebserviceWrapper.WebserviceResponse {
    private static final String TAG = NotificationSettingDeviceWiseFragment.class.getSimpleName();
    /**
     * Opened in onCreateView and closed in onDestroyView; every query and transaction in this
     * fragment, and the managed device and user objects, depend on it being open.
     */
    private Realm realm;
    /**
     * Loaded from Realm by getDeviceDetails; its id is appended to every Meta key this fragment
     * reads or writes, so settings of different devices never share a key.
     */
    Device device;
    User user;
    private Switch chkNotification;
    private LinearLayout notification_list;
    private CheckBox idChkCustomNotification;
    private MqttAndroidClient client;
    /**
     * Meta id of the schedule row whose edit or delete button was tapped last, read from the
     * button's tag.
     */
    private int metaId;
    /**
     * Meta id sent with the last confirmed delete; onResponseRemoveUserMeta uses it to remove the
     * same row locally once the server reports success.
     */
    private int removeMetaId;
    private LinearLayout idLLNotifyWhenDoorOpen;
    ImageView helpImage;
    private LinearLayout idLLLeftDoorXMinuteSetting;
    private LinearLayout idLLReceiveNotificationWhen;
    private Button btnAddNewTime;
    private LinearLayout idLLVerbalNotificationWrapper;
    private AppCompatCheckBox idChkDoorOpenXMinuteNotification;
    private TextView idTvNoContentFound;
    private TextView idTvSelectMinuteForLeftOpenReminder;
    private AppCompatCheckBox idChkDoorOpenXMinuteNotificationWithClose;

    /**
     * Only "device_id" is read back, in onCreateView and again in onResume, to look up the device
     * in Realm.
     */
    public static NotificationSettingDeviceWiseFragment newInstance(String deviceId, String deviceName) {
        NotificationSettingDeviceWiseFragment fragment = new NotificationSettingDeviceWiseFragment();
        Bundle args = new Bundle();
        args.putString("device_id", deviceId);
        args.putString("device_name", deviceName);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_notification_setting, container, false);
        // The realm must be opened before getDeviceDetails, which queries it, and it stays open
        // until onDestroyView.
        realm = Realm.getDefaultInstance();
        Bundle bundle = getArguments();
        if (bundle != null) {
            String deviceId = bundle.getString("device_id", "");
            // When the device or user is not stored, the activity is finished and the views are
            // never bound; onResume checks getDeviceDetails again, so no API call runs in that
            // case either.
            boolean isSuccessfull = getDeviceDetails(deviceId);
            if (!isSuccessfull) {
                getActivity().finish();
                return view;
            }
            initViews(view);
        }
        return view;
    }

    /**
     * Binds every view and then calls settingReload; this must follow getDeviceDetails, because
     * both the title and the hidden sections depend on the loaded device.
     */
    private void initViews(View parentView) {
        TextView textViewTitle = parentView.findViewById(R.id.txt_title);
        chkNotification = parentView.findViewById(R.id.chkNotification);
        notification_list = parentView.findViewById(R.id.notification_list);
        idChkCustomNotification = parentView.findViewById(R.id.idChkCustomNotification);
        idTvNoContentFound = parentView.findViewById(R.id.idTvNoContentFound);
        idChkDoorOpenXMinuteNotificationWithClose = parentView.findViewById(R.id.idChkDoorOpenXMinuteNotificationWithClose);
        idLLLeftDoorXMinuteSetting = parentView.findViewById(R.id.idLLLeftDoorXMinuteSetting);
        idChkDoorOpenXMinuteNotification = parentView.findViewById(R.id.idChkDoorOpenXMinuteNotification);
        idTvSelectMinuteForLeftOpenReminder = parentView.findViewById(R.id.idTvSelectMinuteForLeftOpenReminder);
        idLLReceiveNotificationWhen = parentView.findViewById(R.id.idLLReceiveNotificationWhen);
        btnAddNewTime = parentView.findViewById(R.id.btnAddNewTime);
        idLLNotifyWhenDoorOpen = parentView.findViewById(R.id.idLLNotifyWhenDoorOpen);
        idLLVerbalNotificationWrapper = parentView.findViewById(R.id.idLLVerbalNotificationWrapper);
        ImageView img_back = parentView.findViewById(R.id.img_back);
        // Shared devices never show the door-open block; settingReload keeps it hidden for them as
        // well when it toggles visibility.
        if (device.isIs_shared_device()) {
            idLLNotifyWhenDoorOpen.setVisibility(View.GONE);
        }
        helpImage = parentView.findViewById(R.id.idIvHelp);
        helpImage.setVisibility(View.VISIBLE);
        helpImage.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example")));
        });
        // Runs before the click listeners are set; settingReload attaches the checkbox listeners
        // itself, after setting their initial states.
        settingReload();
        //Setting action
        img_back.setOnClickListener(this);
        btnAddNewTime.setOnClickListener(this);
        idLLReceiveNotificationWhen.setOnClickListener(this);
        idTvSelectMinuteForLeftOpenReminder.setOnClickListener(this);
        /*setting data*/
        textViewTitle.setText(getString(R.string.notification_settings_with_other_info, device.getDevice_name()));
        textViewTitle.setTextSize(14.0f);
    }

    /**
     * Loads the current user and the device with the given id.
     *
     * @return true when both were found
     */
    private boolean getDeviceDetails(String deviceId) {
        // An absent argument gives the default empty string rather than null, so this check only
        // matters for direct calls; an empty id simply finds no device.
        if (deviceId == null) {
            return false;
        }
        // Takes the first stored user, which assumes only one user row is kept.
        user = realm.where(User.class).findFirst();
        /*get device info*/
        device = realm.where(Device.class).equalTo("id", deviceId).findFirst();
        //Ok else return false
        if (device == null || user == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fetches every Meta row from the server under task code 19; the result comes back through
     * onResponse to onResponseUserMeta, which replaces the local rows. Without a connection only a
     * popup is shown, and a failure while starting the call closes the progress dialog and logs
     * the error.
     */
    public void callApiGetUserMeta(Attributes attributes) {
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), getString(R.string.getting_user_settings));
                WebserviceWrapper webserviceWrapper =
                        new WebserviceWrapper(getActivity(), attributes, this, true);
                // The task code is handed to the request and returned unchanged in onResponse,
                // which is how the response finds its handler.
                webserviceWrapper.new WebserviceCaller().execute(19);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Saves one Meta key/value pair under task code 20; the caller fills only meta key and value.
     * The response is handled exactly like a fetch, so the returned meta list again replaces the
     * stored rows and the screen reloads.
     */
    public void callApiChangeUserMeta(Attributes attributes) {
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), getString(R.string.changing_user_setting));
                WebserviceWrapper webserviceWrapper =
                        new WebserviceWrapper(getActivity(), attributes, this, true);
                webserviceWrapper.new WebserviceCaller().execute(20);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Deletes one Meta row by meta id under task code 21; the caller must set removeMetaId before
     * calling, because the response handler uses that field to delete locally.
     */
    public void callApiRemoveUserMeta(Attributes attributes) {
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), getString(R.string.deleting_user_setting));
                WebserviceWrapper webserviceWrapper =
                        new WebserviceWrapper(getActivity(), attributes, this, true);
                webserviceWrapper.new WebserviceCaller().execute(21);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Asks for the list of notification event types under task code 34; on success
     * onResponseNotificationEventList opens the chooser dialog.
     */
    public void callApiGetNotificationEventList(Attributes attributes) {
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), getString(R.string.getting_notification_event_settings));
                WebserviceWrapper webserviceWrapper =
                        new WebserviceWrapper(getActivity(), attributes, this, true);
                webserviceWrapper.new WebserviceCaller().execute(34);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Sends the comma-joined ids picked in the event chooser under task code 35; the response only
     * shows the server's message and stores nothing locally.
     */
    public void callApiUpdateNotificationSetting(String ids) {
        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
            return;
        }
        Attributes attributes = new Attributes();
        attributes.setDeviceId(device.getId());
        attributes.setEventTypesIds(ids);
        // Shared devices send the action "update" and owned devices send "insert", matching the
        // different select action used when the list is fetched in onClick.
        if (device.isIs_shared_device()) {
            attributes.setAction("update");
        } else {
            attributes.setAction("insert");
        }
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                webserviceWrapper.new WebserviceCaller().execute(35);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    @Override
    public void onResponse(int taskCode, Object responseObject, Exception error) {
        // Routes each response by the task code used when the call was made; 19 and 20 share one
        // handler because both fetch and change return the meta list. Each handler runs in its own
        // try so an exception is logged rather than thrown back into the web service caller.
        // Unknown codes are ignored.
        switch (taskCode) {
            case 19:
            case 20:
                try {
                    onResponseUserMeta(responseObject, error);
                } catch (Exception ex) {
                    Log.e(TAG, "onResponse Exception : " + ex.toString());
                }
                break;
            case 21:
                try {
                    onResponseRemoveUserMeta(responseObject, error);
                } catch (Exception ex) {
                    Log.e(TAG, "onResponse Exception : " + ex.toString());
                }
                break;
            case 34:
                try {
                    onResponseNotificationEventList(responseObject, error);
                } catch (Exception ex) {
                    Log.e(TAG, "onResponse Exception : " + ex.toString());
                }
                break;
            case 35:
                try {
                    onResponseNotificationSettingUpdate(responseObject, error);
                } catch (Exception ex) {
                    Log.e(TAG, "onResponse Exception : " + ex.toString());
                }
                break;
        }
    }

    /**
     * Closes the progress dialog first so it never stays up whatever the outcome. Status 0 and
     * status 1 both show the server's message; nothing is saved locally for this call.
     */
    private void onResponseNotificationSettingUpdate(Object responseObject, Exception error) {
        if (Utility.progressDialog != null) {
            Utility.progressDialog.dismiss();
        }
        try {
            ResponseHandler responseHandler = null;
            if (responseObject != null) {
                responseHandler = (ResponseHandler) responseObject;
                if (responseHandler.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                    return;
                }
                if (responseHandler.getStatus() == 1) {
                    Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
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
            // A call with neither a response nor an error is treated as a lost connection.
            if (error == null && responseObject == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception ex) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            ex.printStackTrace();
        }
    }

    /**
     * Opens the event chooser when the server returns one or more settings, and otherwise explains
     * that no events are allowed.
     */
    private void onResponseNotificationEventList(Object responseObject, Exception error) {
        Utility.dismissProgressDialog();
        try {
            ResponseHandler responseHandler = null;
            if (responseObject != null) {
                responseHandler = (ResponseHandler) responseObject;
                // A status 0 reply whose message is "No record found", in any letter case, is not
                // shown as an error, so an empty list stays quiet.
                if (responseHandler != null && responseHandler.getStatus() == 0 && !responseHandler.getResponseMessage().equalsIgnoreCase("No record found")) {
                    Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                }
                if (responseHandler != null && responseHandler.getStatus() == 1) {
                    if (responseHandler.getNotificationSettings().size() > 0) {
                        showNotificationSettingDialog(responseHandler.getNotificationSettings(), getString(R.string.receive_notification_when));
                    } else {
                        Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.no_notification_event_allows));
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
            if (error == null && responseObject == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception ex) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            ex.printStackTrace();
        }
    }

    /**
     * Handles both the fetch and the change of Meta rows. On status 1 the stored rows are swapped
     * for the server's list, the door-left-open minutes are pushed to the device, and the screen
     * is rebuilt from the new rows.
     */
    private void onResponseUserMeta(Object responseObject, Exception error) {
        if (Utility.progressDialog != null) {
            Utility.progressDialog.dismiss();
        }
        Utility.dismissProgressDialog();
        try {
            ResponseHandler responseHandler = null;
            if (responseObject != null) {
                responseHandler = (ResponseHandler) responseObject;
                if (responseHandler != null && responseHandler.getStatus() == 0 && !responseHandler.getResponseMessage().equalsIgnoreCase("No record found")) {
                    Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                }
                if (responseHandler != null && responseHandler.getStatus() == 1) {
                    // Deleting every Meta row and copying the server list in one transaction makes
                    // the local table an exact copy of the response, so rows removed on the server
                    // disappear here too.
                    realm.beginTransaction();
                    realm.delete(Meta.class);
                    realm.copyToRealmOrUpdate(responseHandler.getMeta());
                    realm.commitTransaction();
                    // Read after the commit, so it sees the value just received.
                    Meta meta = realm.where(Meta.class)
                            .equalTo(AppConstant.META_KEY, AppConstant.META_KEY_NOTIFICATION_DOOR_LEFT_OPEN + device.getId())
                            .findFirst();
                    if (meta != null) {
                        JsonObject jsonPayload = new JsonObject();
                        JsonObject jsonSubPayload = new JsonObject();
                        // The stored value keeps its sign, so a reminder stored as -10 is sent as
                        // -10 in a payload of the form {"device_details": {key: -10}}; a value
                        // that is not numeric throws and lands in the outer catch.
                        jsonSubPayload.addProperty(AppConstant.notify_door_opened_minute, Integer.parseInt(meta.getMeta_value()));
                        jsonPayload.add("device_details", jsonSubPayload);
                        Gson gson = new Gson();
                        String updateCmd = gson.toJson(jsonPayload);
                        // Sent on every successful fetch or change, not only when the minutes
                        // changed; the topic is the device_setting string formatted with the
                        // device id.
                        Utils.publish(getActivity(), getString(R.string.device_setting, device.getId()), updateCmd);
                    }
                    settingReload();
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
            if (error == null && responseObject == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception ex) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            ex.printStackTrace();
        }
    }

    /**
     * Status 1 removes the matching local row and reloads, so the list changes only after the
     * server has accepted the delete.
     */
    private void onResponseRemoveUserMeta(Object responseObject, Exception error) {
        if (Utility.progressDialog != null) {
            Utility.progressDialog.dismiss();
        }
        try {
            ResponseHandler responseHandler = null;
            if (responseObject != null) {
                responseHandler = (ResponseHandler) responseObject;
                // Unlike the fetch handlers, every status 0 message is shown, including "No record
                // found".
                if (responseHandler != null && responseHandler.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                }
                if (responseHandler != null && responseHandler.getStatus() == 1) {
                    /*delete from database*/
                    realm.beginTransaction();
                    // removeMetaId is set when a delete is confirmed, so the local row removed is
                    // the one sent to the server.
                    Meta meta = realm.where(Meta.class).equalTo(AppConstant.META_ID, removeMetaId).findFirst();
                    if (meta != null) {
                        meta.deleteFromRealm();
                    }
                    realm.commitTransaction();
                    settingReload();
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
            if (error == null && responseObject == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception ex) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole settings screen from the Meta rows now in Realm; it is called after views
     * are bound and after each successful fetch, change or delete. Checkbox listeners are detached
     * while states are set, so these programmatic changes do not send new API calls.
     */
    private void settingReload() {
        // Detached so that setting its checked state below does not fire onCheckedChanged and send
        // a change request.
        idChkDoorOpenXMinuteNotificationWithClose.setOnCheckedChangeListener(null);
        Meta meta = realm.where(Meta.class)
                .equalTo(AppConstant.META_KEY, AppConstant.META_KEY_NOTIFICATION_DOOR_LEFT_OPEN + device.getId())
                .findFirst();
        if (meta != null) {
            // The door-left-open value holds minutes in its magnitude and the "with close" option
            // in its sign: 15 means 15 minutes without it, -15 means 15 minutes with it, and 0
            // means the reminder is off.
            int metaVal = Integer.parseInt(meta.getMeta_value());
            // Any non-zero value turns the reminder on; the text shows the magnitude, and the tag
            // keeps the signed value for the minute picker to start from.
            if (metaVal > 0 || metaVal < 0) {
                idChkDoorOpenXMinuteNotification.setChecked(true);
                idLLLeftDoorXMinuteSetting.setVisibility(View.VISIBLE);
                idTvSelectMinuteForLeftOpenReminder.setText(String.format(getString(R.string.selected_minutes), String.valueOf(Math.abs(metaVal))));
                idTvSelectMinuteForLeftOpenReminder.setTag(metaVal);
                // A negative value is what checks the "with close" box; for example a stored -5
                // shows 5 minutes with the box ticked.
                if (metaVal < 0) {
                    idChkDoorOpenXMinuteNotificationWithClose.setChecked(true);
                } else {
                    idChkDoorOpenXMinuteNotificationWithClose.setChecked(false);
                }
            } else {
                idLLLeftDoorXMinuteSetting.setVisibility(View.GONE);
            }
        } else {
            idLLLeftDoorXMinuteSetting.setVisibility(View.GONE);
        }
        idChkDoorOpenXMinuteNotificationWithClose.setOnCheckedChangeListener(this);
        idChkDoorOpenXMinuteNotification.setOnCheckedChangeListener(this);
        Meta meta1 = realm
                .where(Meta.class)
                .equalTo(AppConstant.META_KEY, AppConstant.META_KEY_NOTIFICATION_STATUS + device.getId())
                .findFirst();
        // A row with value "1", in any case, turns the main switch on; when no row exists the
        // switch keeps whatever state it had.
        chkNotification.setOnCheckedChangeListener(null);
        if (meta1 != null) {
            boolean flag = meta1.getMeta_value().equalsIgnoreCase("1");
            chkNotification.setChecked(flag);
        }
        chkNotification.setOnCheckedChangeListener(this);

        // Every schedule key contains the interval prefix plus the device id, followed by a
        // timestamp, so a case-insensitive contains match finds all windows of this device.
        RealmResults<Meta> notification_interval_list = realm.where(Meta.class)
                .contains(AppConstant.META_KEY, AppConstant.META_KEY_NOTIFICATION_INTERVAL + device.getId(), Case.INSENSITIVE)
                .findAll();
        // Old rows are removed first, because this method runs again after every change and would
        // otherwise add duplicates.
        notification_list.removeAllViews();
        FancyButton[] editView = new FancyButton[notification_interval_list.size()];
        FancyButton[] deleteView = new FancyButton[notification_interval_list.size()];
        // Visibility follows the main switch as just set from Realm: when it is off every
        // sub-section is hidden; when it is on the list or the empty message shows depending on
        // whether any window exists.
        if (chkNotification.isChecked()) {
            if (!device.isIs_shared_device()) {
                idLLNotifyWhenDoorOpen.setVisibility(View.VISIBLE);
            }
            idLLReceiveNotificationWhen.setVisibility(View.VISIBLE);
            btnAddNewTime.setVisibility(View.VISIBLE);
            idLLVerbalNotificationWrapper.setVisibility(View.VISIBLE);
            if (notification_interval_list.size() > 0) {
                notification_list.setVisibility(View.VISIBLE);
                idTvNoContentFound.setVisibility(View.GONE);
            } else {
                notification_list.setVisibility(View.GONE);
                idTvNoContentFound.setVisibility(View.VISIBLE);
            }
        } else {
            idLLNotifyWhenDoorOpen.setVisibility(View.GONE);
            idTvNoContentFound.setVisibility(View.GONE);
            idLLReceiveNotificationWhen.setVisibility(View.GONE);
            btnAddNewTime.setVisibility(View.GONE);
            idLLVerbalNotificationWrapper.setVisibility(View.GONE);
            notification_list.setVisibility(View.GONE);
        }
        // Builds one row per stored window: bell icon, time range text with weight 1 so it fills
        // the free width, then edit and delete buttons.
        for (int i = 0; i < notification_interval_list.size(); i++) {
            String meta_value = notification_interval_list.get(i).getMeta_value();
            // The value has the form "start,end,timezone" with start and end in seconds; only the
            // first two fields are read for display.
            String[] startAndEndTime = meta_value.split(",");
            String start_time = Utils.gethrMinFromSec(startAndEndTime[0]);
            String end_time = Utils.gethrMinFromSec(startAndEndTime[1]);
            start_time = Utils.convert24To12Format(start_time);
            end_time = Utils.convert24To12Format(end_time);
            LinearLayout linearLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.CENTER);
            //Bell icon//
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ImageView imageView = new ImageView(getActivity());
            imageView.setLayoutParams(imgParams);
            imageView.setBackgroundResource(R.drawable.ic_notifications_bell);
            linearLayout.addView(imageView);
            //setting of textview//
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            TextView textView = new TextView(getActivity());
            textView.setLayoutParams(textViewParams);
            textView.setText(start_time + " - " + end_time);
            textView.setTextSize(17f);
            textView.setPadding(15, 0, 0, 0);
            linearLayout.addView(textView);
            /*applying data for edit button*/
            editView[i] = new FancyButton(getActivity());
            // The tag carries the Meta id that both click handlers read; the view id is just the
            // loop index and is the same for the edit and delete buttons of a row.
            editView[i].setTag(notification_interval_list.get(i).getMeta_id());
            editView[i].setId(i);
            editView[i].setIconResource("\uf040");
            editView[i].setIconPosition(1);
            editView[i].setFontIconSize(16);
            editView[i].setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            editView[i].setBackgroundColor(Color.parseColor("#F4B400"));
            editView[i].setFocusBackgroundColor(Color.parseColor("#BDBDBD"));
            editView[i].setRadius(10);
            editView[i].setText("");
            /*Applying data for delete button*/
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams2.setMargins(10, 0, 0, 0);
            deleteView[i] = new FancyButton(getActivity());
            deleteView[i].setTag(notification_interval_list.get(i).getMeta_id());
            deleteView[i].setId(i);
            deleteView[i].setIconResource("\uf068");
            deleteView[i].setIconPosition(1);
            deleteView[i].setFontIconSize(16);
            deleteView[i].setLayoutParams(layoutParams2);
            deleteView[i].setBackgroundColor(Color.parseColor("#DB4437"));
            deleteView[i].setFocusBackgroundColor(Color.parseColor("#BDBDBD"));
            deleteView[i].setRadius(10);
            deleteView[i].setText("");
            linearLayout.addView(editView[i]);
            linearLayout.addView(deleteView[i]);

            editView[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the Meta id from the tag, finds the row, and converts its stored start
                    // and end seconds back to hour and minute; the converted text is split on ':'
                    // so the dialog opens at the saved times.
                    metaId = Integer.parseInt(v.getTag().toString());
                    Meta metaObject = realm
                            .where(Meta.class)
                            .equalTo(AppConstant.META_ID, metaId)
                            .findFirst();
                    String metaValue = metaObject.getMeta_value();
                    String[] startAndEndTime = metaValue.split(",");
                    String start_time = Utils.gethrMinFromSec(startAndEndTime[0]);
                    String[] startSplit = start_time.split(":");
                    String end_time = Utils.gethrMinFromSec(startAndEndTime[1]);
                    String[] endSplit = end_time.split(":");
                    showAddNewTimeDialog(metaId, Integer.parseInt(startSplit[0]), Integer.parseInt(startSplit[1]), Integer.parseInt(endSplit[0]), Integer.parseInt(endSplit[1]));
                }
            });
            // Only the confirm button stores removeMetaId and sends the delete; cancelling just
            // closes the dialog and leaves the row and the field as they were.
            deleteView[i].setOnClickListener(v -> {
                metaId = Integer.parseInt(v.getTag().toString());
                try {
                    final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
                    dialog.setContentView(R.layout.double_button_dialog);
                    TextView message = dialog.findViewById(R.id.idTvMessage);
                    message.setText(getString(R.string.are_sure_to_delete_with_param, getString(R.string.alert_schedule).toLowerCase()));
                    TextView btnYes = dialog.findViewById(R.id.idBtnYes);
                    btnYes.setOnClickListener(v1 -> {
                        dialog.dismiss();
                        Attributes attributes = new Attributes();
                        attributes.setMeta_id(Integer.parseInt(v.getTag().toString()));
                        removeMetaId = Integer.parseInt(v.getTag().toString());
                        callApiRemoveUserMeta(attributes);
                    });
                    TextView btnNo = dialog.findViewById(R.id.idBtnNo);
                    btnNo.setOnClickListener(v2 -> dialog.dismiss());
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            notification_list.addView(linearLayout);
            // A one-pixel divider goes between rows only, so none follows the last window.
            if (i != notification_interval_list.size() - 1) {
                View view = new View(getActivity());
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                viewParams.setMargins(0, 10, 0, 10);
                view.setLayoutParams(viewParams);
                view.setBackgroundColor(Color.parseColor("#BDBDBD"));
                notification_list.addView(view);
            }

        }
        //Custom Notification
        idChkCustomNotification.setOnCheckedChangeListener(null);
        // For the custom-notification switch any value other than "0" means on, unlike the main
        // switch, which needs "1".
        Meta meta2 = realm
                .where(Meta.class)
                .equalTo(AppConstant.META_KEY, AppConstant.META_KEY_CUSTOM_NOTIFICATION_STATUS + device.getId())
                .findFirst();
        if (meta2 != null) {
            if (meta2.getMeta_value().equalsIgnoreCase("0")) {
                idChkCustomNotification.setChecked(false);
            } else {
                idChkCustomNotification.setChecked(true);
            }
        }
        idChkCustomNotification.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        // The back button finishes the hosting activity rather than popping the fragment.
        switch (view.getId()) {
            case R.id.idTvSelectMinuteForLeftOpenReminder:
                openDialogForChooseMinuteForLeftOpen();
                break;
            case R.id.img_back:
                getActivity().finish();
                break;
            // Starts both times at the current clock time and passes meta id 0, so the save
            // handler builds a new key when no stored row has that id.
            case R.id.btnAddNewTime:
                Calendar c1 = Calendar.getInstance();
                int hour = c1.get(Calendar.HOUR_OF_DAY);
                int min = c1.get(Calendar.MINUTE);
                showAddNewTimeDialog(0, hour, min, hour, min);
                break;
            // Shared devices ask with a guest-specific select action; the reply opens the event
            // chooser through onResponseNotificationEventList.
            case R.id.idLLReceiveNotificationWhen:
                Attributes attributes = new Attributes();
                if (device.isIs_shared_device()) {
                    attributes.setAction("select_guest_user_setting");
                } else {
                    attributes.setAction("select");
                }
                attributes.setUser_id(user.getId());
                attributes.setDeviceId(device.getId());
                callApiGetNotificationEventList(attributes);
                break;
        }
    }

    /**
     * Lets the user pick 1 to 60 minutes and saves the signed value: negative when "with close" is
     * ticked, positive otherwise, and "0" when the reminder checkbox is off. For example, picking
     * 10 with "with close" ticked saves "-10".
     */
    private void openDialogForChooseMinuteForLeftOpen() {
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMinValue(1);
        picker.setMaxValue(60);
        // The tag holds the signed value set in settingReload, so its magnitude becomes the
        // starting choice; a stored positive value read just below then overrides it.
        if (idTvSelectMinuteForLeftOpenReminder.getTag() != null) {
            picker.setValue(Math.abs((int) idTvSelectMinuteForLeftOpenReminder.getTag()));
        }
        Meta meta = realm.where(Meta.class)
                .equalTo(AppConstant.META_KEY, AppConstant.META_KEY_NOTIFICATION_DOOR_LEFT_OPEN + device.getId())
                .findFirst();
        if (meta != null) {
            int metaVal = Integer.parseInt(meta.getMeta_value());
            if (metaVal > 0) {
                picker.setValue(Integer.parseInt(meta.getMeta_value()));
            }
        }
        FrameLayout parent = new FrameLayout(getActivity());
        parent.addView(picker, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.select_minutes))
                .setView(parent)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        idTvSelectMinuteForLeftOpenReminder.setText(String.format(getString(R.string.selected_minutes), picker.getValue() + ""));
                        //api calling code here
                        Attributes attributes = new Attributes();
                        attributes.setMeta_key(AppConstant.META_KEY_NOTIFICATION_DOOR_LEFT_OPEN + device.getId());
                        // The label is updated at once, but the stored value only changes when the
                        // change request succeeds and its response reloads the screen.
                        if (idChkDoorOpenXMinuteNotification.isChecked()) {
                            attributes.setMeta_value(
                                    String.valueOf(idChkDoorOpenXMinuteNotificationWithClose.isChecked() ? picker.getValue() * -1 : picker.getValue())
                            );
                        } else {
                            attributes.setMeta_value("0");
                        }
                        callApiChangeUserMeta(attributes);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    //Show all Notification Setting
    private void showNotificationSettingDialog(List<NotificationSetting> notificationSettingsList, String eventsText) {
        // Returns early on an empty list, which also keeps the dialog from showing with nothing to
        // pick.
        try {
            if (notificationSettingsList == null || notificationSettingsList.size() < 1) {
                return;
            }
            final Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.select_item_dialog);
            dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            TextView message = dialog.findViewById(R.id.idTvMessage);
            message.setText(eventsText);
            RecyclerView recyclerView = dialog.findViewById(R.id.idRvNotificationSetting);
            NotificationSettingAdapter notificationAdapter = new NotificationSettingAdapter(getActivity(), notificationSettingsList, (v, position, obj) -> {
            });
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(notificationAdapter);

            TextView btnYes = dialog.findViewById(R.id.idBtnYes);
            // Collects the settings whose temporary status is 1, sending both their id and their
            // event type; the set drops duplicates and its order is not fixed.
            btnYes.setOnClickListener(v -> {
                dialog.dismiss();
                Set<Object> idList = new HashSet<>();
                for (NotificationSetting notificationSetting : notificationSettingsList) {
                    if (notificationSetting.getTempStatus() == 1) {
                        idList.add(notificationSetting.getId());
                        idList.add(notificationSetting.getEvent_type());
                    }
                }
                // A set's text has the form "[a, b]", so stripping the brackets gives "a, b"; a
                // length of 2 means "[]", and then nothing is sent.
                String str = idList.toString();
                if (str.length() > 2) {
                    callApiUpdateNotificationSetting(str.substring(1, str.length() - 1));
                }
            });

            TextView btnNo = dialog.findViewById(R.id.idBtnNo);
            // Cancelling copies each saved status back into the temporary status, so choices not
            // confirmed do not stay on these objects.
            btnNo.setOnClickListener(v -> {
                dialog.dismiss();
                for (NotificationSetting notificationSetting : notificationSettingsList) {
                    notificationSetting.setTempStatus(notificationSetting.getStatus());
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Show time selection for notification
     */
    private void showAddNewTimeDialog(int metaId, int startHour, int startMin, int endHour, int endMin) {
        // Used both to add a window (meta id 0) and to edit one (the row's Meta id); the chosen
        // times live only in the two time text views until save.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.setting_dialog_addnewtime);
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        //Buttons
        TextView btnCancel = dialog.findViewById(R.id.idBtnAddNewTimeCancel);
        TextView btnSave = dialog.findViewById(R.id.idBtnAddNewTimeSave);
        //Time wrappers
        RelativeLayout startTimeWrapper = dialog.findViewById(R.id.idRlStartTime);
        RelativeLayout endTimeWrapper = dialog.findViewById(R.id.idRlEndTime);
        //TextView Time
        final TextView idTvStartTime = dialog.findViewById(R.id.idTvStartTime);
        final TextView idTvEndTime = dialog.findViewById(R.id.idTvEndTime);
        //TextView Label
        final TextView idTvStartTimeLabel = dialog.findViewById(R.id.idTvStartTimeLabel);
        final TextView idTvEndTimeLabel = dialog.findViewById(R.id.idTvEndTimeLabel);
        // Hours and minutes under 10 get a leading zero, so 7:05 shows as "07:05"; the save
        // handler splits this text on ':' to read the times back.
        idTvStartTime.setText((startHour < 10 ? "0" + startHour : startHour) + ":" + (startMin < 10 ? "0" + startMin : startMin));
        idTvEndTime.setText((endHour < 10 ? "0" + endHour : endHour) + ":" + (endMin < 10 ? "0" + endMin : endMin));
        // Converts to a 12-hour label: hour 0 gives "12 AM", 12 gives "12 PM", and 15 gives 15 %
        // 12 = 3, so "03:MM PM".
        int totalHour = 12;
        if (startHour != 12 && startHour != 0) {
            totalHour = startHour % 12;
        }
        String startTime12hr = String.format("%02d:%02d %s", totalHour, startMin, startHour < 12 ? "AM" : "PM");
        idTvStartTimeLabel.setText(startTime12hr);
        totalHour = 12;
        if (endHour != 12 && endHour != 0) {
            totalHour = endHour % 12;
        }
        String endTime12hr = String.format("%02d:%02d %s", totalHour, endMin, endHour < 12 ? "AM" : "PM");
        idTvEndTimeLabel.setText(endTime12hr);

        // The start picker is opened through a separate listener that calls showStartTimePicker;
        // the end picker does the same work inline.
        startTimeWrapper.setOnClickListener(new AddNewTimeClickListener(this, idTvStartTime, idTvStartTimeLabel, startHour, startMin));
        endTimeWrapper.setOnClickListener(v -> new TimePickerDialog(getActivity(), (view, hourOfDay, minute) -> {
            idTvEndTime.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute));
            int totalHour12 = 12;
            if (hourOfDay != 12 && hourOfDay != 0) {
                totalHour12 = hourOfDay % 12;
            }
            String endTime12hr12 = String.format("%02d:%02d %s", totalHour12, minute, hourOfDay < 12 ? "AM" : "PM");
            idTvEndTimeLabel.setText(endTime12hr12);
        }, endHour, endMin, false).show());

        // Reads the two "HH:MM" texts, turns them into seconds and saves "start,end,timezone"
        // through a change request; the dialog closes without waiting for the response.
        btnSave.setOnClickListener(v -> {
            String startTime = idTvStartTime.getText().toString();
            String endTime = idTvEndTime.getText().toString();
            String[] startTimeSplit = startTime.split(":");
            String[] endTimeSplit = endTime.split(":");
            int start_Time_in_seconds = Utils.hourminToSec(Integer.parseInt(startTimeSplit[0]), Integer.parseInt(startTimeSplit[1]));
            int end_Time_in_seconds = Utils.hourminToSec(Integer.parseInt(endTimeSplit[0]), Integer.parseInt(endTimeSplit[1]));
            // An end before the start means the window crosses midnight, so a full day of 86400
            // seconds is added; for 22:00 to 06:00 the end becomes larger than the start.
            if (end_Time_in_seconds < start_Time_in_seconds) {
                end_Time_in_seconds = end_Time_in_seconds + 24 * 60 * 60;
            }
            Attributes attributes = new Attributes();
            // An existing row keeps its own key, so saving updates it instead of adding a window.
            Meta meta = realm
                    .where(Meta.class)
                    .equalTo(AppConstant.META_ID, metaId)
                    .findFirst();
            if (meta != null) {
                attributes.setMeta_key(meta.getMeta_key());
            } else {
                // The time-in-milliseconds suffix makes each new key distinct, and the key still
                // holds the interval prefix and device id the schedule query looks for.
                attributes.setMeta_key(AppConstant.META_KEY_NOTIFICATION_INTERVAL + device.getId() + System.currentTimeMillis());
            }
            // The third field is the device's default time zone ID at the moment of saving.
            attributes.setMeta_value(start_Time_in_seconds + "," + end_Time_in_seconds + "," + TimeZone.getDefault().getID());
            callApiChangeUserMeta(attributes);
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The start time click of showAddNewTimeDialog (through AddNewTimeClickListener): picks a time
     * and shows it as "HH:MM" and as a 12-hour label.
     */
    static void showStartTimePicker(NotificationSettingDeviceWiseFragment fragment, TextView idTvStartTime, TextView idTvStartTimeLabel, int startHour, int startMin, View v) {
        // The picker opens at the dialog's initial start time and uses 12-hour mode; the chosen
        // time fills the "HH:MM" text the save handler reads and the 12-hour label, using the same
        // zero padding and AM/PM rules as the dialog.
        new TimePickerDialog(fragment.getActivity(), (view, hourOfDay, minute) -> {
            idTvStartTime.setText((hourOfDay < 10 ? "0" + hourOfDay : hourOfDay) + ":" + (minute < 10 ? "0" + minute : minute));
            int totalHour1 = 12;
            if (hourOfDay != 12 && hourOfDay != 0) {
                totalHour1 = hourOfDay % 12;
            }
            String startTime12hr1 = String.format("%02d:%02d %s", totalHour1, minute, hourOfDay < 12 ? "AM" : "PM");
            idTvStartTimeLabel.setText(startTime12hr1);
        }, startHour, startMin, false).show();
    }

    @Override
    public void onResume() {
        // Taken from the shared MQTT holder on each resume.
        client = SingletonMQTTObject.getInstance(getActivity()).client;
        Bundle bundle = getArguments();
        // Reloads the device and user from Realm on each resume and fetches the meta rows only
        // when both exist, so the screen refreshes whenever the fragment comes back.
        if (bundle != null && getDeviceDetails(bundle.getString("device_id", ""))) {
            callApiGetUserMeta(new Attributes());
        }
        super.onResume();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switch and checkbox changes each send one change request; the response reloads the
        // screen from Realm, so the views end up matching what the server stored.
        switch (buttonView.getId()) {
            case R.id.idChkDoorOpenXMinuteNotification:
                // Turning the reminder on shows the minute row; when the stored value is 0 the
                // "with close" box is cleared and the picker opens so a number of minutes is
                // chosen. Turning it off stores "0".
                if (isChecked) {
                    idLLLeftDoorXMinuteSetting.setVisibility(View.VISIBLE);
                    try {
                        Meta meta = realm.where(Meta.class)
                                .equalTo(AppConstant.META_KEY, AppConstant.META_KEY_NOTIFICATION_DOOR_LEFT_OPEN + device.getId())
                                .findFirst();
                        if (meta != null) {
                            int metaVal = Integer.parseInt(meta.getMeta_value());
                            if (metaVal == 0) {
                                idTvSelectMinuteForLeftOpenReminder.setText(getString(R.string.select_minutes));
                                idChkDoorOpenXMinuteNotificationWithClose.setOnCheckedChangeListener(null);
                                idChkDoorOpenXMinuteNotificationWithClose.setChecked(false);
                                openDialogForChooseMinuteForLeftOpen();
                            } else {
                                idTvSelectMinuteForLeftOpenReminder.setText(String.format(getString(R.string.selected_minutes), String.valueOf(Math.abs(metaVal))));
                            }
                        }
                        // Re-attached here because the zero-value branch above detached it.
                        idChkDoorOpenXMinuteNotificationWithClose.setOnCheckedChangeListener(this);
                    } catch (Exception e) {
                        Utils.appendLog(
                                getActivity(),
                                TAG,
                                "@@@@ idChkDoorOpenXMinuteNotification catch " + e.toString() + " @@@@",
                                AppConstant.COLOR_RED
                        );
                    }
                } else {
                    idLLLeftDoorXMinuteSetting.setVisibility(View.GONE);
                    Attributes attributes = new Attributes();
                    attributes.setMeta_key(AppConstant.META_KEY_NOTIFICATION_DOOR_LEFT_OPEN + device.getId());
                    attributes.setMeta_value("0");
                    callApiChangeUserMeta(attributes);
                }
                break;
            // Flips the sign of the stored minutes to record the "with close" choice; for example
            // a stored 15 becomes -15 when ticked.
            case R.id.idChkDoorOpenXMinuteNotificationWithClose:
                Meta meta = realm.where(Meta.class)
                        .equalTo(AppConstant.META_KEY, AppConstant.META_KEY_NOTIFICATION_DOOR_LEFT_OPEN + device.getId())
                        .findFirst();
                // The option needs minutes to be set first: with no row or a zero value the box is
                // put back unticked and a message is shown.
                if (meta != null && Math.abs(Integer.parseInt(meta.getMeta_value())) > 0) {
                    int metaValue = Integer.parseInt(meta.getMeta_value());
                    metaValue = isChecked ? metaValue * -1 : Math.abs(metaValue);
                    Attributes attributes = new Attributes();
                    attributes.setMeta_key(AppConstant.META_KEY_NOTIFICATION_DOOR_LEFT_OPEN + device.getId());
                    attributes.setMeta_value(String.valueOf(metaValue));
                    callApiChangeUserMeta(attributes);
                } else {
                    // The listener is detached around setChecked(false) so undoing the tick does
                    // not fire this handler again.
                    Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.set_min_first));
                    idChkDoorOpenXMinuteNotificationWithClose.setOnCheckedChangeListener(null);
                    idChkDoorOpenXMinuteNotificationWithClose.setChecked(false);
                    idChkDoorOpenXMinuteNotificationWithClose.setOnCheckedChangeListener(this);
                }
                break;
            case R.id.chkNotification:
                // isPressed is true only for a user's touch, so checked states set in code never
                // send a request.
                if (buttonView.isPressed()) {
                    Attributes attributes = new Attributes();
                    attributes.setMeta_key(AppConstant.META_KEY_NOTIFICATION_STATUS + device.getId());
                    if (isChecked) {
                        attributes.setMeta_value("1");
                    } else {
                        attributes.setMeta_value("0");
                    }
                    callApiChangeUserMeta(attributes);
                }
                break;
            // Stores "1" or "0" under the custom-notification key; settingReload reads any value
            // other than "0" as on.
            case R.id.idChkCustomNotification:
                if (buttonView.isPressed()) {
                    Attributes attributes = new Attributes();
                    attributes.setMeta_key(AppConstant.META_KEY_CUSTOM_NOTIFICATION_STATUS + device.getId());
                    if (isChecked) {
                        attributes.setMeta_value("1");
                    } else {
                        attributes.setMeta_value("0");
                    }
                    callApiChangeUserMeta(attributes);
                }
                break;
        }
    }

    @Override
    public void onStart() {
        // Registering here means bus events reach this fragment only while it is started.
        super.onStart();
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering on stop pairs with the registration in onStart.
        GlobalBus.getBus().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing the realm here invalidates the managed device and user objects, so no handler
        // may use them after the view is gone.
        realm.close();
    }

    /**
     * Connection events reach this fragment while it is registered but cause no action.
     */
    @Subscribe
    public void onConnected(Events.OnConnected event) {
    }

    @Subscribe
    public void getMessage(Events.MessageReceived message) {
        String topic = message.getTopic();
        String msg = message.getMessage();
        // When the handler returns true for a received topic and message, the hosting activity is
        // finished.
        if (Utils.m2mCommandHandle(getActivity(), realm, topic, msg, user.getId())) {
            getActivity().finish();
        }
    }

    /**
     * Failure events reach this fragment while it is registered but cause no action.
     */
    @Subscribe
    public void onFailure(Events.OnFailure event) {
    }
}
