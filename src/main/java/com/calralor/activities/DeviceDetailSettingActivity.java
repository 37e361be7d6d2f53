/*
 * Shows and edits the settings of one stored device (name, home address, garage count) and lets
 * the user restart or delete it. Stored data comes from the local Realm store, plus a JSON intent
 * extra that supplies the setup code. Live details arrive over MQTT: onResume subscribes to the
 * device's details topic and then publishes a details command, and getMessage fills the view when
 * the reply comes through the event bus registered in onStart and unregistered in onStop. Edits
 * run callApiRegistration, then registerUser, then web service request 5. Deletion runs
 * callApiDeleteDevice, which sends request 18, and onResponse routes both results to handlers that
 * rewrite Realm and publish follow-up MQTT messages. Address, latitude and longitude pass between
 * methods through the SessionManagement keys home_address, home_lati and home_longi.
 */
package com.calralor.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.activities.new_process.NewDeviceAddressConfigurationActivity;
import com.calralor.activities.new_process.NewEditDeviceWiFiConfigurationActivity;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.model.Attributes;
import com.calralor.model.BeaconConfig;
import com.calralor.model.Device;
import com.calralor.model.Garage;
import com.calralor.model.User;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.utility.Validation;
import com.calralor.ws.WebserviceWrapper;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.SingletonMQTTObject;
import com.squareup.otto.Subscribe;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.TimeZone;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the update, restart, Wi-Fi, address, map and back views, and
 * as the callback that WebserviceWrapper calls with results.
 */
public class DeviceDetailSettingActivity extends AppCompatActivity implements View.OnClickListener, WebserviceWrapper.WebserviceResponse {

    /**
     * Log tag used by both android.util.Log and Utils.appendLog calls.
     */
    static final String TAG = DeviceDetailSettingActivity.class.getName();
    /**
     * Set from the "device_id" extra in onCreate. It builds every MQTT topic and every Realm
     * lookup, and it is the id sent in update and delete requests.
     */
    String deviceId = "";

    /**
     * Parsed from the "device_api_response" extra. Only its setup code is read, in bindDataToView.
     */
    private Device deviceAPIResponse = null;
    /**
     * When true, onCreate and initViews hide the edit area, Wi-Fi and restart controls. onResume
     * skips the details request, deletion skips the restart command and uses the revoke key, and a
     * successful update only shows the server message.
     */
    boolean isShareDevice = false;
    /**
     * Topic assigned after a successful update as deviceId + "night_mode". For example, id "AB12"
     * gives "AB12night_mode".
     */
    public String NIGHT_MODE = "";
    private TextView txt_title;
    private ImageView img_back, idIvDoneProcess;
    private EditText idEtDeviceName;
    private TextView idEtHomeAddress, idTvSetupCodeValue, idlbl_showlocation_onmap;
    private Button idBtnRestartDevice,idBtnUpdate;
    AlertDialog blufiDialog;
    View blufiDialogView;
    private Spinner idSpGarageCount;
    private LinearLayout idLLDeviceDetailsWrapper, idLLHomeKitDetails;
    private ProgressBar idPbLoading;
    private Realm realm;
    User user;

    /**
     * Request code for the address picker, matched in onActivityResult.
     */
    public static final int REQUEST_DEVICE_LOCATION = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail_setting);
        // Opened here and closed in onDestroy. Every query and transaction in the class uses this
        // one instance on the main thread.
        realm = Realm.getDefaultInstance();
        // The first stored User. Its id goes into the delete M2M payload and into
        // Utils.m2mCommandHandle.
        user = realm.where(User.class).findFirst();

        // finish() does not return from onCreate, so the setup below still runs. onResume checks
        // user again.
        if (user == null) {
            Toast.makeText(getActivity(), getString(R.string.something_wrong_logout), Toast.LENGTH_SHORT).show();
            finish();
        }
        deviceAPIResponse = new Gson().fromJson(getIntent().getStringExtra("device_api_response"), Device.class);
        deviceId = getIntent().getStringExtra("device_id");
        isShareDevice = getIntent().getBooleanExtra("is_shared_device", false);
        idEtDeviceName = findViewById(R.id.idEtDeviceName);
        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(this);
        idIvDoneProcess = findViewById(R.id.idIvDoneProcess);
        idIvDoneProcess.setImageResource(R.drawable.ic_delete_);
        idIvDoneProcess.setVisibility(View.VISIBLE);
        // Deleting needs a connected MQTT client because it publishes before calling the API.
        // Without one, only a network popup is shown.
        idIvDoneProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (client != null && client.isConnected()) {
                    try {
                        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
                        dialog.setContentView(R.layout.double_button_dialog);
                        TextView idTvMessage = dialog.findViewById(R.id.idTvMessage);
                        if (!isShareDevice) {
                            idTvMessage.setText(getString(R.string.DELETE_CONFIRMATION));
                        } else {
                            idTvMessage.setText(getString(R.string.SHARE_DEVICE_DELETE_CONFIRMATION));
                        }
                        TextView idBtnYes = dialog.findViewById(R.id.idBtnYes);
                        idBtnYes.setText(getString(R.string.Delete));
                        idBtnYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Raised so that getMessage ignores a restart status message that
                                // the delete's own restart command may produce while the delay
                                // below is pending.
                                isDeviceDelete = true;
                                dialog.dismiss();
                                try {
                                    Utility.setProgressDialog(getActivity(), getString(R.string.please_wait));
                                    // Only an owned device is told to restart. A shared device
                                    // goes straight to the delayed M2M message and API call.
                                    if (!isShareDevice) {
                                        // Send a command to device to restart.
                                        Utils.publish(getActivity(), client, getString(R.string.device_command, deviceId), AppConstant.COMMND_DEVICE_RESTART);
                                    }
                                    // After 5000 ms the flag is cleared and the progress dialog
                                    // closed. The M2M message is published on deviceId + "m2m",
                                    // and the delete API is called. For shared device "AB12", the
                                    // topic is "AB12m2m" and the payload maps the revoke key to
                                    // "AB12" plus the guest user id key to user.getId().
                                    new Handler().postDelayed(() -> {
                                        try {
                                            isDeviceDelete = false;
                                            Utility.dismissProgressDialog();
                                            JSONObject jsonData = new JSONObject();
                                            if (isShareDevice) {
                                                jsonData.put(AppConstant.M2M_REVOKE_DEVICE, deviceId);
                                            } else {
                                                jsonData.put(AppConstant.M2M_DELETED_DEVICE, deviceId);
                                            }
                                            jsonData.put(AppConstant.M2M_GUEST_USER_ID, user.getId());

                                            Utils.publish(getActivity(), client, deviceId + "m2m", jsonData.toString());
                                            callApiDeleteDevice(deviceId);
                                        } catch (Exception e) {
                                            // A failure here also clears the flag, so later
                                            // restart statuses show their popup again.
                                            isDeviceDelete = false;
                                            Utility.dismissProgressDialog();
                                            Utils.appendLog(getActivity(), TAG, "(Device delete catch) " + e.toString(), AppConstant.COLOR_BLUE);
                                        }
                                    }, 5000);

                                } catch (Exception e) {
                                    // Reached when the progress dialog or the restart publish
                                    // throws before the delay is scheduled.
                                    isDeviceDelete = false;
                                    Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.please_try_again));
                                }
                            }
                        });

                        TextView idBtnNo = dialog.findViewById(R.id.idBtnNo);
                        idBtnNo.setText(getString(R.string.Cancel));
                        idBtnNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancelling resets the flag in case an earlier confirm left it
                                // raised.
                                isDeviceDelete = false;
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                }
            }
        });

        txt_title = findViewById(R.id.txt_title);
        idTvSetupCodeValue = findViewById(R.id.idTvSetupCodeValue);
        idlbl_showlocation_onmap = findViewById(R.id.idlbl_showlocation_onmap);
        // The update button has the id idBtnLogin, which is why onClick handles R.id.idBtnLogin as
        // "save edits".
        idBtnUpdate = findViewById(R.id.idBtnLogin);
        idBtnEditWifiSetting = findViewById(R.id.idBtnEditWifiSetting);

        idSpGarageCount = findViewById(R.id.idSpGarageCount);
        idBtnRestartDevice = findViewById(R.id.idBtnRestartDevice);
        // The title falls back to an empty name when the device is not in Realm. getDeviceById
        // runs its query twice here.
        txt_title.setText(getString(R.string.device_settings, getDeviceById(deviceId) != null ? getDeviceById(deviceId).getDevice_name() : ""));
        txt_title.setTextSize(14);

        // initViews has to run first because bindDataToView writes to idEtHomeAddress, which
        // initViews looks up.
        initViews();
        bindDataToView(getDeviceById(deviceId));

        idBtnUpdate.setText(getString(R.string.update));

        // Owned devices show the Wi-Fi button and keep the layout's visibility for update and
        // restart. Shared devices show update and hide Wi-Fi and restart.
        if (!isShareDevice) {
            idBtnEditWifiSetting.setVisibility(View.VISIBLE);
        } else {
            idBtnUpdate.setVisibility(View.VISIBLE);
            idBtnEditWifiSetting.setVisibility(View.GONE);
            idBtnRestartDevice.setVisibility(View.GONE);
        }

        idBtnUpdate.setOnClickListener(this);
        idBtnRestartDevice.setOnClickListener(this);
        idBtnEditWifiSetting.setOnClickListener(this);
        idlbl_showlocation_onmap.setOnClickListener(this);

        blufiDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_animation_blufi, null);
        blufiDialog = new AlertDialog.Builder(this)
                .setView(blufiDialogView)
                .create();
    }

    public Button idBtnEditWifiSetting;

    /**
     * Returns the managed Realm object, or null when no row has that id. The object is only usable
     * while realm is open.
     */
    private Device getDeviceById(String deviceId) {
        return realm.where(Device.class).equalTo("id", deviceId).findFirst();
    }

    /**
     * Checks connectivity, validates, and then builds the update request. The address and
     * coordinates come from the session values seeded by bindDataToView or replaced by
     * onActivityResult. Garage count is spinner position + 1, so position 0 sends 1. The time zone
     * is the phone's default zone ID.
     */
    private void callApiRegistration() {

        if (!Utility.isConnected(getActivity())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please check your internet connection.");
            return;
        }
        if (isValidate()) {
            Attributes attributes = new Attributes();
            String home_address = SessionManagement.getStringValue(getActivity(), "home_address", null);
            String home_lati = SessionManagement.getStringValue(getActivity(), "home_lati", null);
            String home_longi = SessionManagement.getStringValue(getActivity(), "home_longi", null);
            attributes.setAddress(home_address);
            attributes.setLatitude(home_lati);
            attributes.setLongitude(home_longi);
            attributes.setGarage_count(idSpGarageCount.getSelectedItemPosition() + 1);
            attributes.setDevice_name(idEtDeviceName.getText().toString().trim());
            attributes.setDeviceId(deviceId);
            attributes.setDevice_time_zone(TimeZone.getDefault().getID());
            registerUser(attributes);
        }
    }

    public String deviceTimeZone;

    /**
     * Fills the edit form from the stored device and seeds the session address keys, so an update
     * without picking a new address resends the stored one.
     */
    private void bindDataToView(Device device) {

        // Returns when the stored device is absent. The setup code below is read from
        // deviceAPIResponse, and the other fields are read from device.
        if (device == null) {
            return;
        }
        // A non-empty setup code is shown with letter spacing 0.5. A missing or empty code shows
        // the firmware-update text with no spacing.
        if (deviceAPIResponse != null && deviceAPIResponse.getSetup_code() != null && !deviceAPIResponse.getSetup_code().equals("")) {
            idTvSetupCodeValue.setText(deviceAPIResponse.getSetup_code());
            idTvSetupCodeValue.setLetterSpacing((float) 0.5);
        } else {
            idTvSetupCodeValue.setText(getString(R.string.firmware_update_require));
            idTvSetupCodeValue.setLetterSpacing((float) 0.00);
        }


        idEtDeviceName.setText(device.getDevice_name());
        idEtHomeAddress.setText(device.getAddress());
        // Inverse of the + 1 in callApiRegistration. A garage count of 2 selects position 1.
        idSpGarageCount.setSelection(device.getGarage_count() - 1);
        SessionManagement.setStringValue(getActivity(), "home_address", device.getAddress());
        // Concatenating with "" turns the coordinate values into the text form that the session
        // store and the update request use.
        SessionManagement.setStringValue(getActivity(), "home_lati", device.getLatitude() + "");
        SessionManagement.setStringValue(getActivity(), "home_longi", device.getLongitude() + "");
    }

    /**
     * Looks up the address field, the details wrapper, the HomeKit section and the spinner used by
     * other methods. For shared devices it hides the edit area and detail container.
     */
    private void initViews() {
        idEtHomeAddress = findViewById(R.id.idEtHomeAddress);
        idLLDeviceDetailsWrapper = findViewById(R.id.idLLDeviceDetailsWrapper);
        idLLHomeKitDetails = findViewById(R.id.idLLHomeKitDetails);
        idPbLoading = findViewById(R.id.idPbLoading);

        LinearLayout idLLDeviceEditArea = findViewById(R.id.idLLDeviceEditArea);
        RelativeLayout idRlDeviceDetailContainer = findViewById(R.id.idRlDeviceDetailContainer);

        // The address field is a click target that opens the picker rather than a free-text input.
        idEtHomeAddress.setOnClickListener(this);

        if (isShareDevice) {
            idLLDeviceEditArea.setVisibility(View.GONE);
            idRlDeviceDetailContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a progress dialog and starts WebserviceCaller with code 5. The result returns through
     * onResponse, which dismisses the dialog. If starting the call throws, the dialog is dismissed
     * here instead.
     */
    private void registerUser(Attributes attributes) {
        if (Utility.isConnected(getApplicationContext())) {
            try {
                Utility.setProgressDialog(getActivity(), "Please wait...");
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getApplicationContext(), attributes, DeviceDetailSettingActivity.this, true);
                webserviceWrapper.new WebserviceCaller().execute(5);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                android.util.Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(DeviceDetailSettingActivity.this, "Make sure network connection is ON.");
        }
    }

    /**
     * Routes web service results by request code: 5 for the settings update and 18 for deletion.
     * Other codes are ignored, and exceptions from the handlers are only logged.
     */
    @Override
    public void onResponse(int requestCode, Object response, Exception exp) {
        try {
            switch (requestCode) {

                case 5:
                    onResponseRegistrationSuccess(response, exp);
                    break;

                case 18:
                    onResponseDeviceDelete(response, exp);
                    break;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "onResponse Exception : " + e.toString());
        }
    }


    /**
     * A status of 0 shows the server's message. Any other status counts as success: a shared
     * device only sees the message, and an owned device has Realm replaced and two MQTT messages
     * published.
     */
    private void onResponseRegistrationSuccess(Object result, Exception exp) {
        Utility.dismissProgressDialog();

        try {
            if (result != null) {
                ResponseHandler response = (ResponseHandler) result;
                if (response != null && response.getStatus() == 0) {

                    Utils.showSingleButtonPopupWindow(DeviceDetailSettingActivity.this, response.getResponseMessage());
                } else {

                    if (isShareDevice) { // Shared Device.

                        Utils.showSingleButtonPopupWindow(DeviceDetailSettingActivity.this, response.getResponseMessage());
                    } else {
                        // All Garage and Device rows are removed, not only this device's, and are
                        // then replaced with the server's device list. The delete has to come
                        // before the copy, or the new rows would be wiped. Each device keeps its
                        // saved positionIndex (the hub's order) across the replace.
                        for (Device device : response.getDevices()) {
                            Device saved = realm.where(Device.class).equalTo("id", device.getId()).findFirst();
                            if (saved != null) device.setPositionIndex(saved.getPositionIndex());
                        }
                        realm.beginTransaction();
                        realm.delete(Garage.class);
                        realm.delete(Device.class);
                        realm.copyToRealmOrUpdate(response.getDevices());
                        realm.commitTransaction();
                        // Publishes spinner position + 2 as text on the night_mode topic, so
                        // position 0 sends "2" and position 2 sends "4".
                        NIGHT_MODE = deviceId + "night_mode";
                        Utils.publish(getActivity(), client, NIGHT_MODE, String.valueOf((idSpGarageCount.getSelectedItemPosition() + 2)));

                        JsonObject json = new JsonObject();
                        JsonObject deviceObjJson = new JsonObject();
                        // The count is parsed from the spinner item's text, so an item "3" sends
                        // {"device_details":{<garage_count key>:3}}. A non-numeric item throws
                        // here, after the Realm commit, and the outer catch shows its popup.
                        deviceObjJson.addProperty(AppConstant.garage_count, Integer.parseInt(idSpGarageCount.getSelectedItem().toString()));
                        json.add("device_details", deviceObjJson);
                        String msg = new Gson().toJson(json);
                        Utils.publish(getActivity(), client, getString(R.string.device_setting, deviceId), msg);
                        Utils.hideSoftKeyboard(DeviceDetailSettingActivity.this);
                        Utils.showSingleButtonPopupWindow(DeviceDetailSettingActivity.this, getString(R.string.edit_device_successfully));
                    }
                }
            } else if (exp != null) {
                // Transport errors map to popups: unknown host gives the network message, socket
                // timeout gives the timeout message, and anything else gives the generic retry
                // message.
                if (exp instanceof UnknownHostException) {
                    // Show No Internet Dialog
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + exp.getMessage(), AppConstant.COLOR_BLUE);
                    Utils.showSingleButtonPopupWindow(DeviceDetailSettingActivity.this, "Make sure network connection is ON.");
                } else if (exp instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(DeviceDetailSettingActivity.this, "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(DeviceDetailSettingActivity.this, "Something went wrong, please try again.");
                }
            }
            // Reached when the call returned neither a result nor an error.
            if (exp == null && result == null) {
                Utils.showSingleButtonPopupWindow(DeviceDetailSettingActivity.this, "Make sure network connection is ON.");
            }


        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(DeviceDetailSettingActivity.this, " Authentication failed");
            e.printStackTrace();
        }

    }


    /**
     * Checks run in order, and the first failure shows a popup and returns false: non-empty
     * address, a device id of at least 4 characters, a name not used by another device, and then
     * the length range checked by Validation.chkRequired.
     */
    private boolean isValidate() {
        if (TextUtils.isEmpty(idEtHomeAddress.getText())) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please enter valid home address first.");
            return false;
        }

        if (deviceId.length() < 4) {
            Utils.showSingleButtonPopupWindow(getActivity(), "Please scan the QR code on the back of the Tailwind controller or enter the code manually");
            return false;
        }


        try {
            // The trimmed name is matched case-insensitively, and this device's own id is
            // excluded. "garage" clashes with another device named "Garage", but keeping the
            // current name passes.
            RealmResults<Device> dup = realm.where(Device.class).equalTo("device_name", idEtDeviceName.getText().toString().trim(), Case.INSENSITIVE).and().notEqualTo("id", deviceId).findAll();
            if (dup != null && dup.size() > 0) {
                Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.PLEASE_ENTER_VALID_DEVICE_NAME));
                return false;
            }
        } catch (Exception e) {
        }


        if (!Validation.chkRequired(getActivity(), idEtDeviceName, (ViewGroup) idEtDeviceName.getParent(), "Device Name", AppConstant.minDeviceNameLength, AppConstant.maxDeviceNameLength)) {
            return false;
        }
        return true;
    }

    /**
     * Empties only the name and address fields. The session address and coordinates are left as
     * they are.
     */
    public void clear() {
        idEtDeviceName.setText("");
        idEtHomeAddress.setText("");
    }


    /**
     * Fills the details panel from the device's JSON reply. getString throws when any of the keys
     * is missing, and the catch then shows a toast and hides the HomeKit section.
     */
    private void setDeviceDetailsInfo(JSONObject jsonObject) {
        try {
            TextView idTvIP = findViewById(R.id.idTvIP);
            TextView idTvRssi = findViewById(R.id.idTvRssi);
            TextView idTvMac = findViewById(R.id.idTvMac);
            TextView idTvUptime = findViewById(R.id.idTvUptime);
            TextView idTvModelFwVersion = findViewById(R.id.idTvModelFwVersion);
            TextView idTvHwRevisionNo = findViewById(R.id.idTvHwRevisionNo);
            idTvIP.setText(jsonObject.getString("ip"));
            idTvRssi.setText(jsonObject.getString("rssi"));
            idTvMac.setText(jsonObject.getString("mac"));
            idTvModelFwVersion.setText(jsonObject.getString("model") + "/" + jsonObject.getString("fw_version"));
            idTvUptime.setText(jsonObject.getString("up_time"));
            idTvHwRevisionNo.setText(jsonObject.getString("hw_revision"));
            if (jsonObject.getString("fw_version") == null) {
                idLLHomeKitDetails.setVisibility(View.GONE);
            } else if (jsonObject.getString("fw_version").equals("")) {
                idLLHomeKitDetails.setVisibility(View.GONE);
            } else if (Double.valueOf(Double.parseDouble(jsonObject.getString("fw_version"))) >= (9.9)) {
                idLLHomeKitDetails.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Device Details JSON Catch=>" + e.toString(), Toast.LENGTH_SHORT).show();
            idLLHomeKitDetails.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the delete request with the device id, flagged as shared when isShareDevice is set,
     * and sends it as code 18. The result is handled in onResponseDeviceDelete.
     */
    final void callApiDeleteDevice(String device_id) {
        if (user == null) {
            Toast.makeText(getActivity(), getString(R.string.user_null), Toast.LENGTH_SHORT).show();
            finish();
        }
        Attributes attributes = new Attributes();
        if (isShareDevice) {
            attributes.setDeviceShared(true);
        }
        attributes.setDeviceId(device_id);

        if (Utility.isConnected(getActivity())) {
            try {
                Utility.setProgressDialog(getActivity(), getString(R.string.DELETING_DEVICE_PW));
                WebserviceWrapper webserviceWrapper = new WebserviceWrapper(getActivity(), attributes, this, true);
                webserviceWrapper.new WebserviceCaller().execute(18);
            } catch (Exception e) {
                Utility.dismissProgressDialog();
                android.util.Log.e(TAG, e.getLocalizedMessage());
            }
        } else {
            Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
        }
    }


    /**
     * Status 0 shows the server message. Status 1 removes local data and then closes the screen
     * from the popup. Any other status shows nothing.
     */
    private void onResponseDeviceDelete(Object result, Exception exp) {
        Utility.dismissProgressDialog();

        try {
            if (result != null) {
                ResponseHandler response = (ResponseHandler) result;
                if (response != null && response.getStatus() == 0) {
                    Utils.showSingleButtonPopupWindow(getActivity(), response.getResponseMessage());
                } else {

                    if (response != null && response.getStatus() == 1) {

                        // All three lookups happen before the transaction. Only the first Garage
                        // and BeaconConfig with this device_id are deleted.
                        Device device = realm.where(Device.class).equalTo("id", deviceId).findFirst();
                        Garage garage = realm.where(Garage.class).equalTo("device_id", deviceId).findFirst();
                        BeaconConfig beacon = realm.where(BeaconConfig.class).equalTo("device_id", deviceId).findFirst();
                        realm.beginTransaction();
                        if (device != null)
                            device.deleteFromRealm();
                        if (beacon != null)
                            beacon.deleteFromRealm();
                        if (garage != null)
                            garage.deleteFromRealm();
                        realm.commitTransaction();

                        // The popup's OK closes this activity, so the user leaves a screen whose
                        // device no longer exists locally.
                        Utils.showSingleButtonPopupWindowWithClick(getActivity(), response.getResponseMessage(), new OnDoubleButtonDialogClickListener() {
                            @Override
                            public void onOkClick(Dialog dialog) {
                                if (dialog != null && dialog.isShowing())
                                    dialog.dismiss();

                                finish();
                            }

                            @Override
                            public void onCancelClick(Dialog dialog) {

                            }
                        });
                    }

                }
            } else if (exp != null) {
                if (exp instanceof UnknownHostException) {
                    // Show No Internet Dialog
                    Utils.appendLog(getActivity(), TAG, TAG + " Server unreachable: " + exp.getMessage(), AppConstant.COLOR_BLUE);

                    Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
                } else if (exp instanceof SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Connection time out, please try again.");
                } else {
                    Utils.showSingleButtonPopupWindow(getActivity(), "Something went wrong, please try again.");
                }
            }
            if (exp == null && result == null) {
                Utils.showSingleButtonPopupWindow(getActivity(), "Make sure network connection is ON.");
            }
        } catch (Exception e) {
            Utils.showSingleButtonPopupWindow(getActivity(), " Authentication failed");
            e.printStackTrace();
        }
    }

    /**
     * True from delete confirmation until the delayed delete task runs. While it is true,
     * getMessage skips the restart popup. The restart button sets it false.
     */
    public boolean isDeviceDelete = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker returns the address and coordinates as extras. They go to the session, where
        // callApiRegistration and the map button read them. The field is only updated for a
        // non-empty address.
        if (requestCode == REQUEST_DEVICE_LOCATION && resultCode == RESULT_OK) {
            String address = data.getStringExtra("home_address");
            String latitude = data.getStringExtra("home_lati");
            String longitude = data.getStringExtra("home_longi");

            SessionManagement.setStringValue(getActivity(), "home_lati", latitude);
            SessionManagement.setStringValue(getActivity(), "home_longi", longitude);
            SessionManagement.setStringValue(getActivity(), "home_address", address);

            if (address.length() > 0) {
                idEtHomeAddress.setText(address);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.img_back:
                Utils.hideSoftKeyboard(getActivity());
                onBackPressed();
                break;

            case R.id.idBtnLogin:
                Utility.hideSoftKeyboard(getActivity());
                callApiRegistration();
                break;

            // Opened for a result so that onActivityResult receives the chosen address under
            // REQUEST_DEVICE_LOCATION.
            case R.id.idEtHomeAddress:
                Intent newAddress = new Intent(getActivity(), NewDeviceAddressConfigurationActivity.class);
                startActivityForResult(newAddress, REQUEST_DEVICE_LOCATION);
                break;

            // After confirmation, the progress dialog stays up until getMessage sees the restart
            // status from the device. That handler dismisses it and closes the screen.
            case R.id.idBtnRestartDevice:
                Utils.showDoubleButtonPopupWindowWithClickEvent(getActivity(), getString(R.string.confirm_restart_device), new OnDoubleButtonDialogClickListener() {
                    @Override
                    public void onOkClick(Dialog dialog) {
                        isDeviceDelete = false;
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        Utility.setProgressDialog(getActivity(), getString(R.string.device_restarting));
                        Utils.publish(getActivity(), client, getString(R.string.device_command, deviceId), AppConstant.COMMND_DEVICE_RESTART);
                    }

                    @Override
                    public void onCancelClick(Dialog dialog) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                    }
                });
                break;

            case R.id.idBtnEditWifiSetting:
                // Opened without extras.
                startActivity(new Intent(getActivity(), NewEditDeviceWiFiConfigurationActivity.class));
                break;

            // Needs both session coordinates. If either is absent, a toast is shown and nothing
            // opens.
            case R.id.idlbl_showlocation_onmap:
                String home_lati = SessionManagement.getStringValue(getActivity(), "home_lati", null);
                String home_longi = SessionManagement.getStringValue(getActivity(), "home_longi", null);
                if (home_lati == null || home_longi == null) {
                    Toast.makeText(this, "Please choose address first", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent deviceAddressOnMapsActivity = new Intent(this, DeviceAddressOnMapsActivity.class);
                deviceAddressOnMapsActivity.putExtra("device_id", deviceId);
                deviceAddressOnMapsActivity.putExtra("home_lati", home_lati);
                deviceAddressOnMapsActivity.putExtra("home_longi", home_longi);
                startActivity(deviceAddressOnMapsActivity);
                break;
        }
    }

    /**
     * Takes the shared MQTT client each time the screen resumes. For owned devices it hides the
     * details and shows the spinner until the details reply arrives. If the client is not
     * connected, nothing is requested and the spinner stays.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (user == null) {
            Toast.makeText(getActivity(), getString(R.string.something_wrong_logout), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            client = SingletonMQTTObject.getInstance(getActivity()).client;
            if (!isShareDevice) {
                idLLDeviceDetailsWrapper.setVisibility(View.GONE);
                idPbLoading.setVisibility(View.VISIBLE);
                try {
                    if (client != null && client.isConnected()) {
                        Utils.appendLog(getActivity(), TAG, "(DeviceDetailSettingActivity) Subscribed " + getString(R.string.device_details, deviceId), AppConstant.COLOR_BLUE);
                        client.subscribe(getString(R.string.device_details, deviceId), 0);
                        // The details command is published 1000 ms after subscribing, which leaves
                        // time for the subscription to take effect before the device answers.
                        new Handler().postDelayed(() -> Utils.publish(getActivity(),
                                client, getString(R.string.device_command, deviceId),
                                AppConstant.COMMND_DEVICE_DETAILS), 1000);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.appendLog(getActivity(), TAG, "(DeviceSettingFragment) Catch " + e.toString(), AppConstant.COLOR_BLUE);
                }
            }
        }
    }

    /**
     * getMessage only receives events between this call and onStop, so messages that arrive while
     * the screen is stopped do not reach it.
     */
    @Override
    public void onStart() {
        super.onStart();
        GlobalBus.getBus().register(this); // register all subscribe methods
    }

    @Override
    public void onStop() {
        super.onStop();
        GlobalBus.getBus().unregister(this); // unregister all subscribe methods
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Subscribe
    public void onConnected(Events.OnConnected msg) {


    }

    @Subscribe
    public void onFailure(Events.OnFailure msg) {

    }

    /**
     * Each message first goes to Utils.m2mCommandHandle. When that returns true, the activity
     * finishes and the message is not checked further. Otherwise, the restart and details topics
     * are matched case-insensitively against this device's id.
     */
    @Subscribe
    public void getMessage(final Events.MessageReceived event) {

        try {
            String topic = event.getTopic();
            String message = event.getMessage();
            if (Utils.m2mCommandHandle(getActivity(), realm, topic, message, user.getId())) {
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    getActivity().finish();
                }
                return;
            }
            // A restart status is ignored while a delete is pending. Otherwise it dismisses the
            // restart progress dialog and shows a popup whose OK closes the screen.
            if (topic.equalsIgnoreCase(getString(R.string.device_status, deviceId)) && message.equalsIgnoreCase(AppConstant.COMMND_DEVICE_RESTART)) {
                if (!isDeviceDelete) {
                    Utility.dismissProgressDialog();
                    Utils.showSingleButtonPopupWindowWithClick(getActivity(), getString(R.string.device_restart_info), new OnDoubleButtonDialogClickListener() {
                        @Override
                        public void onOkClick(Dialog dialog) {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                            finish();
                        }

                        @Override
                        public void onCancelClick(Dialog dialog) {

                        }
                    });
                }
            }
            // On a details reply, the panel is filled and the spinner swapped for the panel. The
            // topic is then unsubscribed, so only the first reply after each onResume is shown. If
            // parsing fails, the spinner stays visible and the subscription remains.
            if (topic.equalsIgnoreCase(getString(R.string.device_details, deviceId))) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    setDeviceDetailsInfo(jsonObject);
                    idLLDeviceDetailsWrapper.setVisibility(View.VISIBLE);
                    idPbLoading.setVisibility(View.GONE);
                    client.unsubscribe(getString(R.string.device_details, deviceId));
                } catch (Exception e) {
                    android.util.Log.e(TAG, "onMessageArrived: " + e.toString());
                }
            }


        } catch (Exception e) {
            android.util.Log.e(TAG, "onMessageArrived Exception: " + e.toString());
        }
    }

    /**
     * Returns this activity, so the inner listeners and lambdas can pass it where a Context or
     * activity is needed.
     */
    final AppCompatActivity getActivity() {
        return this;
    }


    /**
     * Null until the first onResume assigns the shared client. The delete handler, the restart
     * button and the update success path all publish through it.
     */
    MqttAndroidClient client;
}
