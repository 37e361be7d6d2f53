/*
 * Shows diagnostics for one beacon sensor chosen by the UUID, major and minor passed in, and can
 * push a new transmission setting to it. Binding to MokoService registers the broadcast receiver
 * and starts a ten-second scan. Each scanned device is kept in beaconMap by MAC, and updateDevices
 * picks the first entry whose UUID, major and minor match, then fills the battery, signal and
 * range views. After NewSensorSettingUpdateActivity returns OK, the activity connects to that
 * sensor and reads it with a password. When the changePassword reply is "00", it sends the chosen
 * transmission and a broadcasting interval of 2. A finish broadcast, a changePassword timeout or a
 * second disconnect closes the screen.
 */
package com.calralor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calralor.AppConstant;
import com.calralor.R;
import com.calralor.activities.new_process.NewSensorSettingUpdateActivity;
import com.calralor.model.mokobeacon_model.BeaconDeviceInfo;
import com.calralor.model.mokobeacon_model.BeaconInfo;
import com.calralor.model.mokobeacon_model.BeaconParam;
import com.calralor.service.MokoService;
import com.calralor.utility.BeaconInfoParseableImpl;
import com.calralor.utility.ToastUtils;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.moko.support.MokoSupport;
import com.moko.support.callback.MokoScanDeviceCallback;
import com.moko.support.entity.DeviceInfo;
import com.moko.support.entity.OrderType;
import com.moko.support.utils.MokoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Acts as its own click, radio-group and scan callback, so scan results arrive in onStartScan,
 * onScanDevice and onStopScan below.
 */
public class SensorDiagnosticActivity extends AppCompatActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, MokoScanDeviceCallback {

    TextView titleText, sensorNameText, batteryPercentText, connectionStatusText;
    Button updateSensorButton;
    LinearLayout notFoundLayout, wrapperLayout;
    ImageView batteryStatusIcon, backIcon, refreshIcon;
    RadioGroup sensorRangeGroup;
    private BeaconInfoParseableImpl beaconInfoParseable;
    /**
     * Keyed by MAC, so a device seen many times in one scan keeps only its latest parsed advert;
     * cleared at the start of every scan.
     */
    private HashMap<String, BeaconInfo> beaconMap;
    private MokoService mMokoService;
    /**
     * Holds at most one element, the matched sensor, and both connect paths read index 0.
     */
    private ArrayList<BeaconInfo> mBeaconInfos;
    private Dialog sensorUpdateStatusDialog;
    /**
     * Non-null exactly while a scan runs: set in startScan and reset in onStopScan, and every null
     * check on it decides whether a new scan may start.
     */
    private Animation animation = null;
    private BeaconParam mBeaconParam;
    /**
     * Expected as "uuid*major*minor"; parsed once in onCreate into the uuid, major and minor
     * fields used for matching.
     */
    private String sensorData = "";
    /**
     * mThreeAxis and mPassword are set just before each connect, because the connect-success
     * handler copies them into mBeaconParam.
     */
    private String uuid = "", mThreeAxis, mPassword;
    private int major = 0, minor = 0;
    /**
     * Value passed to setTransmission; stays 0 until a radio button is checked by the user or
     * preset from the scanned txPower.
     */
    private int transmission_ = 0;
    private ProgressDialog mLoadingDialog;
    private boolean mReceiverRegistered = false;
    /**
     * Counts disconnect retries; the first eligible disconnect retries once, and any later one
     * closes the screen.
     */
    public int disconnectedCounter = 0;
    private static final String TAG = SensorDiagnosticActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_diagnostic_setting);

        // For example, "abc*10*20" splits on the literal "*" into uuid "abc", major 10 and minor
        // 20.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            sensorData = b.getString("UUID");
            // An empty value skips parsing and keeps the field defaults.
            if (!sensorData.equalsIgnoreCase("")) {
                String strs[] = sensorData.split(Pattern.quote("*"));
                uuid = strs[0];
                major = Integer.parseInt(strs[1]);
                minor = Integer.parseInt(strs[2]);
            }
        } else {
            // finish() does not return, so the rest of onCreate still runs and binds the service
            // before the activity closes.
            finish();
        }

        sensorUpdateStatusDialog = new Dialog(SensorDiagnosticActivity.this, R.style.CustomDialogTheme);
        initializeIds();
        mBeaconInfos = new ArrayList<>();
        beaconMap = new HashMap<>();
        // Binding is asynchronous, so mMokoService stays null here; scanning starts in
        // onServiceConnected instead.
        bindService(new Intent(this, MokoService.class), mServiceConnection, BIND_AUTO_CREATE);
        titleText.setText(getString(R.string.sensor_diagnostics));

        //Event Assignation
        updateSensorButton.setOnClickListener(this);
        refreshIcon.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        sensorRangeGroup.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 1001 is the Bluetooth-enable request from startScan or refresh; after it is
                // granted, a scan starts unless one is already running.
                case 1001:
                    if (animation == null) {
                        startScan();
                    }
                    break;
                case AppConstant.START_SENSOR_DIAGNOSE:
                    // Both values must be set before connDevice, since the connect-success
                    // broadcast copies them into the new BeaconParam. Index 0 depends on
                    // updateDevices having found the sensor.
                    mPassword = "T2018111";
                    mThreeAxis = mBeaconInfos.get(0).threeAxis;
                    mMokoService.connDevice(mBeaconInfos.get(0).mac);
                    showLoadingProgressDialog();
                    break;
            }
        } else if (requestCode == 1001)
            getActivity().finish();
        else if (requestCode == 101) {
            if (animation == null)
                startScan();
        }
    }

    private void initializeIds() {
        titleText = findViewById(R.id.txt_title);
        batteryStatusIcon = findViewById(R.id.idIvBatteryStatus);
        backIcon = findViewById(R.id.img_back);
        sensorNameText = findViewById(R.id.idTvSensorName);
        batteryPercentText = findViewById(R.id.idTvBatteryPercent);
        updateSensorButton = findViewById(R.id.idBtnUpdateSensor);
        wrapperLayout = findViewById(R.id.idLVWrapper);
        notFoundLayout = findViewById(R.id.idLLNotFoundSensorView);
        connectionStatusText = findViewById(R.id.idTvConnectionStatus);
        refreshIcon = findViewById(R.id.iv_refresh);
        sensorRangeGroup = findViewById(R.id.idRgSensorRange);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens if the service never connected.
        if (mReceiverRegistered)
            unregisterReceiver(mReceiver);
        unbindService(mServiceConnection);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the range choice to the value sent by setTransmission: large 4, medium 5, shorter
        // 6.
        switch (checkedId) {
            case R.id.idRbSensorRangeLarge:
                transmission_ = 4;
                break;
            case R.id.idRbSensorRangeMedium:
                transmission_ = 5;
                break;
            case R.id.idRbSensorRangeShorter:
                transmission_ = 6;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.idBtnUpdateSensor:
                // -1 means no range button is checked, so nothing is launched until one is chosen.
                if (sensorRangeGroup.getCheckedRadioButtonId() == -1) {
                    Utils.showSingleButtonPopupWindow(getActivity(), getString(R.string.choose_sensor_transmission_option));
                    return;
                }
                Intent intent = new Intent(getActivity(), NewSensorSettingUpdateActivity.class);
                // The connection and update start only when this screen returns RESULT_OK for
                // request START_SENSOR_DIAGNOSE.
                startActivityForResult(intent, AppConstant.START_SENSOR_DIAGNOSE);
                break;
            case R.id.img_back:
                finish();
                break;
            case R.id.iv_refresh:
                // Refresh toggles scanning: it asks to enable Bluetooth when it is off, starts a
                // scan when idle, and stops the running one otherwise.
                if (!MokoSupport.getInstance().isBluetoothOpen()) {
                    // 蓝牙未打开，开启蓝牙
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1001);
                    return;
                }
                if (animation == null) {
                    startScan();
                } else {
                    // Removes queued what-0 messages on the service handler, which include
                    // Runnables posted there such as startScan's delayed stop. The scan then stops
                    // now, and onStopScan resets the animation.
                    mMokoService.mHandler.removeMessages(0);
                    mMokoService.stopScanDevice();
                }
                break;
        }
    }

    private void startScan() {
        // The enable request returns as 1001 in onActivityResult, which calls startScan again.
        if (!MokoSupport.getInstance().isBluetoothOpen()) {
            // 蓝牙未打开，开启蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1001);
            return;
        }
        animation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
        refreshIcon.startAnimation(animation);
        // A fresh parser is made for every scan.
        beaconInfoParseable = new BeaconInfoParseableImpl();
        mMokoService.startScanDevice(this);
        // Auto-stops the scan after 10 000 ms. The resulting onStopScan clears the spinner and the
        // scan-running flag.
        mMokoService.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMokoService.stopScanDevice();
            }
        }, 10 * 1000);
    }

    @Override
    public void onStartScan() {
        // Emptied so that devices from an earlier scan do not linger in the results.
        beaconMap.clear();
    }

    @Override
    public void onScanDevice(DeviceInfo device) {
        BeaconInfo beaconInfo = beaconInfoParseable.parseDeviceInfo(device);
        // Adverts the parser cannot turn into a BeaconInfo are skipped.
        if (beaconInfo == null) {
            return;
        }
        beaconMap.put(beaconInfo.mac, beaconInfo);
        // The views refresh on every advert, not only when the scan ends.
        updateDevices();
    }

    @Override
    public void onStopScan() {
        // Setting animation to null lets refresh and the retry logic start a new scan. The final
        // updateDevices shows the last state.
        findViewById(R.id.iv_refresh).clearAnimation();
        animation = null;
        updateDevices();
    }

    private void updateDevices() {
        // Rebuilt from scratch on every call, so the match is always taken from the current scan's
        // map.
        mBeaconInfos.clear();
        ArrayList<BeaconInfo> beaconInfos = new ArrayList<>(beaconMap.values());
        for (int i = 0; i < beaconInfos.size(); i++) {
            BeaconInfo ba = beaconInfos.get(i);
            if (ba.uuid.equalsIgnoreCase(uuid) && ba.major == major && ba.minor == minor) {
                mBeaconInfos.add(ba);
                // Stops at the first match. HashMap order is unspecified, so if several MACs
                // match, the one shown can vary between calls.
                break;
            }
        }
        if (mBeaconInfos.size() > 0) {
            updateSensorButton.setVisibility(View.VISIBLE);
            sensorNameText.setText(mBeaconInfos.get(0).name);
            // This percentage drives both the icon bands below and the text label further down.
            int batteryPercentage = Utility.getActualPercentageOfBattery(mBeaconInfos.get(0).batteryPower);
            // Each band includes its upper bound, so exactly 25, 50 or 75 takes the lower
            // icon.
            if (batteryPercentage > 75)
                batteryStatusIcon.setImageResource(R.drawable.battery_4);
            if (batteryPercentage > 50 && batteryPercentage <= 75)
                batteryStatusIcon.setImageResource(R.drawable.battery_3);
            if (batteryPercentage > 25 && batteryPercentage <= 50)
                batteryStatusIcon.setImageResource(R.drawable.battery_2);
            if (batteryPercentage <= 25)
                batteryStatusIcon.setImageResource(R.drawable.battery_1);
            int rssi = mBeaconInfos.get(0).rssi;
            // For example, -85 gives WEAK, -80 gives FAIR, -75 gives FAIR and -74 gives GOOD. Any
            // int falls into exactly one band.
            String connectionStatus = "";
            if (rssi <= -85) {
                connectionStatus = "WEAK SIGNAL";
                connectionStatusText.setTextColor(getResources().getColor(R.color.google_red));
            } else if (-85 < rssi && rssi <= -75) {
                connectionStatus = "FAIR SIGNAL";
                connectionStatusText.setTextColor(getResources().getColor(R.color.google_yellow));
            } else if (-75 < rssi) {
                connectionStatus = "GOOD SIGNAL";
                connectionStatusText.setTextColor(getResources().getColor(R.color.google_green));
            }
            connectionStatusText.setText(connectionStatus);
            // A computed 0 is shown as "<10%" rather than "0%".
            if (batteryPercentage == 0)
                batteryPercentText.setText("<10%");
            else
                batteryPercentText.setText(batteryPercentage + "%");

            notFoundLayout.setVisibility(View.GONE);
            Utils.appendLog(getActivity(), TAG, mBeaconInfos.get(0).major + "," + mBeaconInfos.get(0).minor + ", txpower:=" + mBeaconInfos.get(0).txPower, AppConstant.COLOR_RED);
            // The preset runs only while the details are hidden, that is, on the first match shown
            // since they were last hidden. Later adverts therefore do not overwrite the user's
            // range choice. For example, txPower -16 checks Medium and sets 5; check() also fires
            // onCheckedChanged, which sets the same value.
            if (wrapperLayout.getVisibility() != View.VISIBLE) {
                if (mBeaconInfos.get(0).txPower == 12 || mBeaconInfos.get(0).txPower == -12) {
                    transmission_ = 4;
                    sensorRangeGroup.check(R.id.idRbSensorRangeLarge);
                }
                if (mBeaconInfos.get(0).txPower == 16 || mBeaconInfos.get(0).txPower == -16) {
                    transmission_ = 5;
                    sensorRangeGroup.check(R.id.idRbSensorRangeMedium);
                }
                if (mBeaconInfos.get(0).txPower == 20 || mBeaconInfos.get(0).txPower == -20) {
                    transmission_ = 6;
                    sensorRangeGroup.check(R.id.idRbSensorRangeShorter);
                }
            }
            wrapperLayout.setVisibility(View.VISIBLE);
        } else {
            // With no match, the details are hidden and the not-found view and refresh icon are
            // shown.
            wrapperLayout.setVisibility(View.GONE);
            notFoundLayout.setVisibility(View.VISIBLE);
            refreshIcon.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The receiver is registered only now because its handlers call mMokoService, which is
            // null until this point.
            mMokoService = ((MokoService.LocalBinder) service).getService();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.moko.beacon.ACTION_CONNECT_SUCCESS");
            filter.addAction("com.moko.beacon.ACTION_CONNECT_DISCONNECTED");
            filter.addAction("com.moko.beacon.ACTION_RESPONSE_SUCCESS");
            filter.addAction("com.moko.beacon.ACTION_RESPONSE_TIMEOUT");
            filter.addAction("com.moko.beacon.ACTION_RESPONSE_FINISH");
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.setPriority(100);
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, while the app's own
            // broadcasts and system ones still arrive.
            SensorDiagnosticActivity.this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            mReceiverRegistered = true;
            // The first scan starts as soon as the service is available.
            startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.moko.beacon.ACTION_CONNECT_SUCCESS".equals(action)) {
                    // Each connection gets a fresh BeaconParam, which the ACTION_RESPONSE_SUCCESS
                    // cases below fill field by field.
                    mBeaconParam = new BeaconParam();
                    BeaconDeviceInfo beaconDeviceInfo = new BeaconDeviceInfo();
                    mBeaconParam.beaconInfo = beaconDeviceInfo;
                    mBeaconParam.threeAxis = mThreeAxis;
                    // Waits 1000 ms after connecting before sending the password read.
                    mMokoService.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBeaconParam.password = mPassword;
                            mMokoService.getReadableData(mPassword);
                        }
                    }, 1000);
                }
                if ("com.moko.beacon.ACTION_CONNECT_DISCONNECTED".equals(action)) {
                    if (disconnectedCounter == 0) {
                        // A disconnect while a scan is running is ignored and does not advance the
                        // counter.
                        if (animation == null) {
                            disconnectedCounter++;
                            // This Handler uses the receiver's thread looper; the reconnect is
                            // retried once after 2000 ms.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The list is checked again because a scan finishing in
                                    // between can leave it empty.
                                    if (!(mBeaconInfos.size() <= 0)) {
                                        mPassword = "T2018111";
                                        mThreeAxis = mBeaconInfos.get(0).threeAxis;
                                        mMokoService.connDevice(mBeaconInfos.get(0).mac);
                                        showLoadingProgressDialog();
                                    }
                                }
                            }, 2000);
                        }
                    } else {
                        // Reached on the next disconnect after a retry, which closes the screen.
                        dismissLoadingProgressDialog();
                        Toast.makeText(getActivity(), "Connection failed. Try again", Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                }
                if ("com.moko.beacon.ACTION_RESPONSE_TIMEOUT".equals(action)) {
                    // Only a changePassword timeout is handled; timeouts for other order types are
                    // ignored.
                    OrderType orderType = (OrderType) intent.getSerializableExtra("EXTRA_KEY_RESPONSE_ORDER_TYPE");
                    switch (orderType) {
                        case changePassword:
                            dismissLoadingProgressDialog();
                            ToastUtils.showToast(getActivity(), "Connection timeout. Please try again");
                            getActivity().finish();
                            break;
                    }
                }
                if ("com.moko.beacon.ACTION_RESPONSE_FINISH".equals(action)) {
                    // The finish broadcast ends the update: it drops the spinner, reports success
                    // and closes the screen.
                    dismissLoadingProgressDialog();
                    ToastUtils.showToast(getActivity(), "Sensor setting updated successfully !!");
                    getActivity().finish();
                }
                if ("com.moko.beacon.ACTION_RESPONSE_SUCCESS".equals(action)) {
                    OrderType orderType = (OrderType) intent.getSerializableExtra("EXTRA_KEY_RESPONSE_ORDER_TYPE");
                    byte[] value = intent.getByteArrayExtra("EXTRA_KEY_RESPONSE_VALUE");
                    switch (orderType) {
                        case changePassword:
                            // A one-byte reply of "00" accepts the password; after 1000 ms,
                            // transmission_ and an interval of 2 go out in one sendOrder. Any
                            // other reply shows an error and rescans if idle.
                            if ("00".equals(MokoUtils.bytesToHexString(value))) {
                                mMokoService.mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissLoadingProgressDialog();
                                        Log.e(TAG, "changePassword: " + mBeaconParam.toString());
                                        mMokoService.sendOrder(mMokoService.setTransmission(transmission_), mMokoService.setBroadcastingInterval(2));
                                    }
                                }, 1000);
                            } else {
                                dismissLoadingProgressDialog();
                                ToastUtils.showToast(getActivity(), "password error ----");
                                if (animation == null) {
                                    startScan();
                                }
                            }
                            break;

                        case transmission:
                            // The reply is read as hexadecimal; "05" gives 5, and only "08" is
                            // rewritten, giving 7.
                            int intTransmission = Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                            if (intTransmission == 8)
                                intTransmission = 7;
                            mBeaconParam.transmission = "" + intTransmission;
                            break;
                        case broadcastingInterval:
                            // For example, a reply of "0A" parses to 10 and is stored as the
                            // string "10".
                            mBeaconParam.broadcastingInterval = "" + Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                            break;
                        case serialID:
                            // hex2String converts the hex digits back into text.
                            mBeaconParam.serialID = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                            break;
                        case iBeaconMac:
                            String iBeaconMac = MokoUtils.bytesToHexString(value);
                            // Needs at least 12 hex digits, or 6 bytes; "a1b2c3d4e5f6" becomes
                            // "A1:B2:C3:D4:E5:F6", and a shorter reply leaves both MAC fields
                            // unset.
                            if (iBeaconMac.length() > 11) {
                                iBeaconMac = (iBeaconMac.substring(0, 2) + ":" + iBeaconMac.substring(2, 4)
                                        + ":" + iBeaconMac.substring(4, 6) + ":" + iBeaconMac.substring(6, 8)
                                        + ":" + iBeaconMac.substring(8, 10) + ":" + iBeaconMac.substring(10, 12)).toUpperCase();
                                mBeaconParam.iBeaconMAC = iBeaconMac;
                                mBeaconParam.beaconInfo.iBeaconMac = iBeaconMac;
                            }
                            break;
                        case iBeaconName:
                            mBeaconParam.iBeaconName = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                            break;
                        case iBeaconUuid:
                            String strUUID = MokoUtils.bytesToHexString(value).toUpperCase();
                            // Needs at least 32 hex digits, which are grouped 8-4-4-4-12 into the
                            // dashed UUID form; a shorter reply leaves the uuid unset.
                            if (strUUID.length() > 31) {
                                String iBeaconUUID = strUUID.substring(0, 8) + "-" + strUUID.substring(8, 12) + "-" + strUUID.substring(12, 16) + "-" + strUUID.substring(16, 20) + "-" + strUUID.substring(20, 32);
                                mBeaconParam.uuid = iBeaconUUID;
                            }
                            break;
                        case major:
                            // Major, minor, measured power and battery are each read as one
                            // hexadecimal number and stored as decimal strings.
                            mBeaconParam.major = "" + Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                            break;
                        case minor:
                            mBeaconParam.minor = "" + Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                            break;
                        case measurePower:
                            mBeaconParam.measurePower = "" + Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                            break;
                        case connectionMode:
                            mBeaconParam.connectionMode = MokoUtils.bytesToHexString(value);
                            break;
                        case firmname:
                            mBeaconParam.beaconInfo.firmname = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                            break;
                        case softVersion:
                            mBeaconParam.beaconInfo.softVersion = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                            break;
                        case battery:
                            mBeaconParam.battery = "" + Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                            break;
                        case devicename:
                            mBeaconParam.beaconInfo.deviceName = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                            break;
                        case iBeaconDate:
                            mBeaconParam.beaconInfo.iBeaconDate = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                            break;
                        case hardwareVersion:
                            mBeaconParam.beaconInfo.hardwareVersion = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                            break;
                        case firmwareVersion:
                            mBeaconParam.beaconInfo.firmwareVersion = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                            break;
                        case writeAndNotify:
                            // run time
                            String header = MokoUtils.bytesToHexString(Arrays.copyOfRange(value, 0, 2)).toLowerCase();
                            if ("eb59".equals(header)) {
                                // Seconds split into days, hours, minutes and seconds; for
                                // example, 90061 gives "1D1h1m1s".
                                int time = Integer.parseInt(MokoUtils.bytesToHexString(Arrays.copyOfRange(value, 4, value.length)), 16);
                                int day = time / 86400;
                                int hour = (time - day * 24 * 60 * 60) / 3600;
                                int minute = (time - day * 24 * 60 * 60 - hour * 60 * 60) / 60;
                                int second = time - day * 24 * 60 * 60 - hour * 60 * 60 - minute * 60;
                                String runTime = String.format("%dD%dh%dm%ds", day, hour, minute, second);
                                mBeaconParam.beaconInfo.runtime = runTime;
                            }
                            // chip model
                            if ("eb5b".equals(header)) {
                                // The payload after the 4-byte prefix is stored as text.
                                byte[] array = Arrays.copyOfRange(value, 4, value.length);
                                mBeaconParam.beaconInfo.chipModel = MokoUtils.hex2String(MokoUtils.bytesToHexString(array));
                            }

                            break;
                    }
                }

                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // The extra defaults to 0 when absent. Only STATE_TURNING_OFF acts, stopping a
                    // running scan the same way the refresh button does.
                    final int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (animation != null) {
                                mMokoService.mHandler.removeMessages(0);
                                mMokoService.stopScanDevice();
                            }
                            break;
                    }
                }
            }
        }
    };

    /**
     * Returns this activity so code in the anonymous receiver and callbacks can reach it.
     */
    public Activity getActivity() {
        return this;
    }

    private void showLoadingProgressDialog() {
        // Any earlier dialog is dismissed first, so at most one spinner is shown at a time.
        dismissLoadingProgressDialog();
        mLoadingDialog = new ProgressDialog(getActivity());
        mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mLoadingDialog.setMessage(getString(R.string.dialog_connecting));
        // The dialog is not shown once the activity is finishing.
        if (!isFinishing() && mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
    }

    private void dismissLoadingProgressDialog() {
        // Dismissing is skipped when the activity is finishing or when no dialog is showing, so
        // this is safe to call repeatedly.
        if (!isFinishing() && mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
