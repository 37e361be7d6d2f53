/*
 * Shows the signed-in user's devices in a list the user can reorder, keeps each device's online
 * state current, and runs a chain of startup dialogs. On resume the list is rebuilt from Realm
 * with every device marked loading. Status requests then go out over mDNS and MQTT, and a check
 * five seconds later marks as offline any device whose status_initial message has not come in
 * through the event bus. Meanwhile the device list API (request code 16) replaces the stored
 * devices, garages, schedules and beacon configs while keeping each device's saved order. It then
 * starts the privacy policy, what's new, permission, battery and Data Saver, and admin alert
 * prompts in turn. The field dd holds detached copies that the adapter shows, and reloads clear
 * and refill it from Realm.
 */
package com.calralor.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.activities.DeviceDetailSettingActivity;
import com.calralor.activities.MainActivity;
import com.calralor.activities.UserSpecificFuctionsActivity;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.BeaconConfig;
import com.calralor.model.Device;
import com.calralor.model.Garage;
import com.calralor.model.Meta;
import com.calralor.model.ScheduleAccess;
import com.calralor.model.User;
import com.calralor.model.Version;
import com.calralor.model.sub_model.AlertButton;
import com.calralor.model.sub_model.MetaAlert;
import com.calralor.utility.CallbackItemTouch;
import com.calralor.utility.DragSortRecycler;
import com.calralor.utility.MyAdapterRecyclerView;
import com.calralor.utility.SendCommandUsingmDNS;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.SingletonMQTTObject;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.koushikdutta.ion.Ion;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.paho.android.service.MqttAndroidClient;

/**
 * Fragment for displaying List of devices.
 */

public class DeviceSettingsFragment extends Fragment implements View.OnClickListener, CallbackItemTouch, WebserviceWrapper.WebserviceResponse {
    /**
     * Static, so it is shared by all instances. It maps a device id to the Device object last
     * returned by the device list API, and is read when sending mDNS status requests and when
     * opening the detail settings screen.
     */
    public static HashMap<String, Device> deviceDetailAPIResponse = new HashMap<>();

    private static final String TAG = DeviceSettingsFragment.class.getName();
    private User user;
    private View backgroundAccessConfig;
    private AlertDialog backgroundAccessPermissionDialog;

    /**
     * Taken from the MQTT singleton in onResume. checkDeviceOnLineOrNot and the swipe refresh
     * handler branch on whether it is null or connected.
     */
    private MqttAndroidClient client;

    private MyAdapterRecyclerView deviceAdapter1;
    private RecyclerView deviceListView;
    /**
     * Device id and list index that the delete response handler uses to remove the matching Realm
     * rows and the matching entry in dd.
     */
    private String DeviceId = "";
    private int pos;
    private Realm realm;
    private TextView idTvNewVersionAvailable;
    /**
     * Permission explanation dialog, created on first need and left alone while it is showing.
     */
    private Dialog dialogNetWorkError;
    /**
     * Texts for the permission request and its settings prompt. They are set per API level in
     * onCreateView and replaced by checkPermission when only the physical activity permission is
     * missing.
     */
    private String settingText, dialogMsg;

    /**
     * True from the start of a device list request until its response or failure, so onResume does
     * not start a second request.
     */
    private boolean isApiCalling = false;
    /**
     * Detached copies of the Realm devices in list order. This is the list the adapter renders and
     * the drag handlers reorder.
     */
    private List<Device> dd = new ArrayList<>();

    /**
     * Status per device id used by the five-second check: loading while waiting, online once a
     * status_initial message arrives. Any other value at check time marks the device offline.
     */
    private HashMap<String, String> deviceStatus = new HashMap<>();

    /**
     * Runs the delayed online check. Its pending work is removed before each new check and in
     * onDestroyView, so at most one check is pending.
     */
    private Handler deviceStatusChecker = new Handler();

    /**
     * Neither parameter is read and the bundle is empty, so a fragment built here reads
     * is_menu_pressed as no and may redirect to the last visited device.
     */
    public static DeviceSettingsFragment newInstance(String param1, String param2) {
        DeviceSettingsFragment fragment = new DeviceSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private TextView idTvNoContentFound;
    private SwipeRefreshLayout swiperefresh;
    /**
     * Stays no unless the arguments carry is_menu_pressed. onActivityCreated jumps to the last
     * visited device only while it is no.
     */
    private String isMenuPressed = "no";
    /**
     * Progress notification builders for the image download: the platform builder on API 26 and
     * above, the compat builder below that. The progress callback updates whichever one is
     * non-null, checking the compat one first.
     */
    NotificationCompat.Builder legacyNotificationBuilder = null;
    Notification.Builder notificationBuilder = null;


    /**
     * Opens the default Realm for the lifetime of this view; onDestroyView closes it. Also loads
     * the user and builds the view. With no user it shows a message and asks the host activity to
     * log out. It also picks the permission set: from API 29 background location and activity
     * recognition are added to fine and coarse location.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_add_devices_settings, container, false);


        // initViews and every later Realm read depend on this instance, so it has to be opened
        // before the views are set up.
        realm = Realm.getDefaultInstance();
        user = Utils.getLoginUser();


        if (user == null) {

            Toast.makeText(getActivity(), getString(R.string.user_null), Toast.LENGTH_SHORT).show();
            ((UserSpecificFuctionsActivity) getActivity()).callApiLogout();
        }
        // API 30 and above get the settings text with instructions, and lower levels get the short
        // text.
        if (Build.VERSION.SDK_INT > 29) {
            settingText = getString(R.string.permisison_needed_location_tap_here_with_instruction);
        } else {
            settingText = getString(R.string.permisison_needed_location_tap_here);
        }

        dialogMsg = getString(R.string.permisison_needed_location);

        initViews(view);
        // getArguments returns null when no bundle was set; the catch covers that case and keeps
        // the default.
        try {
            isMenuPressed = this.getArguments().getString("is_menu_pressed", "no");
        } catch (Exception e) {
            isMenuPressed = "no";
        }
        if (Build.VERSION.SDK_INT >= 29) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.ACTIVITY_RECOGNITION};
        } else {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
        }

        return view;
    }

    /**
     * Method to initialise and connect MQTT for each device present in device list
     */
    public void initMQtt() {

        // Only delegates to checkDeviceOnLineOrNot. loadDevices(true) calls it after marking every
        // device as loading.
        checkDeviceOnLineOrNot();

    }

    /**
     * Builds the background data dialog, the list with its adapter and drag sorting, and the swipe
     * refresh handler. Runs once from onCreateView, after user is loaded, because the adapter's
     * role flag reads it.
     */
    private void initViews(View view) {
        // The dialog view is inflated once and kept, so showDialogToAccessOpenBackgroundData can
        // rebind its button each time it shows.
        backgroundAccessConfig = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_background_access_permission, null);
        backgroundAccessPermissionDialog = new AlertDialog.Builder(getActivity())
                .setView(backgroundAccessConfig)
                .create();
        idTvNewVersionAvailable = view.findViewById(R.id.idTvNewVersionAvailable);

        deviceListView = view.findViewById(R.id.deviceListView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        deviceListView.setLayoutManager(layoutManager);
        idTvNoContentFound = view.findViewById(R.id.idTvNoContentFound);

        // Role ROLE_USER is passed to the adapter as its boolean flag.
        deviceAdapter1 = new MyAdapterRecyclerView(user != null && user.getRole() == AppConstant.ROLE_USER, dd, (pos, type, view1) -> {
            // Clicks are routed by the id of the clicked view, and pos is the adapter position in
            // dd.
            switch (view1.getId()) {
                case R.id.idRlContainer:
                    try {
                        // Tapping a row opens the device only for a ROLE_USER or an active sub
                        // user. A disabled sub user gets a blocking dialog that logs out.
                        if (isActiveSubUser()) {

                            if (dd.get(pos) != null)
                                navigateToDeviceSpecificScreen(dd.get(pos));
                        } else {
                            logoutWhileSubUserDisabled(getActivity(), getString(R.string.disable_by_parent));
                        }
                    } catch (Exception e) {
                        // Any failure here, such as a position outside dd, recreates the host
                        // activity instead of ending the app.
                        e.printStackTrace();
                        getActivity().recreate();
                    }
                    break;
                case R.id.idIvDeviceSetting:
                    // An empty list or a negative position recreates the activity. Otherwise the
                    // server's Device for this id is passed as JSON; Gson writes the text null
                    // when the map has no entry for it.
                    if (dd.size() > 0 && pos >= 0) {
                        final Intent intent = new Intent(getActivity(), DeviceDetailSettingActivity.class);
                        intent.putExtra("device_id", dd.get(pos).getId());
                        intent.putExtra("device_api_response", new Gson().toJson(deviceDetailAPIResponse.get(dd.get(pos).getId())));
                        intent.putExtra("is_shared_device", dd.get(pos).isIs_shared_device());
                        startActivity(intent);
                    } else {
                        getActivity().recreate();
                    }

                    break;
                case R.id.idBtnUpdateLabel:

                    if (dd.size() > 0 && pos >= 0) {
                        // Sends the first entry of the device's version list to the update API.
                        callApiUpdateFirmware(dd.get(pos).getVersion().get(0), dd.get(pos).getId());
                    } else {
                        getActivity().recreate();
                    }

            }
        }, getActivity());

        deviceListView.setAdapter(deviceAdapter1);
        // Item animations are off; each reload redraws the whole list with notifyDataSetChanged.
        deviceListView.setItemAnimator(null);

        DragSortRecycler dragSortRecycler1 = new DragSortRecycler();
        // A drag starts only from a touch on the door status icon.
        dragSortRecycler1.setViewHandleId(R.id.idIvDoorStatus);

        dragSortRecycler1.setOnItemMovedListener(new DragSortRecycler.OnItemMovedListener() {
            @Override
            public void onItemMoved(int from, int to) {
                // Moves the item within dd, then writes each device's new list index into Realm as
                // positionIndex, in one transaction per device. Example: dragging A from 0 to 2 in
                // A, B, C gives B, C, A with B 0, C 1 and A 2, and loadDevices sorts by that
                // field.
                Device item = dd.remove(from);
                dd.add(to, item);
                deviceAdapter1.notifyDataSetChanged();

                Log.d(TAG, "onItemMoved " + from + " to " + to);

                for (int i = 0; i < dd.size(); i++) {
                    Device device = realm.where(Device.class).equalTo("id", dd.get(i).getId()).findFirst();
                    if (device != null) {
                        realm.beginTransaction();
                        device.setPositionIndex(i);
                        realm.commitTransaction();
                    }
                }
            }
        });

        dragSortRecycler1.setOnDragStateChangedListener(new DragSortRecycler.OnDragStateChangedListener() {
            @Override
            public void onDragStart() {
                Log.d(TAG, "Drag Start");
                // Pull to refresh is off during a drag, so a vertical drag does not start a
                // refresh.
                swiperefresh.setEnabled(false);
            }

            @Override
            public void onDragStop() {
                Log.d(TAG, "Drag Stop");
                swiperefresh.setEnabled(true);
            }
        });

        // The drag helper has to be a decoration, a touch listener and a scroll listener, so that
        // it can draw, catch and scroll the dragged row.
        deviceListView.addItemDecoration(dragSortRecycler1);
        deviceListView.addOnItemTouchListener(dragSortRecycler1);
        deviceListView.setOnScrollListener(dragSortRecycler1.getScrollListener());

        idTvNewVersionAvailable.setOnClickListener(this);
        //swipe refresh layout
        swiperefresh = view.findViewById(R.id.swiperefresh);

        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When the network is on, a client that exists but is not connected has its
                // singleton connection dropped before the device list is fetched again; errors
                // from that are only logged. The spinner is hidden at once because the request
                // shows its own progress dialog.
                if (Utility.isConnected(getActivity())) {

                    try {
                        if (client != null && !client.isConnected())
                            SingletonMQTTObject.getInstance(getActivity()).disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "swiperefresh: " + e.toString());
                    }

                    Utils.appendLog(getActivity(), TAG, "MQTT connection will be going to reestablishing... Old connection will be dropped.", AppConstant.COLOR_BLUE);
                    swiperefresh.setRefreshing(false);
                    callApiGetAllMyDevice();

                } else {
                    Utils.appendLog(getActivity(), TAG, "Make sure network connection is ON. Position: 1", AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                    swiperefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Method to check whether User is Sub User of parent(Admin) or not.
     */
    public boolean isActiveSubUser() {
        try {

            // Precedence reads as (active and ROLE_SUB_USER) or ROLE_USER. ROLE_USER always passes,
            // and ROLE_SUB_USER passes only when active. A null user, or any exception, also counts
            // as active.
            return user != null ? user.getIsActive() == 1 && user.getRole() == AppConstant.ROLE_SUB_USER || user.getRole() == AppConstant.ROLE_USER : true;

        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Method to call API Get all devices.
     */
    public void callApiGetAllMyDevice() {

        // Sets the running flag, shows a progress dialog and posts request 16 with the user id,
        // the app's device UUID and the Firebase token. The reply arrives in onResponse. A failure
        // while building the request, such as a null user, clears both the flag and the dialog.
        if (Utility.isConnected(getActivity())) {

            try {
                isApiCalling = true;
                Utility.setProgressDialog(getActivity(), "Please wait...", false);
                Attributes attributes = new Attributes();
                attributes.setId(String.valueOf(user.getId()));
                attributes.setDeviceUUID(MyApplication.deviceUUID);
                attributes.setDeviceToken(FirebaseInstanceId.getInstance().getToken());
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                webserviceWrapper.new WebserviceCaller().execute(16);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
                isApiCalling = false;
            }


        } else {
            Utils.appendLog(getActivity(), TAG, "Make sure network connection is ON. Position: 2", AppConstant.COLOR_BLUE);
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            // Without network nothing is sent and the flag is cleared, so a later onResume can try
            // again.
            isApiCalling = false;
        }

    }

    /**
     * Method to load all devices present in list and set adapter.
     */
    public void loadDevices(boolean setTestData) {
        // Rebuilds dd from all Realm devices sorted by positionIndex. With setTestData, each
        // device is first stored as loading and offline and recorded as loading in deviceStatus,
        // and the online check starts once the list is shown. Without it the rows are only
        // refreshed. With no devices, the empty message replaces the list. Errors are only logged.
        try {
            dd.clear();
            RealmResults<Device> realmResults = realm.where(Device.class).findAll().sort("positionIndex", Sort.ASCENDING);
            if (realmResults != null && realmResults.size() > 0) {

                //set test data
                if (setTestData) {
                    for (Device device : realmResults) {
                        realm.beginTransaction();
                        device.setIsTestdata("loading");
                        device.setIs_device_online(false);
                        realm.commitTransaction();
                        deviceStatus.put(device.getId(), "loading");
                    }
                }


                // copyFromRealm returns unmanaged copies, so the adapter shows a snapshot that
                // later Realm writes do not change until the next reload.
                dd.addAll(realm.copyFromRealm(realmResults));
                deviceAdapter1.notifyDataSetChanged();
                idTvNoContentFound.setVisibility(View.GONE);
                deviceListView.setVisibility(View.VISIBLE);
                // The online check runs only in loading mode, so a plain refresh never sends new
                // status requests.
                if (setTestData)
                    initMQtt();
            } else {
                deviceAdapter1.notifyDataSetChanged();
                idTvNoContentFound.setText(getString(R.string.no_device_available));
                idTvNoContentFound.setVisibility(View.VISIBLE);
                deviceListView.setVisibility(View.GONE);

            }
        } catch (Exception e) {
            Log.e(TAG, "loadDevices: catch=>" + e.toString());
        }
    }

    /**
     * Method to call updating version API of specific device
     */
    public void callApiUpdateFirmware(Version version, String deviceId) {

        // Sends request 13 with the device id and the chosen version's code, name and url;
        // onResponseVersionUpdate handles the result. Without network only a popup is shown.
        Attributes attributes = new Attributes();
        attributes.setDeviceId(deviceId);
        attributes.setVersion_code(version.getVersion());
        attributes.setVersion_name(version.getName());
        attributes.setUrl(version.getUrl());

        if (Utility.isConnected(getActivity())) {

            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                webserviceWrapper.new WebserviceCaller().execute(13);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }


        } else {
            Utils.appendLog(getActivity(), TAG, "Make sure network connection is ON. Position: 4", AppConstant.COLOR_BLUE);
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    /**
     * Asks each device for its door status. A device with a known mDNS entry and a device key from
     * the last API response gets a local mDNS request. Then, if the MQTT client is connected,
     * topics are subscribed, a status command is published to every device, and a check is
     * scheduled five seconds later. A client that exists but is disconnected is asked to connect.
     * Nothing goes over MQTT once the activity is gone.
     */
    public void checkDeviceOnLineOrNot() {


        for (Device device : realm.where(Device.class).findAll()) {
            // All four conditions must hold: an mDNS entry, a non-null entry value, a cached API
            // Device, and a device key on it.
            if (MyApplication.mDNSList.containsKey(device.getId()) && MyApplication.mDNSList.get(device.getId()) != null && deviceDetailAPIResponse.get(device.getId()) != null && deviceDetailAPIResponse.get(device.getId()).getDevice_key() != null)
                new SendCommandUsingmDNS(getActivity(), device.getId(), MyApplication.mDNSList.get(device.getId()), "status", AppConstant.COMMND_DOORS_STATUS);

        }

        if (getActivity() != null && !getActivity().isDestroyed()) {
            if (client != null) {
                if (client.isConnected()) {
                    SingletonMQTTObject.getInstance(getActivity()).subscribeTopics();
                    for (Device device : realm.where(Device.class).findAll()) {
                        // The device_command string resource fills in the device id to build each
                        // device's command topic.
                        Utils.publish(getActivity(), getString(R.string.device_command, device.getId()), AppConstant.COMMND_DOORS_STATUS);
                    }
                    // Clears any earlier check, so the five-second window restarts from this round
                    // of requests.
                    if (deviceStatusChecker != null)
                        deviceStatusChecker.removeCallbacksAndMessages(null);
                    deviceStatusChecker.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After five seconds, each device whose deviceStatus is not online is
                            // stored as offline, then dd is refilled. Example: A and B start as
                            // loading; only A's status_initial arrives, so A turns online and B is
                            // written offline.
                            try {
                                dd.clear();
                                RealmResults<Device> realmResults = realm.where(Device.class).findAll().sort("positionIndex", Sort.ASCENDING);
                                if (realmResults != null && realmResults.size() > 0) {

                                    //set test data
                                    for (Device device : realmResults) {
                                        if (!deviceStatus.get(device.getId()).equalsIgnoreCase("online")) {
                                            realm.beginTransaction();
                                            device.setIsTestdata("offline");
                                            device.setIs_device_online(false);
                                            realm.commitTransaction();
                                        }
                                    }

                                    dd.addAll(realm.copyFromRealm(realmResults));
                                    deviceAdapter1.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "loadDevices: catch=>" + e.toString());
                            }

                        }
                    }, 1000 * 5);


                } else {
                    Utils.appendLog(getActivity(), TAG, "Device screen: MQTT not connected", AppConstant.COLOR_RED);
                    // Once connected, an OnConnected event received by onConnected reloads the
                    // list in loading state, which runs this method again.
                    SingletonMQTTObject.getInstance(getActivity()).connectMQTT(user);
                }
            } else {
                Utils.appendLog(getActivity(), TAG, "Device screen: MQTT client null....", AppConstant.COLOR_RED);

                // Only makes sure the singleton exists. The client field is refreshed in onResume,
                // not here.
                SingletonMQTTObject.getInstance(getActivity());
            }
        } else {
            Utils.appendLog(getActivity(), TAG, "Device screen: Activity finished.....", AppConstant.COLOR_RED);
        }
    }

    /**
     * Method to set an device as currently selected device.
     */
    private void navigateToDeviceSpecificScreen(Device device) {
        // Stores the chosen device id. For a device whose getIsNmode is 1, it also stores is_nmode
        // true with the enter and exit hours and minutes; otherwise it only sets is_nmode false
        // and leaves the stored times as they were. Then MainActivity opens.
        if (device != null) {
            SessionManagement.setStringValue(getActivity(), "device_id", device.getId());
            if (device.getIsNmode() == 1) {
                SessionManagement.setBoolean(getActivity(), "is_nmode", true);
                SessionManagement.setIntValue(getActivity(), "enter_hours", device.getEnter_hours());
                SessionManagement.setIntValue(getActivity(), "enter_minutes", device.getEnter_minutes());
                SessionManagement.setIntValue(getActivity(), "exit_hours", device.getExit_hours());
                SessionManagement.setIntValue(getActivity(), "exit_minutes", device.getExit_minutes());

            } else {
                SessionManagement.setBoolean(getActivity(), "is_nmode", false);

            }

            startActivity(new Intent(getActivity(), MainActivity.class));

        }

    }

    @Override
    public void onClick(View view) {
        // Only the new version banner has a handler here, and it opens the store listing.
        switch (view.getId()) {
            case R.id.idTvNewVersionAvailable:
                updateAvailableDialog();
                break;
        }


    }


    /**
     * Method to show popup with a single button
     *
     * @param activity   activity hosting the popup
     * @param message    message to be displayed
     * @param buttonText text of the button
     */
    public void showSingleButtonPopupWindow(final AppCompatActivity activity, final String message, final String buttonText) {
        // Builds a dialog with the given message and button text; the button only dismisses it. An
        // error while building is printed and no dialog appears.
        try {
            final Dialog popup = new Dialog(activity, R.style.CustomDialogTheme);
            popup.setContentView(R.layout.single_button_dialog);
            TextView tv = popup.findViewById(R.id.idTvMessage);
            tv.setText(message);
            TextView dialogButton = popup.findViewById(R.id.idBtnDismiss);
            dialogButton.setText(buttonText);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (popup != null && popup.isShowing()) {


                        popup.dismiss();

                    }

                }
            });
            popup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResponse(int api, Object response, Exception exception) {

        // Routes each finished request by its code: 16 to the device list handler, 13 to version
        // update, 18 to device delete. A handler's exception is logged and clears isApiCalling.
        // Other codes are ignored.
        switch (api) {
            case 16:
                try {
                    onResponseGotDevices(response, exception);
                } catch (Exception e) {
                    isApiCalling = false;
                    Log.e(TAG, "onResponse Exception : " + e.toString());
                }
                break;
            case 13:
                try {
                    onResponseVersionUpdate(response, exception);
                } catch (Exception e) {
                    isApiCalling = false;
                    Log.e(TAG, "onResponse Exception : " + e.toString());
                }
                break;
            case 18:
                try {
                    onResponseDeviceDelete(response, exception);
                } catch (Exception e) {
                    isApiCalling = false;
                    Log.e(TAG, "onResponse Exception : " + e.toString());
                }
                break;
        }
    }

    /**
     * Status 0 only shows the server message. Status 1 shows it, then removes the device, garage
     * and beacon config rows for DeviceId in one transaction and drops entry pos from dd. With no
     * response the popup text depends on the exception type, and with neither response nor
     * exception a network message is shown. Any error in here shows an authentication failed
     * popup.
     */
    private void onResponseDeviceDelete(Object response, Exception exception) {
        Utility.dismissProgressDialog();
        try {
            if (response != null) {
                ResponseHandler obj = (ResponseHandler) response;
                if (obj != null && obj.getStatus() == 0) {

                    Utils.showSingleButtonPopupWindow(getActivity(), obj.getResponseMessage());
                }

                if (obj != null && obj.getStatus() == 1) {

                    Utils.showSingleButtonPopupWindow(getActivity(), obj.getResponseMessage());

                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            Device device = realm.where(Device.class).equalTo("id", DeviceId).findFirst();
                            Garage garage = realm.where(Garage.class).equalTo("device_id", DeviceId).findFirst();
                            BeaconConfig beaconConfig = realm.where(BeaconConfig.class).equalTo("device_id", DeviceId).findFirst();
                            if (device != null)
                                device.deleteFromRealm();
                            if (beaconConfig != null)
                                beaconConfig.deleteFromRealm();
                            if (garage != null)
                                garage.deleteFromRealm();

                        }
                    });
                    dd.remove(pos);
                    deviceAdapter1.notifyDataSetChanged();

                }
            } else {
                if (exception != null) {
                    if (exception instanceof UnknownHostException) {
                        Utils.appendLog(getActivity(), TAG, "Server unreachable: 5" + exception.getMessage(), AppConstant.COLOR_BLUE);
                        Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                    } else if (exception instanceof SocketTimeoutException) {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                    } else {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                    }
                }
            }
            // Runs after either branch, so it covers only a call where both response and exception
            // are null.
            if (exception == null && response == null) {
                Utils.appendLog(getActivity(), TAG, "Make sure network connection is ON. Position: 55", AppConstant.COLOR_BLUE);
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();


        }
    }

    /**
     * Status 1 shows the message. If Realm holds any Version row, the reported device's version
     * list is set to null and the list is refreshed without resetting online state. Command 8 is
     * then published to that device's command topic. Failures are reported as in the delete
     * handler.
     */
    private void onResponseVersionUpdate(Object response, Exception exception) {
        Utility.dismissProgressDialog();
        try {
            if (response != null) {
                ResponseHandler obj = (ResponseHandler) response;
                if (obj != null && obj.getStatus() == 0) {

                    Utils.showSingleButtonPopupWindow(getActivity(), obj.getResponseMessage());
                }

                if (obj != null && obj.getStatus() == 1) {

                    Utils.showSingleButtonPopupWindow(getActivity(), obj.getResponseMessage());

                    Version version = realm.where(Version.class).findFirst();
                    if (version != null) {

                        Device device = realm.where(Device.class).equalTo("id", obj.getDeviceId()).findFirst();
                        // A transaction is begun only when none is open, and the commit below runs
                        // in both cases.
                        if (!realm.isInTransaction()) {
                            realm.beginTransaction();
                        }
                        device.setVersion(null);
                        realm.commitTransaction();
                        // false keeps the online state shown now, so updating firmware does not
                        // send the row back to loading.
                        loadDevices(false);


                    }
                    Utils.publish(getActivity(), obj.getDeviceId() + "command", "8");
                }
            } else {
                if (exception != null) {
                    if (exception instanceof UnknownHostException) {
                        Utils.appendLog(getActivity(), TAG, "Server unreachable: 6" + exception.getMessage(), AppConstant.COLOR_BLUE);
                        Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                    } else if (exception instanceof SocketTimeoutException) {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                    } else {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                    }
                }
            }
            if (exception == null && response == null) {
                Utils.appendLog(getActivity(), TAG, "Make sure network connection is ON. Position: 66", AppConstant.COLOR_BLUE);
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();


        }
    }

    /**
     * Handles the device list reply. Status 2 only shows a toast. Status 0 shows the server
     * message, and for the no device message it wipes stored devices and beacon configs before
     * reloading. Status 1 stores the full reply and starts the dialog chain. Door image zips named
     * in meta are downloaded after the try block, so any collected before an error still start.
     */
    private void onResponseGotDevices(Object response, Exception exception) {
        // The set removes repeated image names, so each zip is requested once per reply.
        Set<String> urls = new HashSet<>();
        try {
            // Clears the flag first, so a later onResume can fetch again even if the handling
            // below fails.
            isApiCalling = false;
            Utility.dismissProgressDialog();
        } catch (Exception e) {
        }
        try {
            if (response != null) {
                ResponseHandler obj = (ResponseHandler) response;
                if (obj != null && obj.getStatus() == 2) {

                    Toast.makeText(getActivity(), "AT still valid", Toast.LENGTH_LONG).show();

                } else if (obj != null && obj.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), obj.getResponseMessage());
                    if (obj.getResponseMessage().equalsIgnoreCase("No device found for you.")) {
                        realm.beginTransaction();
                        realm.delete(Device.class);
                        realm.delete(BeaconConfig.class);
                        realm.commitTransaction();
                    }
                    loadDevices(false);

                } else if (obj != null && obj.getStatus() == 1) {

                    if (obj.getDevices() != null) {
                        for (Device device : obj.getDevices()) {
                            // Caches every returned device by id for the mDNS check and the detail
                            // screen. Entries for ids no longer returned stay in the map.
                            deviceDetailAPIResponse.put(device.getId(), device);
                        }

                        // Records each stored device's positionIndex by id before the tables are
                        // wiped, so the user's order survives the refresh.
                        HashMap<String, Integer> devicePossWithIds = new HashMap<>();
                        RealmResults<Device> realmResults = realm.where(Device.class).findAll();
                        if (realmResults != null) {
                            for (int i = 0; i < realmResults.size(); i++) {
                                Device savedDevice = realmResults.get(i);
                                devicePossWithIds.put(savedDevice.getId(), savedDevice.getPositionIndex());
                            }
                        }

                        // Copies the full name from the first user in the reply. An empty users
                        // list throws here, and the outer catch then shows the authentication
                        // failed popup.
                        User updateUser = Utils.getLoginUserV2();
                        if (updateUser != null) {
                            updateUser.setUser_full_name(obj.getUsers().get(0).getUser_full_name());
                        }

                        // One transaction replaces devices, garages, schedule accesses and beacon
                        // configs with the reply's data and upserts the user and meta. Meta rows
                        // missing from the reply are kept, because Meta is never deleted.
                        realm.beginTransaction();
                        realm.delete(Device.class);
                        realm.delete(Garage.class);
                        realm.delete(ScheduleAccess.class);
                        if (updateUser != null)
                            realm.copyToRealmOrUpdate(updateUser);
                        realm.copyToRealmOrUpdate(obj.getDevices());
                        realm.copyToRealmOrUpdate(obj.getMeta());
                        realm.copyToRealmOrUpdate(obj.getScheduleAccesses());
                        realm.delete(BeaconConfig.class);
                        realm.copyToRealmOrUpdate(obj.getBeacon_config());
                        realm.commitTransaction();

                        RealmResults<Device> updatedDeviceListWithoutIndex = realm.where(Device.class).findAll();


                        // Restores the saved order: a device known before gets its old index and a
                        // new id gets 0. Example: old A 0 and B 1, reply A, B, C gives A 0, B 1, C
                        // 0. Each write is its own transaction, and a failure for one device is
                        // logged without stopping the rest.
                        for (int i = 0; i < updatedDeviceListWithoutIndex.size(); i++) {
                            try {
                                int savedPos = 0;
                                if (devicePossWithIds.containsKey(updatedDeviceListWithoutIndex.get(i).getId())) {
                                    savedPos = devicePossWithIds.get(updatedDeviceListWithoutIndex.get(i).getId());
                                }

                                realm.beginTransaction();
                                updatedDeviceListWithoutIndex.get(i).setPositionIndex(savedPos);
                                realm.commitTransaction();

                            } catch (Exception e) {
                                Log.e(TAG, "@@@@@@ indexing..... " + e.toString());
                            }
                        }


                        // The first device's status, parsed as an integer, and its garage count
                        // are stored in session. A status that is not a number stores 0.
                        if (obj.getDevices() != null && obj.getDevices().size() > 0) {
                            try {
                                int status_initial = Integer.parseInt(obj.getDevices().get(0).getStatus());
                                SessionManagement.setIntValue(getActivity(), "status_initial", status_initial);
                            } catch (Exception e) {
                                SessionManagement.setIntValue(getActivity(), "status_initial", 0);

                            }
                            SessionManagement.setIntValue(getActivity(), "GARAGE_COUNT", obj.getDevices().get(0).getGarage_count());
                        }

                        // Rebuilds the list with every device in loading state and starts the
                        // online check against the new data.
                        loadDevices(true);

                        for (int i = 0; i < obj.getMeta().size(); i++) {

                            // The banner is only ever made visible here; a reply with an equal or
                            // older version leaves it as it is.
                            if (obj.getMeta().get(i).getMeta_key().equalsIgnoreCase("android_app_version")) {

                                String currentAppVersion = Utility.appVersion(getActivity());


                                // App versions compare part by part as whole numbers. So "2.10"
                                // ranks above "2.9", and the banner shows for it.
                                if (isNewerVersion(obj.getMeta().get(i).getMeta_value(), currentAppVersion)) {

                                    idTvNewVersionAvailable.setVisibility(View.VISIBLE);
                                }
                            }

                            // A meta key containing the custom door image key, with a value other
                            // than 0, names a zip to fetch.
                            if (obj.getMeta().get(i).getMeta_key().contains(AppConstant.META_KEY_DOOR_CUSTOM_IMAGES_SELECTED) && !obj.getMeta().get(i).getMeta_value().equalsIgnoreCase("0")) {
                                urls.add(obj.getMeta().get(i).getMeta_value());

                            }


                        }
                    }

                    // Closes any dialog still held in Utils.dialog before the privacy policy step
                    // starts the chain.
                    if (Utils.dialog != null && Utils.dialog.isShowing()) {
                        Utils.dialog.dismiss();
                        Utils.dialog = null;
                    }
                    showPrivacyPolicyDialog(false);
                }
            } else {
                // Exception popups are skipped when the activity is gone, so no dialog is attached
                // to a destroyed window.
                if (exception != null && getActivity() != null && !getActivity().isDestroyed()) {
                    if (exception instanceof UnknownHostException) {
                        Utils.appendLog(getActivity(), TAG, "Server unreachable: 7 " + exception.getMessage(), AppConstant.COLOR_BLUE);
                        Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                    } else if (exception instanceof SocketTimeoutException) {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                    } else {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                    }
                }
            }
            if (exception == null && response == null) {
                Utils.appendLog(getActivity(), TAG, "Make sure network connection is ON. Position: 77", AppConstant.COLOR_BLUE);
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            if (getActivity() != null && !getActivity().isDestroyed())
                Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }

        for (String url : urls) {
            downloadCustomDoorImage(url);

        }
    }

    /**
     * Compares dotted versions part by part as whole numbers, after dropping non-digit characters;
     * a missing or digit-free part counts as 0. Returns true only when candidate is greater at the
     * first part that differs. Example: 3.2 against 3.2.0 is false, since the third parts 0 and 0
     * match. 3.2.1-beta becomes 3, 2, 1, so against 3.2 it is true. A part too long for a long
     * throws NumberFormatException.
     */
    private static boolean isNewerVersion(String candidate, String current) {
        String[] a = candidate.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String pa = i < a.length ? a[i].replaceAll("\\D", "") : "";
            String pb = i < b.length ? b[i].replaceAll("\\D", "") : "";
            long x = pa.isEmpty() ? 0 : Long.parseLong(pa);
            long y = pb.isEmpty() ? 0 : Long.parseLong(pb);
            if (x != y)
                return x > y;
        }
        return false;
    }

    /**
     * Fetches one door image zip by name into cache/tailwind/name/name.zip and unzips it into that
     * folder. A name whose zip is already cached is skipped, so each set downloads once while the
     * cache lasts. A notification with id 10 shows percent progress and is cancelled when the
     * download ends, whether it worked or failed.
     */
    public void downloadCustomDoorImage(String FILE_NAME) {

        File file = new File(getActivity().getCacheDir().getAbsolutePath() + "/tailwind/" + FILE_NAME);

        if (!file.exists()) {
            // The folder is made first. If it cannot be created, the user is told and nothing is
            // fetched.
            if (!file.mkdirs()) {
                Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.could_not_create_directory));
                return;
            }
        }

        File file1 = new File(getActivity().getCacheDir().getAbsolutePath() + "/tailwind/" + FILE_NAME + "/" + FILE_NAME + ".zip");

        if (file1.exists()) {
            return;
        }

        String URL_TO_FILE = "https://connect.example/garage_app_ws/images/door_variant/" + FILE_NAME + "/" + FILE_NAME + ".zip";
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 the notification is posted on the download channel; lower levels use the
        // compat builder with no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(getActivity(), "download")
                    .setContentText(getString(R.string.downloading_))
                    .setProgress(100, 0, false)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setColor(getActivity().getResources().getColor(R.color.colorPrimary))
                    .setAutoCancel(true);
            notificationManager.notify(10, notificationBuilder.build());
        } else {

            legacyNotificationBuilder = new NotificationCompat.Builder(getActivity())
                    .setContentText(getString(R.string.downloading_))
                    .setProgress(100, 0, false)
                    .setColor(getActivity().getResources().getColor(R.color.colorPrimary))
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setAutoCancel(true);
            notificationManager.notify(10, legacyNotificationBuilder.build());
        }

        Ion.with(getActivity())
                .load(URL_TO_FILE)
                .progress((downloaded, total) -> {
                    // Percent from bytes: 512 of 2048 gives 25.0, shown as 25 on a bar from 0 to
                    // 100. Each callback posts again under the same id, replacing the previous
                    // notification.
                    double percent = ((double) downloaded / (double) total) * 100;

                    if (legacyNotificationBuilder != null) {
                        legacyNotificationBuilder.setContentText(getString(R.string.downloading_));
                        legacyNotificationBuilder.setProgress(100, (int) percent, false);
                        notificationManager.notify(10, legacyNotificationBuilder.build());
                    } else {
                        notificationBuilder.setContentText(getString(R.string.downloading_));
                        notificationBuilder.setProgress(100, (int) percent, false);
                        notificationManager.notify(10, notificationBuilder.build());
                    }


                })
                .write(file1)
                .setCallback((e, downloadedFile) -> {

                    notificationManager.cancel(10);
                    // On success the zip is extracted into the image folder. Errors while
                    // extracting are shown and logged.
                    if (e == null) {

                        try {
                            Utils.unzipTrusted(file1.getAbsolutePath(), file.getCanonicalPath());

                        } catch (Exception exception) {
                            Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.error_in_unzipping_the_file));
                            Utils.appendLog(getActivity(), TAG, exception.getMessage(), AppConstant.COLOR_RED);

                        }
                    } else {
                        try {
                            Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.error_on_download_the_file));
                            Utils.appendLog(getActivity(), TAG, e.getMessage(), AppConstant.COLOR_RED);
                        } catch (Exception exception) {
                            Log.e(TAG, "downloadCustomDoorImage: " + exception.toString());
                        }
                    }
                });

    }

    /**
     * Shows a short toast for each broadcast it receives.
     */
    class AirplaneModeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, "on", Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * For Battery Optimization
     */
    final void checkBatteryOptimization() {
        // On API 23 and above, asks the system to exempt the app from battery optimization when it
        // is not yet exempt, and shows the admin alert when it already is. Separately, on API 24
        // and above, a Data Saver block on background data opens the background access dialog.
        // Both can happen in one call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            Intent intent = new Intent();
            String packageName = getActivity().getPackageName();
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            } else {
                showAdminAlertDialog();
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            int restrictBackgroundStatus = cm.getRestrictBackgroundStatus();

            switch (restrictBackgroundStatus) {
                // Data Saver is disabled.
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                    break;
                // Data Saver is enabled and background data usage is blocked for this app. Wants the user to enable data usage for this app.
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                    showDialogToAccessOpenBackgroundData();

                    break;
                // The app is exempt from Data Saver.
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                    break;
            }
        }
    }

    private void showDialogToAccessOpenBackgroundData() {
        try {

            // The configure button is rebound each time the dialog is about to show. It closes the
            // dialog and opens the system screen for this app's background data setting. A dialog
            // that is already showing is left alone.
            if (backgroundAccessPermissionDialog != null && !backgroundAccessPermissionDialog.isShowing()) {

                ((Button) backgroundAccessConfig.findViewById(R.id.idBtnTapConfigure)).setOnClickListener(view -> {

                    if (backgroundAccessPermissionDialog.isShowing())
                        backgroundAccessPermissionDialog.dismiss();
                    startActivity(new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName())));
                });
                backgroundAccessPermissionDialog.show();

            }
        } catch (Exception e) {
            Utils.appendLog(getActivity(), TAG, "showDialogToAccessOpenBackgroundData catch" + e.toString(), AppConstant.COLOR_RED);
        }
    }

    /**
     * Runs only when some beacon config has a nonzero open or close distance; otherwise it goes
     * straight to the admin alert. If any required permission is denied, a dialog the user cannot
     * cancel explains why, and its OK starts the permission request. With all permissions granted
     * it moves on to the battery and Data Saver checks.
     */
    public void showPermissionDetailsDialog() {

        RealmResults<BeaconConfig> realmResults = realm.where(BeaconConfig.class).notEqualTo("open_distance", 0).or().notEqualTo("close_distance", 0).findAll();
        if (realmResults != null && realmResults.size() != 0) {
            try {
                if (dialogNetWorkError == null)
                    dialogNetWorkError = new Dialog(getActivity(), R.style.CustomDialogTheme);
                if (!dialogNetWorkError.isShowing()) {

                    if (isAnyPermissionDenied()) {
                        dialogNetWorkError.setContentView(R.layout.single_button_title_message_dialog);
                        dialogNetWorkError.setCancelable(false);
                        dialogNetWorkError.setCanceledOnTouchOutside(false);
                        ((TextView) dialogNetWorkError.findViewById(R.id.idTvTitle)).setText(getString(R.string.attention));
                        TextView dialogMessage = dialogNetWorkError.findViewById(R.id.idTvMessage);
                        dialogMessage.setText(Html.fromHtml(getString(R.string.permission_info)));
                        // Inter-word justification exists only from API 26.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            dialogMessage.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                        }
                        TextView dialogButton = dialogNetWorkError.findViewById(R.id.idBtnDismiss);
                        dialogButton.setText(getString(R.string.ok));
                        dialogButton.setOnClickListener(view -> {
                            if (dialogNetWorkError != null && dialogNetWorkError.isShowing())
                                dialogNetWorkError.dismiss();

                            checkPermission();
                        });
                        dialogNetWorkError.show();
                    } else {
                        checkBatteryOptimization();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showAdminAlertDialog();
        }
    }

    /**
     * Opens the store app's listing for this package. When no app handles the market scheme, the
     * web listing opens instead.
     */
    public void updateAvailableDialog() {
        final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Shows a dialog the user cannot cancel. Its only button dismisses it and logs out through the
     * host activity, which must be a UserSpecificFuctionsActivity.
     */
    public void logoutWhileSubUserDisabled(Activity activity, String message) {
        try {

            final Dialog dialog = new Dialog(activity, R.style.CustomDialogTheme);
            dialog.setContentView(R.layout.single_button_dialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            TextView dialogMessage = dialog.findViewById(R.id.idTvMessage);
            dialogMessage.setText(message);
            TextView dialogButton = dialog.findViewById(R.id.idBtnDismiss);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    ((UserSpecificFuctionsActivity) getActivity()).callApiLogout();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * First step of the dialog chain after a successful device list. Unless forced, the privacy
     * policy shows once per app version code; accepting it stores the flag and moves to the what's
     * new step. If it was already accepted, the chain goes straight on. Cancel does nothing, so
     * the chain stops there.
     */
    public void showPrivacyPolicyDialog(boolean showForcefully) {
        Utils.dialog = null;

        if ((showForcefully) ? true : !SessionManagement.getBoolean(getActivity(), "privacy_policy" + Utility.appVersionCode(getActivity()), false)) {

            Utils.showPrivacyPolicyV2(getActivity(), new OnDoubleButtonDialogClickListener() {
                @Override
                public void onOkClick(Dialog dialog1) {
                    if (dialog1 != null && dialog1.isShowing()) {
                        dialog1.dismiss();
                        Utils.dialog = null;
                    }
                    SessionManagement.setBoolean(getActivity(), "privacy_policy" + Utility.appVersionCode(getActivity()), true);
                    showWhatsNewDialog(false);

                }

                @Override
                public void onCancelClick(Dialog dialog) {

                }
            });

        } else {
            showWhatsNewDialog(false);
        }
    }

    /**
     * Second step. Unless forced, the what's new text shows once per version code, and its button
     * stores the flag and moves on to showPermissionDetailsDialog. When this step is skipped, any
     * dialog held in Utils.dialog is closed before the next step.
     */
    public void showWhatsNewDialog(boolean showForcefully) {

        if ((showForcefully) ? true : !SessionManagement.getBoolean(getActivity(), "whats_new_" + Utility.appVersionCode(getActivity()), false)) {
            Utils.showSingleButtonPopupWindowHtmlWithListTagWithClickV2(getActivity(), getString(R.string.instruction_whats_new), getString(R.string.whats_new), getString(R.string.gotit), false, new OnDoubleButtonDialogClickListener() {
                @Override
                public void onOkClick(Dialog dialog1) {
                    if (dialog1.isShowing()) {
                        dialog1.dismiss();
                        Utils.dialog = null;

                    }
                    SessionManagement.setBoolean(getActivity(), "whats_new_" + Utility.appVersionCode(getActivity()), true);
                    showPermissionDetailsDialog();
                }

                @Override
                public void onCancelClick(Dialog dialog) {

                }
            });
        } else {
            if (Utils.dialog != null && Utils.dialog.isShowing()) {
                Utils.dialog.dismiss();
                Utils.dialog = null;

            }
            showPermissionDetailsDialog();
        }

    }

    /**
     * Method to show the admin alert stored in meta, if not yet seen and not expired.
     */
    private void showAdminAlertDialog() {
        // Reads the admin alert JSON from the stored meta row. The alert shows only if its Android
        // id is not flagged in session and the current time is before its expiry. OK opens the
        // first button's action URL when it is non-empty, and cancel only closes the dialog.
        Meta meta = realm.where(Meta.class).equalTo(AppConstant.META_KEY, AppConstant.META_KEY_ADMIN_ALERT).findFirst();
        if (meta != null) {
            MetaAlert metaAlert = new Gson().fromJson(meta.getMeta_value(), MetaAlert.class);
            if (metaAlert != null && !SessionManagement.getBoolean(getActivity(), AppConstant.META_KEY_ADMIN_ALERT + metaAlert.getAndroid().getId(), false)
                    && System.currentTimeMillis() < metaAlert.getAndroid().getExpiryMillis()) {
                Utils.showPopupForAdminAlertV2(getActivity(), metaAlert, false, new OnDoubleButtonDialogClickListener() {
                    @Override
                    public void onOkClick(Dialog dialog1) {
                        if (dialog1.isShowing()) {
                            dialog1.dismiss();
                            Utils.dialog = null;
                        }
                        AlertButton alertButton = metaAlert.getAndroid().getAlertButton().get(0);
                        if (alertButton.getActionURL() != null && !alertButton.getActionURL().equals("")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(alertButton.getActionURL()));
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onCancelClick(Dialog dialog1) {
                        if (dialog1.isShowing()) {
                            dialog1.dismiss();
                            Utils.dialog = null;
                        }
                    }
                });
            }
        }
    }

    /**
     * Set in onCreateView by API level: four permissions from API 29, two below that.
     */
    private String[] permissions;

    /**
     * Returns true as soon as one entry in permissions is denied, and false when all are granted.
     */
    public boolean isAnyPermissionDenied() {
        for (String permission : permissions) {
            if (getContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the background location and activity recognition state before asking. If background
     * location is granted but activity recognition is not, both texts switch to a request for
     * physical activity. When everything is granted and the app is not exempt from battery
     * optimization, the battery check runs.
     */
    public void checkPermission() {
        int backgroundLocationRes = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        int physicalActivityRes = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACTIVITY_RECOGNITION);

        if (backgroundLocationRes == PackageManager.PERMISSION_GRANTED) {
            if (physicalActivityRes == PackageManager.PERMISSION_DENIED) {
                dialogMsg = "Please allow Physical Activity permissions.";
                settingText = "Please allow Physical Activity permissions.";
            }
        }
        Permissions.Options options = new Permissions.Options()
                .setSettingsText(settingText)
                .setRationaleDialogTitle("Info").setSettingsDialogTitle("Warning");

        Permissions.check(getActivity(), permissions, dialogMsg, options, new PermissionHandler() {
            @Override
            public void onGranted() {

                String packageName = getActivity().getPackageName();
                PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    checkBatteryOptimization();
                }
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                // Uses the state read before the request: if background location was denied then,
                // the app's settings page opens. Otherwise the whole request runs again.
                if (backgroundLocationRes == PackageManager.PERMISSION_DENIED) {
                    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package",
                            getActivity().getPackageName(), null)));


                } else {

                    checkPermission();
                }
            }
        });
    }


    /*-----------------------------------------------------------Rearrange devices -----------------------------------------------------------*/


    @Override
    public void itemTouchOnMove(int oldPosition, int newPosition) {
        // Moves the item within dd only and animates that single move. Unlike the drag sorter's
        // handler, this does not write positionIndex to Realm.
        dd.add(newPosition, dd.remove(oldPosition));

        deviceAdapter1.notifyItemMoved(oldPosition, newPosition);
    }


    /*-----------------------------------------------------------Life Cycle Methods-----------------------------------------------------------*/
    @Override
    public void onPause() {
        // Closes the progress dialog when leaving, so it does not stay over another screen; errors
        // are ignored.
        try {
            if (!getActivity().isDestroyed())
                Utility.dismissProgressDialog();
        } catch (Exception e) {
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancels the pending online check before Realm closes, because its runnable reads Realm
        // and updates the adapter.
        deviceStatusChecker.removeCallbacksAndMessages(null);
        if (realm != null && !realm.isClosed())
            realm.close();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.e(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(TAG, "onAttach");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the fragment opens on its own rather than from the menu, and a device was visited
        // before, it selects that device and brings MainActivity to the front.
        String lastVisitedDeviceId = SessionManagement.getStringValue(getActivity(), "last_visited_device_id", null);
        if (lastVisitedDeviceId != null && isMenuPressed.equalsIgnoreCase("no")) {
            SessionManagement.setStringValue(getActivity(), "device_id", lastVisitedDeviceId);
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {

        Utils.hideSoftKeyboard(getActivity());

        // Reloads the user, takes the current MQTT client from the singleton and rebuilds the list
        // in loading state, which starts the online check. The device list API is then called
        // unless a request is already running.
        user = Utils.getLoginUser();

        if (user == null) {

            Toast.makeText(getActivity(), getString(R.string.user_null), Toast.LENGTH_SHORT).show();
            ((UserSpecificFuctionsActivity) getActivity()).callApiLogout();

        }
        client = SingletonMQTTObject.getInstance(getActivity()).client;
        loadDevices(true);

        if (!isApiCalling) {
            callApiGetAllMyDevice();

        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events reach getMessage and onConnected only between onStart and onStop.
        GlobalBus.getBus().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);

    }

    @Subscribe
    public void getMessage(Events.MessageReceived messageReceived) {
        // Handles an MQTT message from the bus. If Utils.m2mCommandHandle returns true, the list
        // reloads in loading state. Otherwise the message must parse as an integer. A status topic
        // with a nonzero value asks that device for its door status again. A status_initial topic
        // stores the status and marks the device online in Realm. It also moves its deviceStatus
        // from loading to online, so the pending check leaves it online. dd is then refilled.
        String topic = messageReceived.getTopic();
        String message = messageReceived.getMessage();

        if (Utils.m2mCommandHandle(getActivity(), realm, topic, message, user.getId())) {

            loadDevices(true);
        } else {
            int status = Integer.parseInt(message);

            RealmResults<Device> realmResults = realm.where(Device.class).findAll().sort("positionIndex", Sort.ASCENDING);
            if (realmResults != null) {

                for (Device device : realmResults) {
                    if (topic.equalsIgnoreCase(device.getId() + "status")) {
                        if (status != 0)
                            Utils.publish(getActivity(), getString(R.string.device_command, device.getId()), AppConstant.COMMND_DOORS_STATUS);

                    }

                    if (topic.equalsIgnoreCase(device.getId() + "status_initial")) {
                        realm.beginTransaction();
                        device.setStatus(String.valueOf(status));

                        device.setIsTestdata("done");
                        device.setIs_device_online(true);
                        realm.commitTransaction();
                        // Only a loading entry becomes online here, so values written by other
                        // code are kept.
                        if (deviceStatus.get(device.getId()).equalsIgnoreCase("loading"))
                            deviceStatus.put(device.getId(), "online");
                    }
                }

                dd.clear();
                dd.addAll(realm.copyFromRealm(realmResults));
                deviceAdapter1.notifyDataSetChanged();
            }
        }
    }


    @Subscribe
    public void onConnected(Events.OnConnected onConnected) {
        loadDevices(true);
    }

    @Subscribe
    public void onFailure(Events.OnFailure onFailure) {

    }
    /*-----------------------------------------------------------Life Cycle Methods-----------------------------------------------------------*/

    static class ResumeRunnable implements Runnable {
        /**
         * Runnable that calls the given fragment's onResume when run.
         */
        DeviceSettingsFragment fragment;

        ResumeRunnable(DeviceSettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            fragment.onResume();
        }
    }

    /**
     * Closes the permission explanation dialog once Dexter reports the check result. Rationale
     * requests are ignored.
     */
    static class DismissDialogPermissionsListener implements MultiplePermissionsListener {
        DeviceSettingsFragment fragment;

        DismissDialogPermissionsListener(DeviceSettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPermissionsChecked(MultiplePermissionsReport multipePermisisonReport) {
            fragment.dialogNetWorkError.dismiss();
        }

        @Override
        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

        }
    }

    /**
     * Runs the battery optimization check when permissions are granted; denial does nothing.
     */
    static class BatteryOptimizationPermissionHandler extends PermissionHandler {
        DeviceSettingsFragment fragment;

        BatteryOptimizationPermissionHandler(DeviceSettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            fragment.checkBatteryOptimization();
        }

        @Override
        public void onDenied(Context context, ArrayList<String> deniedPermissions) {

        }
    }

    /**
     * Shows the background data dialog when permissions are granted; denial does nothing.
     */
    static class BackgroundDataPermissionHandler extends PermissionHandler {
        DeviceSettingsFragment fragment;

        BackgroundDataPermissionHandler(DeviceSettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onGranted() {
            fragment.showDialogToAccessOpenBackgroundData();
        }

        @Override
        public void onDenied(Context context, ArrayList<String> deniedPermissions) {

        }
    }

}
