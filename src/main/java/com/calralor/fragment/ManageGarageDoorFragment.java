/*
 * A fragment that shows one device's garage doors in a grid and keeps their open or closed state
 * in step with MQTT messages. onCreateView reads the device id and name from the arguments, builds
 * the per-device topic names and registers a broadcast receiver. onResume then runs
 * reloadDoorStatus and initMQTTClient, which request door status (over mDNS when an address is
 * known, and over MQTT) and build the adapter. Bus events arrive in getMessage while the fragment
 * is started: the initial-status topic decodes a bitmask into three door flags, which
 * loadCarAndGarage writes into Realm Garage rows, and the status topic passes codes to the
 * adapter. One Realm instance, opened in onCreateView and closed in onDestroy, is shared by every
 * method.
 */
package com.calralor.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.R;
import com.calralor.activities.DoorSettingsActivity;
import com.calralor.adapter.GarageManagementAdapter;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.model.Garage;
import com.calralor.model.User;
import com.calralor.utility.SendCommandUsingmDNS;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.SingletonMQTTObject;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class ManageGarageDoorFragment extends Fragment implements WebserviceWrapper.WebserviceResponse {

    private static final String TAG = ManageGarageDoorFragment.class.getName();
    private ImageView idIvMenu, idIvHelp;
    private TextView titleTextView;
    private TextView idTvGarageName;
    private Button idBtnUpdate;
    public Button idBtnCloseAll;
    private GridView idGvGarageGrid;
    private ProgressBar idPbLoading;
    private TextView idTvNoContentFound;
    private GarageManagementAdapter garageAdapter;
    private User user;
    private Realm realm;
    private MqttAndroidClient client;
    private boolean isInitialStatusReceived = false;
    /**
     * Topic names; onCreateView replaces these values with the device id plus a suffix, so device
     * "abc" listens on "abcstatus" and "abcstatus_initial" and sends on "abccommand".
     */
    public String DOOR_STATUS = "_18_15_df_da_f_status";
    public String DOOR_STATUS_INIT = "_18_15_df_da_f_status_initial";
    public String DOOR_COMMAND = "_18_15_df_da_f_command";
    public String deviceId, deviceName;
    public Dialog doorStatusLoading;
    private Dialog dialogScheduleAccessInfo;
    /**
     * Open flags for the doors with command numbers 1, 2 and 4, set by handleGarageDoorOpenClose
     * before they are copied into Realm.
     */
    private boolean
            isAOpen = false,
            isBOpen = false,
            isCOpen = false;
    /**
     * Taken from the Device row in initMQTTClient; it gates the guest schedule check and the
     * status-10 handling in getMessage.
     */
    private boolean isThisShareDevice = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.garage_grid, container, false);

        // Arguments must be present, as newInstance sets them; without them getArguments() returns
        // null and this line throws.
        deviceId = getArguments().getString("device_id");
        deviceName = getArguments().getString("device_name");
        DOOR_COMMAND = deviceId + "command";
        DOOR_STATUS_INIT = deviceId + "status_initial";
        DOOR_STATUS = deviceId + "status";

        idBtnCloseAll = view.findViewById(R.id.idBtnCloseAll);
        idBtnUpdate = view.findViewById(R.id.idBtnUpdate);
        idGvGarageGrid = view.findViewById(R.id.idGvGarageGrid);
        idTvGarageName = view.findViewById(R.id.idTvGarageName);
        idPbLoading = view.findViewById(R.id.idPbLoading);
        idTvNoContentFound = view.findViewById(R.id.idTvNoContentFound);

        if(DOOR_COMMAND==null ||
                DOOR_STATUS_INIT==null ||
                DOOR_STATUS==null){
            idGvGarageGrid.setEmptyView(idTvNoContentFound);
            return view;
        }

        realm = Realm.getDefaultInstance();

        // setting up header actionbar
        titleTextView = view.findViewById(R.id.txt_title);
        titleTextView.setText(deviceName);
        idTvGarageName.setText(deviceName);
        idIvMenu = view.findViewById(R.id.idIvMenu);
        idIvMenu.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_back_white_));
        idIvMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity());
                getActivity().onBackPressed();
            }
        });

        idIvHelp = view.findViewById(R.id.idIvHelp);
        idIvHelp.setVisibility(View.VISIBLE);
        idIvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example"));
                startActivity(browserIntent);

            }
        });

        // The close-all button is hidden when the device has exactly one garage; if no Device row
        // matches, the layout's default visibility stays.
        Device device = realm.where(Device.class).equalTo("id", deviceId).findFirst();
        if(device != null){
            if (device.getGarage_count() == 1){
                idBtnCloseAll.setVisibility(View.GONE);
            }else{
                idBtnCloseAll.setVisibility(View.VISIBLE);
            }
        }
        // Registered for each created view and unregistered in onDestroy; any broadcast with this
        // action only hides the door progress dialog.
        getActivity().registerReceiver(myReceiver, new IntentFilter("INTENT_FILTER"));

        // Built once and reused by showSingleButtonPopupWindow, so schedule and door-disabled
        // messages share one dialog.
        dialogScheduleAccessInfo = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialogScheduleAccessInfo.setContentView(R.layout.single_button_dialog);
        return view;
    }

    /**
     * Returns early when detached, because every later step needs the activity as a context.
     */
    public void initMQTTClient() {

        if(getActivity()==null){
            return ;
        }

        try {
            if(MyApplication.mDNSList.containsKey(deviceId) && MyApplication.mDNSList.get(deviceId) != null) {
                new SendCommandUsingmDNS(getActivity(), deviceId, MyApplication.mDNSList.get(deviceId), "status", AppConstant.COMMND_DOORS_STATUS);
            }

            // The client comes from the shared singleton; when it is still null, the log is
            // written and the onConnected subscriber calls this method again on the next
            // connection event.
            client = SingletonMQTTObject.getInstance(getActivity()).client;

            if (client != null){
                Device device = realm.where(Device.class).equalTo("id", deviceId).findFirst();
                if(device!=null) {
                    isThisShareDevice = device.isIs_shared_device();
                    Log.e(TAG, deviceId + "command 9");

                    if (MyApplication.mDNSList.containsKey(deviceId) && MyApplication.mDNSList.get(deviceId) != null) {
                        new SendCommandUsingmDNS(getActivity(), deviceId, MyApplication.mDNSList.get(deviceId), "status", AppConstant.COMMND_DOORS_STATUS);
                    }


                    // Asking for status also starts the 8-second timer in initPublish that shows
                    // the empty view if no initial status arrives.
                    initPublish(getString(R.string.device_command, deviceId), AppConstant.COMMND_DOORS_STATUS);
                    idPbLoading.setVisibility(View.VISIBLE);
                    idTvNoContentFound.setVisibility(View.GONE);

                    // Holds this fragment for the click lambda, which opens settings for the grid
                    // item at position id.
                    ManageGarageDoorFragment fragment = ManageGarageDoorFragment.this;
                    // The adapter starts with an empty list; loadCarAndGarage fills it once an
                    // initial status has been decoded.
                    garageAdapter = new GarageManagementAdapter(device.isIs_shared_device(), fragment, getActivity(), DOOR_COMMAND, client, new ArrayList<Garage>(), realm, idGvGarageGrid.getHeight(), (visibility, id, car_id, garage) -> {
                        if (garage == null) return;
                        if (garage.getId() == R.id.idIvDoorSetting) {
                            if (fragment.garageAdapter.getCount() > 0) {

                                Intent intent = new Intent(fragment.getActivity(), DoorSettingsActivity.class);
                                intent.putExtra("garage_id", fragment.garageAdapter.getItem(id).getId());
                                intent.putExtra("door_no", fragment.garageAdapter.getItem(id).getCommand_num());
                                intent.putExtra("device_id", fragment.garageAdapter.getItem(id).getDevice_id());

                                fragment.startActivity(intent);
                            }
                        }
                    });
                    idGvGarageGrid.setAdapter(garageAdapter);
                }else{
                    idPbLoading.setVisibility(View.GONE);
                    idTvNoContentFound.setVisibility(View.VISIBLE);
                }
            } else {
                Utils.appendLog(getActivity(), TAG, "Door screen: MQTT client null", AppConstant.COLOR_RED);
                SingletonMQTTObject.getInstance(getActivity());
            }
        }catch (Exception e){
            Utils.appendLog(getActivity(), TAG, "Door screen: Invalid ClientHandle "+e.toString(), AppConstant.COLOR_RED);
        }
    }

    /**
     * Each call builds a new non-cancelable dialog and overwrites the field, so callers check
     * isShowing first to avoid stacking dialogs.
     */
    public void showProgressDialog(String msg) {
        doorStatusLoading = new Dialog(getActivity());
        doorStatusLoading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        doorStatusLoading.setCancelable(false);
        doorStatusLoading.setContentView(R.layout.door_status_changing_dialog);
        TextView idTvMessage = doorStatusLoading.findViewById(R.id.idTvMessage);
        idTvMessage.setText(msg);
        doorStatusLoading.show();
    }

    public void hideProgressDialog() {
        // Dismissing needs a live activity; this guard lets the method be called safely from
        // onResume, the receiver and bus events.
        if(getActivity()==null || getActivity().isDestroyed()){
            return ;
        }
        if(doorStatusLoading!=null){
            if(doorStatusLoading.isShowing()){
                doorStatusLoading.dismiss();

            }
        }
    }

    /**
     * The delayed check reads isInitialStatusReceived. That flag is only ever set to true, in
     * getMessage, so once one initial status has arrived the timeout no longer shows the empty
     * view.
     */
    public void initPublish(String topic, String message) {

        Utils.publish(getActivity(), client, topic, message);
        // show the empty view if no initial status arrives in time
        new Handler().postDelayed(() -> {
            if (!isInitialStatusReceived) {
                idPbLoading.setVisibility(View.GONE);
                idTvNoContentFound.setVisibility(View.VISIBLE);
            }
        }, 8000);
    }

    /**
     * Needs a stored User row; getMessage also relies on the user field for m2m handling. With no
     * user, the activity is finished instead of loading doors.
     */
    public void reloadDoorStatus() {

        if(getActivity()==null || getActivity().isDestroyed()){
            return ;
        }
        user = realm.where(User.class).findFirst();
        if (user != null) {
            List<String> all_devices = new ArrayList<>();

            RealmResults<Device> devices = realm.where(Device.class).findAll();
            for (Device dev : devices) {
                all_devices.add(dev.getId());
            }
            initMQTTClient();
        }else{
            if(getActivity()!=null && !getActivity().isDestroyed()){
                Toast.makeText(getActivity(), "Please re-login in app, Something wrong with user details", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The client is refreshed on each resume, so publishes use the singleton's current client
        // after the fragment comes back.
        client = SingletonMQTTObject.getInstance(getActivity()).client;
        // Closes a door progress dialog left open before the fragment was paused.
        hideProgressDialog();
        reloadDoorStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Copies the three flags into every enabled garage of this device. Only rows with a name,
     * device id, id and a non-zero command number are changed: number 1 takes A, 2 takes B and 4
     * takes C, and other numbers keep their stored state.
     */
    public void loadCarAndGarage(boolean isAOpen, boolean isBOpen, boolean isCOpen) {

        if(deviceId==null){
            return ;
        }

        RealmResults<Garage> results = realm.where(Garage.class)
                .equalTo("device_id", deviceId)
                .equalTo("is_enabled", true)
                .findAll();

        if (results != null && results.size() > 0) {

            idTvNoContentFound.setVisibility(View.GONE);
            idPbLoading.setVisibility(View.GONE);

            // Realm objects can only be changed inside a write transaction, so all rows are
            // updated together and committed before the adapter reads them.
            realm.beginTransaction();
            for (Garage s : results) {
                if(s.getGarageName()!=null &&
                        s.getDevice_id()!=null &&
                        s.getId()!=null &&
                        s.getCommand_num()!=0){
                    if (s.getCommand_num() == 1) {
                        s.setCommand(isAOpen);
                        s.setOpen(isAOpen);
                    }
                    if (s.getCommand_num() == 2) {
                        s.setCommand(isBOpen);
                        s.setOpen(isBOpen);
                    }
                    if (s.getCommand_num() == 4) {
                        s.setCommand(isCOpen);
                        s.setOpen(isCOpen);
                    }
                }

            }
            realm.commitTransaction();

            // The live results are handed to the adapter along with the grid's current height.
            garageAdapter.setDataSet(results, idGvGarageGrid.getHeight());

            idBtnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getActivity(), "clicked on update", Toast.LENGTH_SHORT).show();
                }
            });

            // The listener is set again on each status load. Closing needs schedule access on
            // shared devices, shows the closing dialog unless one is already showing, and disables
            // the button before the adapter sends the close commands.
            idBtnCloseAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!hasScheduleAccess()) return;
                    if (doorStatusLoading == null) {
                        showProgressDialog(getString(R.string.DOOR_IS_CLOSING_ALL));
                    }

                    if (doorStatusLoading != null) {
                        if (!doorStatusLoading.isShowing()) {
                            showProgressDialog(getString(R.string.DOOR_IS_CLOSING_ALL));
                        }
                    }
                    idBtnCloseAll.setEnabled(false);
                    garageAdapter.closeAllDoor();
                }
            });
        } else {
            idTvNoContentFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs task code 14 through WebserviceWrapper with this fragment as listener; onResponse
     * passes that code's result to onResponseModeChanged. With no network, only the popup is
     * shown.
     */
    private void callApiUpdateGarage(Attributes attributes) {
        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                WebserviceWrapper.WebserviceCaller webCaller = webserviceWrapper.new WebserviceCaller();
                webCaller.execute(14);

            } catch (Exception e) {
                Utility.dismissProgressDialog();
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }

    @Override
    public void onResponse(int taskcode, Object response, Exception error) {
        // Only task 14 is handled; a response for any other code is ignored.
        if (taskcode == 14) {
            try {
                onResponseModeChanged(response, error);
            } catch (Exception e) {
                Log.e(TAG, "onResponse Exception : " + e.toString());
            }
        }
    }

    /**
     * The global progress dialog is dismissed first, whatever the outcome. Status 0 and status 1
     * both show the server's message, and a null response shows a message chosen by the type of
     * error.
     */
    private void onResponseModeChanged(Object response, Exception error) {
        Utility.dismissProgressDialog();
        try {
            if (response != null) {
                ResponseHandler responseHandler = (ResponseHandler) response;
                if (responseHandler != null) {
                    if (responseHandler.getStatus() == 0) {
                        Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                    } else if (responseHandler.getStatus() == 1) {
                        Utils.showSingleButtonPopupWindow(getActivity(), responseHandler.getResponseMessage());
                    }
                }
            } else {
                // Unknown-host and timeout errors get a specific message, any other error a
                // general one.
                if (error != null) {
                    if (error instanceof UnknownHostException) {
                        Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + error.getMessage(), AppConstant.COLOR_BLUE);
                        Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                    } else if (error instanceof SocketTimeoutException) {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                    } else {
                        Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                    }
                }
                // if other error occurred
                if (error == null && response == null) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                }
            }
        } catch (Exception e) {
            // Any exception here, such as a response that is not a ResponseHandler, ends in this
            // popup.
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }

    /**
     * Decodes a 3-bit mask: bit 1 is door A, 2 is B and 4 is C. For example 5 = 1 + 4 opens A and
     * C, and 0 or any value outside 1–7 leaves all three closed.
     */
    public void handleGarageDoorOpenClose(int message) {

        isAOpen = false;
        isBOpen = false;
        isCOpen = false;

        switch (message) {
            case 1:
                isAOpen = true;
                break;
            case 2:
                isBOpen = true;
                break;
            case 3:
                isAOpen = true;
                isBOpen = true;
                break;
            case 4:
                isCOpen = true;
                break;
            case 5:
                isAOpen = true;
                isCOpen = true;
                break;
            case 6:
                isBOpen = true;
                isCOpen = true;
                break;
            case 7:
                isAOpen = true;
                isBOpen = true;
                isCOpen = true;
                break;
            default:
                break;
        }

        // The decoded state is applied only once initMQTTClient has built the adapter; before
        // that, the flags are only stored in the fields.
        if (garageAdapter != null) {
            loadCarAndGarage(isAOpen, isBOpen, isCOpen);
        }
    }

    /**
     * Stores id and name as fragment arguments, which Android keeps when it recreates the
     * fragment, so onCreateView can read them again.
     */
    public static ManageGarageDoorFragment newInstance(String deviceId, String deviceName) {
        ManageGarageDoorFragment ourInstance = new ManageGarageDoorFragment();
        Bundle bundle = new Bundle();
        bundle.putString("device_id", deviceId);
        bundle.putString("device_name", deviceName);
        ourInstance.setArguments(bundle);
        return ourInstance;
    }

    /** On a shared device, false with the schedule message when no guest schedule allows now. */
    public boolean hasScheduleAccess() {
        if (isThisShareDevice && !Utils.checkAccessibilityOfGuestUser(getActivity(), realm, deviceId)) {
            showSingleButtonPopupWindow(getString(R.string.msg_no_schedule_access));
            return false;
        }
        return true;
    }

    /**
     * Sets the text and dismiss handler on each call and shows the dialog only if it is hidden, so
     * a new message replaces the text of an open dialog. Errors are only logged.
     */
    public void showSingleButtonPopupWindow(String message) {
        try {
            TextView idTvMessage = dialogScheduleAccessInfo.findViewById(R.id.idTvMessage);
            TextView idBtnDismiss = dialogScheduleAccessInfo.findViewById(R.id.idBtnDismiss);

            idTvMessage.setText(message);

            idBtnDismiss.setOnClickListener(view -> {
                if(dialogScheduleAccessInfo!=null){
                    dialogScheduleAccessInfo.dismiss();
                }
            });

            if(dialogScheduleAccessInfo!=null){
                if(!dialogScheduleAccessInfo.isShowing()){
                    dialogScheduleAccessInfo.show();
                }
            }

        } catch (Exception e) {
            Log.e("@@@@@@ ", "showSingleButtonPopupWindow: ===========" + e.toString() );
        }
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgressDialog();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in onCreateView; no Realm query in this fragment may
        // run after this.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
        // The exception is swallowed, so a receiver that is missing or an activity that is gone
        // does not crash teardown.
        try {
            if(myReceiver!=null){
                getActivity().unregisterReceiver(myReceiver);
            }


        }catch (Exception e){

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus delivers getMessage, onConnected and onFailure only between onStart and onStop.
        GlobalBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this);
    }

    @Subscribe
    public void getMessage(Events.MessageReceived event) {
        String topic = event.getTopic();
        String message = event.getMessage();

        // user is loaded in reloadDoorStatus; until then m2m command handling is skipped. When the
        // message is handled as an m2m command, the activity is closed and no door handling
        // follows.
        if(user!=null && Utils.m2mCommandHandle(getActivity(), realm, topic, message, user.getId())){
            if(getActivity()!=null && !getActivity().isDestroyed()){
                getActivity().finish();
            }
            return ;
        }

        // Topics match without regard to case. The status and initial-status checks are separate
        // ifs, but the suffixes differ, so a message matches at most one.
        if (topic.equalsIgnoreCase(DOOR_STATUS)) {

            // Status codes are dropped until the adapter has garages, since each branch below
            // changes adapter items.
            if(garageAdapter==null || garageAdapter.getCount()==0){
                return ;
            }

            int status = Integer.parseInt(message);

            // On a shared device, status 10 resets the adapter's offline handler and asks for door
            // status again. An open door dialog is replaced by a permission-denied popup. The code
            // then also passes through the general checks below: 10 goes to changeGateStatus, the
            // grid refreshes and the empty view is hidden.
            if(isThisShareDevice && status == 10){

                try{
                    garageAdapter.resetOfflineMessageHandler();
                    if (MyApplication.mDNSList.containsKey(deviceId) && MyApplication.mDNSList.get(deviceId) != null) {
                        new SendCommandUsingmDNS(getActivity(), deviceId, MyApplication.mDNSList.get(deviceId), "status", AppConstant.COMMND_DOORS_STATUS);
                    }
                    Utils.publish(getActivity(), client, getString(R.string.device_command, deviceId), AppConstant.COMMND_DOORS_STATUS);

                }catch (Exception e){
                    Log.e(TAG, "getMessage: command 10 catch=>"+e.toString() );
                }

                if(doorStatusLoading!=null){
                    if(doorStatusLoading.isShowing()){
                        doorStatusLoading.dismiss();

                        // Showing permission denied msg
                        Utils.showSingleButtonPopupWindowWithClick(getActivity(), getString(R.string.permission_denied), new OnDoubleButtonDialogClickListener() {
                            @Override
                            public void onOkClick(Dialog dialog) {
                                if(dialog!=null){
                                    if(dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            }

                            @Override
                            public void onCancelClick(Dialog dialog) {

                            }
                        });
                    }
                }
                idTvNoContentFound.setVisibility(View.GONE);
            }

            // door statuses < -4 update the garage image ui
            if(status<-4){
                garageAdapter.changeGarageState(status);
            }else{
                if(status!=5 && status!=6 && status!=8){
                    garageAdapter.changeGateStatus(status);
                    if(status!=0){
                        garageAdapter.notifyDataSetChanged();
                    }
                }else{
                    // Codes 5, 6 and 8 only act while a door dialog is showing: it is closed and
                    // the door-disabled message is shown.
                    if(doorStatusLoading!=null){
                        if(doorStatusLoading.isShowing()){
                            doorStatusLoading.dismiss();

                            showSingleButtonPopupWindow(getString(R.string.msg_door_disabled));
                            garageAdapter.resetOfflineMessageHandler();
                        }
                    }
                }
            }

            // Any non-zero code ends a pending door operation; status 0 leaves the progress dialog
            // open.
            if(status!=0){
                if(doorStatusLoading!=null){
                    if(doorStatusLoading.isShowing()){
                        doorStatusLoading.dismiss();
                    }
                }
                idTvNoContentFound.setVisibility(View.GONE);
            }
        }

        if (topic.equalsIgnoreCase(DOOR_STATUS_INIT)) {
            try {
                int id = Integer.parseInt(message);
                // The flag is set before decoding, so a valid integer also stops the initPublish
                // timeout from showing the empty view.
                isInitialStatusReceived = true;
                handleGarageDoorOpenClose(id);
            } catch (Exception e) {
                Utils.appendLog(getActivity(), TAG,"DOOR_STATUS_INIT Payload data should be integer, received different " + e.getMessage(), AppConstant.COLOR_RED);
            }
        }
    }

    @Subscribe
    public void onConnected(Events.OnConnected event) {
        // Runs the status request and adapter setup again after the MQTT singleton reports a
        // connection.
        initMQTTClient();
    }


    @Subscribe
    public void onFailure(Events.OnFailure event){
        // On a connection failure the spinner and dialog are cleared, and the empty view is shown
        // with the check-connection text.
        try {
            hideProgressDialog();
            idPbLoading.setVisibility(View.GONE);
            idTvNoContentFound.setVisibility(View.VISIBLE);
            idTvNoContentFound.setText(getString(R.string.please_check_connection));
        }catch (Exception e){
            Log.e(TAG, e.toString());
        }
    }
}
