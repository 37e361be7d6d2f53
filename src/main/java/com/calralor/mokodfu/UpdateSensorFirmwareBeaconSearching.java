/*
 * Scans for one iBeacon whose UUID, major and minor come from the launching intent, connects to
 * the first match on its own, reads its parameters and then opens the firmware info screen. Scan
 * results come from MokoService through onScanDevice into beaconMap, and updateDevices copies them
 * into the list and does a one-time item click that starts the connection. Connection, response
 * and Bluetooth-state events arrive through a broadcast receiver registered once the service
 * binds. Each read response fills one field of a shared BeaconParam, and an accepted password
 * hands that object to UpdateSensorFirmwareBeaconInfoActivity. startScan and onItemClick both use
 * mMokoService, so they only work after the service has connected.
 */
package com.calralor.mokodfu;

import android.app.Activity;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calralor.R;
import com.calralor.activities.UpdateSensorFirmwareBeaconInfoActivity;
import com.calralor.adapter.BeaconListAdapter;
import com.calralor.model.mokobeacon_model.BeaconDeviceInfo;
import com.calralor.model.mokobeacon_model.BeaconInfo;
import com.calralor.model.mokobeacon_model.BeaconParam;
import com.calralor.service.MokoService;
import com.calralor.utility.BeaconInfoParseableImpl;
import com.calralor.utility.ToastUtils;
import com.moko.support.MokoSupport;
import com.moko.support.callback.MokoScanDeviceCallback;
import com.moko.support.entity.DeviceInfo;
import com.moko.support.entity.OrderType;
import com.moko.support.log.LogModule;
import com.moko.support.utils.MokoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The activity is its own click listener, list-item listener and scan callback, so the service's
 * scan events call back into this instance.
 */
public class UpdateSensorFirmwareBeaconSearching extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, MokoScanDeviceCallback {

    /**
     * Backing list for the adapter, refilled from beaconMap on every update, so its order follows
     * HashMap iteration rather than discovery order.
     */
    private ArrayList<BeaconInfo> mBeaconInfos;
    private BeaconListAdapter mAdapter;
    private MokoService mMokoService;
    /**
     * Keyed by MAC, so repeated advertisements from the same device replace its entry instead of
     * adding duplicates; cleared when each scan starts.
     */
    private HashMap<String, BeaconInfo> beaconMap;
    /**
     * Also serves as the "scan running" flag: it is non-null from startScan until onStopScan, and
     * several paths check it before starting or stopping a scan.
     */
    private Animation animation = null;
    private BeaconInfoParseableImpl beaconInfoParseable;

    private ProgressDialog mLoadingDialog;
    /**
     * Sent to the device after it connects; the changePassword response decides whether the info
     * screen opens.
     */
    private String mPassword;
    /**
     * Copied from mPassword only after the device accepts it.
     */
    public  String mSavedPassword;
    /**
     * Counts disconnect broadcasts: the first one, if no scan is running, schedules a reconnect,
     * and any later one ends the activity.
     */
    public int disconnectedCounter=0;
    /**
     * Created anew on each successful connection and filled field by field as response broadcasts
     * arrive.
     */
    private BeaconParam mBeaconParam;
    /**
     * Taken from the clicked scan result and carried into the BeaconParam built on connect.
     */
    private String mThreeAxis;

    ImageView backImage;
    TextView titleText;
    ListView deviceListView;
    ImageView refreshImage;
    TextView devicesTitle;
    TextView progressStatus;

    /**
     * Raw "UUID" extra in the form uuid*major*minor; when it is empty, uuid stays "" and major and
     * minor stay 0, and only beacons with exactly those values match.
     */
    private String sensorData = "";
    private String uuid = "";
    private int major = 0;
    private int minor = 0;


    /**
     * Ensures the automatic click in updateDevices starts a connection only once.
     */
    private boolean isItemClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seaching_beacon_moko_activity);

        Bundle bundle = getIntent().getExtras();
        if(bundle == null) finish();
        else {
            sensorData = bundle.getString("UUID");
            if(!sensorData.equalsIgnoreCase("")){
                // Pattern.quote is needed because split takes a regex and a bare "*" is a
                // quantifier; for example "ABC*10*20" yields uuid "ABC", major 10, minor 20.
                String []arrOfStr = sensorData.split(Pattern.quote("*"), 0);
                uuid = arrOfStr[0];
                major = Integer.parseInt(arrOfStr[1]);
                minor = Integer.parseInt(arrOfStr[2]);
            }
        }
        backImage = findViewById(R.id.img_back);
        titleText = findViewById(R.id.txt_title);
        titleText.setText(getString(R.string.sensor_update));

        deviceListView = findViewById(R.id.lv_device_list);
        refreshImage = findViewById(R.id.iv_refresh);
        devicesTitle = findViewById(R.id.tv_devices_title);
        progressStatus = findViewById(R.id.idTvProgressStatus);

        mAdapter = new BeaconListAdapter(this);
        mBeaconInfos = new ArrayList<>();
        beaconMap = new HashMap<>();
        // The adapter gets mBeaconInfos here; updateDevices later clears and refills that list,
        // then calls notifyDataSetChanged.
        mAdapter.setItems(mBeaconInfos);
        deviceListView.setAdapter(mAdapter);
        deviceListView.setOnItemClickListener(this);
        Intent intent = new Intent(this, MokoService.class);
        // Binding is asynchronous; scanning starts in onServiceConnected, not here.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 is the Bluetooth-enable prompt and 101 is the info screen. An OK result
        // from 1001 starts a scan if none is running, and an OK result from 101 leaves this screen
        // open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    // 打开蓝牙，开始扫描
                    if (animation == null) {
                        startScan();
                    }
                    break;
            }
            return;
        }
        // Returning from the info screen with any result other than OK closes this screen too.
        if (requestCode == 101) {
            finish();
            return;
        }

        switch (requestCode) {
            case 1001:
                // 未打开蓝牙，扫描结束
                UpdateSensorFirmwareBeaconSearching.this.getActivity().finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is registered only in onServiceConnected, so unregistering is guarded by
        // the same non-null service check.
        if (mMokoService != null) {
            // Posted runnables carry what 0 on an Android Handler, so this drops the pending
            // 5-second scan deadline and delayed reads queued by this class, along with any other
            // what-0 messages on that handler.
            mMokoService.mHandler.removeMessages(0);
            if (animation != null) {
                // A scan is stopped only if one is running, as shown by animation.
                mMokoService.stopScanDevice();
            }
            unregisterReceiver(mReceiver);
        }
        unbindService(mServiceConnection);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.img_back)
            finish();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The LocalBinder cast gives direct access to the service object in the same process.
            mMokoService = ((MokoService.LocalBinder) service).getService();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.moko.beacon.ACTION_CONNECT_SUCCESS");
            filter.addAction("com.moko.beacon.ACTION_CONNECT_DISCONNECTED");
            filter.addAction("com.moko.beacon.ACTION_RESPONSE_SUCCESS");
            filter.addAction("com.moko.beacon.ACTION_RESPONSE_TIMEOUT");
            filter.addAction("com.moko.beacon.ACTION_RESPONSE_FINISH");
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Priority only affects ordering among receivers of ordered broadcasts.
            // RECEIVER_NOT_EXPORTED still lets the system's Bluetooth state broadcast through.
            filter.setPriority(100);
            UpdateSensorFirmwareBeaconSearching.this.registerReceiver(mReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
            // 启动扫描
            if (animation == null) {
                startScan();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * With Bluetooth off it only shows the enable prompt; onActivityResult calls back here once
     * the user agrees. Otherwise it sets the spinning animation, which marks a running scan,
     * starts the service scan with this activity as callback and sets a 5-second deadline. If that
     * deadline is not cancelled by onItemClick, it stops the scan, shows a toast and finishes the
     * activity.
     */
    private void startScan() {
        if (!MokoSupport.getInstance().isBluetoothOpen()) {
            // 蓝牙未打开，开启蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1001);
            return;
        }
        animation = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh);
        refreshImage.startAnimation(animation);
        // A new parser is made for each scan.
        beaconInfoParseable = new BeaconInfoParseableImpl();
        mMokoService.startScanDevice(this);
        mMokoService.mHandler.postDelayed(() -> {
            mMokoService.stopScanDevice();
            Toast.makeText(UpdateSensorFirmwareBeaconSearching.this.getActivity(), "Please try again", Toast.LENGTH_SHORT).show();
            UpdateSensorFirmwareBeaconSearching.this.finish();
        }, 5 * 1000);
    }

    @Override
    public void onStartScan() {
        // Clears matches from any earlier scan before new results arrive.
        beaconMap.clear();
    }

    @Override
    public void onScanDevice(DeviceInfo device) {
        BeaconInfo beaconInfo = beaconInfoParseable.parseDeviceInfo(device);
        // Advertisements the parser does not recognise are dropped; recognised but non-matching
        // beacons still refresh the list title.
        if (beaconInfo == null) return;

        Log.e("@@@@@@ ", "onScanDevice: "+beaconInfo.name+","+beaconInfo.major+","+beaconInfo.minor);

       // The UUID match ignores case; major and minor must be equal as integers.
       if(beaconInfo.uuid.equalsIgnoreCase(this.uuid) && beaconInfo.major == this.major && beaconInfo.minor == this.minor){
           beaconMap.put(beaconInfo.mac, beaconInfo);

       }
        updateDevices();
    }

    @Override
    public void onStopScan() {
        // Clearing animation marks the scan as stopped, which lets the disconnect handler and the
        // rejected-password path start a new scan.
        findViewById(R.id.iv_refresh).clearAnimation();
        animation = null;
        updateDevices();
    }

    private void updateDevices() {
        mBeaconInfos.clear();
        mBeaconInfos.addAll(beaconMap.values());
        mAdapter.notifyDataSetChanged();
        devicesTitle.setText(getString(R.string.device_list_title_num, mBeaconInfos.size()));
        // The auto-click runs only once, on the first call that has at least one match.
        if (!isItemClicked) {
            if (mBeaconInfos.size() > 0) {
                isItemClicked = true;
                // performItemClick sends position 0 to onItemClick, which reads the item through
                // parent.getItemAtPosition. The view from getView with null arguments only fills
                // the signature, so whichever beacon the map returns first is chosen.
                deviceListView.performItemClick(deviceListView.getAdapter().getView(0, null, null), 0
                        , deviceListView.getItemIdAtPosition(0));
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The same Bluetooth check as startScan, since a delayed retry click can arrive after
        // Bluetooth has been turned off.
        if (!MokoSupport.getInstance().isBluetoothOpen()) {
            // 蓝牙未打开，开启蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1001);
            return;
        }
        BeaconInfo beaconInfo = (BeaconInfo) parent.getItemAtPosition(position);
        if (beaconInfo == null)
            return;
        if (isFinishing())
            return;
        // Stopping the scan before connecting also removes the 5-second deadline, which would
        // otherwise close the screen mid-connection.
        if (animation != null) {
            mMokoService.mHandler.removeMessages(0);
            mMokoService.stopScanDevice();
        }

        mPassword = "T2018111";
        mThreeAxis = beaconInfo.threeAxis;
        // The outcome arrives later as the connect-success or disconnect broadcast handled in
        // mReceiver.
        mMokoService.connDevice(beaconInfo.mac);
        showLoadingProgressDialog();
    }

    private void showLoadingProgressDialog() {
        // Progress is shown as text in the status view rather than in a dialog.
        progressStatus.setText(getString(R.string.dialog_connecting));
    }

    private void dismissLoadingProgressDialog() {
    }

    /**
     * Returns this activity so lambdas and inner classes can reach it as an Activity or Context.
     */
    public Activity getActivity() {
        return this;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            final String action = intent.getAction();
            // On connect a fresh BeaconParam is built, and the password is sent one second later.
            // Responses then come back as ACTION_RESPONSE_SUCCESS broadcasts tagged with an
            // OrderType.
            if ("com.moko.beacon.ACTION_CONNECT_SUCCESS".equals(action)) {
                mBeaconParam = new BeaconParam();
                BeaconDeviceInfo beaconDeviceInfo = new BeaconDeviceInfo();
                mBeaconParam.beaconInfo = beaconDeviceInfo;
                mBeaconParam.threeAxis = mThreeAxis;
                mMokoService.mHandler.postDelayed(() -> {
                    mBeaconParam.password = mPassword;
                    mMokoService.getReadableData(mPassword);
                }, 1000);
            }
            if ("com.moko.beacon.ACTION_CONNECT_DISCONNECTED".equals(action)) {
                //解决有的时候出现连上再断开的情况
                if (disconnectedCounter == 0) {
                    // If a scan is running during the first disconnect, nothing happens and the
                    // counter stays 0.
                    if (animation == null) {
                        disconnectedCounter++;
                        // The no-argument Handler binds to the current looper; onReceive runs on
                        // the main thread here, so the retry click runs there too.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The retry reuses position 0 from the current list, so it
                                // reconnects to the same first match if the list has not changed.
                                if (mBeaconInfos.size() > 0) {
                                    isItemClicked = true;
                                    deviceListView.performItemClick(deviceListView.getAdapter().getView(0, null, null), 0
                                            , deviceListView.getItemIdAtPosition(0));
                                }

                            }
                        }, 2000);

                    }
                } else {
                    dismissLoadingProgressDialog();
                    Toast.makeText(UpdateSensorFirmwareBeaconSearching.this.getActivity(), "Connection failed. Try again", Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
            if ("com.moko.beacon.ACTION_RESPONSE_TIMEOUT".equals(action)) {
                // 响应超时
                OrderType response = (OrderType) intent.getSerializableExtra("EXTRA_KEY_RESPONSE_ORDER_TYPE");
                // Of the timed-out requests, only changePassword is handled; it ends the activity.
                switch (response) {
                    case changePassword:
                        dismissLoadingProgressDialog();
                        ToastUtils.showToast(UpdateSensorFirmwareBeaconSearching.this.getActivity(), "password error");
                        finish();
                        break;
                }
            }
            if ("com.moko.beacon.ACTION_RESPONSE_FINISH".equals(action)) {

            }
            if ("com.moko.beacon.ACTION_RESPONSE_SUCCESS".equals(action)) {
                OrderType orderType = (OrderType) intent.getSerializableExtra("EXTRA_KEY_RESPONSE_ORDER_TYPE");
                byte[] value = intent.getByteArrayExtra("EXTRA_KEY_RESPONSE_VALUE");
                switch (orderType) {
                    case iBeaconName:
                        // The text fields are stored by turning the bytes into hex and then back
                        // into a string with hex2String.
                        mBeaconParam.iBeaconName = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                        break;
                    case firmname:
                        mBeaconParam.beaconInfo.firmname = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                        break;
                    case softVersion:
                        mBeaconParam.beaconInfo.softVersion = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                        break;
                    case iBeaconDate:
                        mBeaconParam.beaconInfo.iBeaconDate = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                        break;
                    case writeAndNotify:
                        // The first two bytes pick the kind of reply, and the payload starts at
                        // byte 4, so bytes 2 and 3 are skipped.
                        String header1 = MokoUtils.bytesToHexString(Arrays.copyOfRange(value, 0, 2)).toLowerCase();
                        if ("eb59".equals(header1)) {
                            // The payload is read as seconds and split into days, hours, minutes
                            // and seconds: 90061 gives 1 day (86400), leaving 3661, which is 1h 1m
                            // 1s, so "1D1h1m1s".
                            int runTime = Integer.parseInt(MokoUtils.bytesToHexString(Arrays.copyOfRange(value, 4, value.length)), 16);
                            int dd = runTime / (60 * 60 * 24);
                            int hh = (runTime - dd * 60 * 60 * 24) / 3600;
                            int mm = (runTime - dd * 60 * 60 * 24 - hh * 60 * 60) / 60;
                            int ss = runTime - dd * 60 * 60 * 24 - hh * 60 * 60 - mm * 60;
                            mBeaconParam.beaconInfo.runtime = String.format("%dD%dh%dm%ds", dd, hh, mm, ss);
                        }
                        if ("eb5b".equals(header1)) {
                            byte[] data = Arrays.copyOfRange(value, 4, value.length);
                            mBeaconParam.beaconInfo.chipModel = MokoUtils.hex2String(MokoUtils.bytesToHexString(data));
                        }

                        break;

                    case changePassword:
                        // A single 00 byte means the password was accepted.
                        if ("00".equals(MokoUtils.bytesToHexString(value))) {
                            //密码ok

                            mMokoService.mHandler.postDelayed(() -> {
                                dismissLoadingProgressDialog();
                                LogModule.i(mBeaconParam.toString());
                                mSavedPassword = mPassword;
                                Intent i = new Intent(getActivity(), UpdateSensorFirmwareBeaconInfoActivity.class);
                                i.putExtra("EXTRA_KEY_DEVICE_PARAM", mBeaconParam);
                                startActivityForResult(i, 101);

                                // This return only leaves the lambda.
                                return;
                            }, 1000);

                        } else {
                            //密码错误
                            dismissLoadingProgressDialog();
                            ToastUtils.showToast(UpdateSensorFirmwareBeaconSearching.this.getActivity(), "password error");
                            // A rejected password restarts the scan if none is running.
                            // isItemClicked stays true, so updateDevices will not auto-connect
                            // again.
                            if (animation == null) {
                                startScan();
                            }
                        }
                        break;
                    case battery:
                        // The bytes are read as one unsigned hex number, so 0x64 becomes "100".
                        mBeaconParam.battery = "" + Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                        break;
                    case devicename:
                        mBeaconParam.beaconInfo.deviceName = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                        break;
                    case connectionMode:
                        mBeaconParam.connectionMode = MokoUtils.bytesToHexString(value);
                        break;
                    case transmission:
                        int tx = Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                        // A reading of 8 is stored as 7; every other value is kept as it is.
                        tx = tx == 8 ? 7 : tx;
                        mBeaconParam.transmission = "" + tx;
                        break;
                    case serialID:
                        mBeaconParam.serialID = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                        break;
                    case hardwareVersion:
                        mBeaconParam.beaconInfo.hardwareVersion = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                        break;
                    case firmwareVersion:
                        mBeaconParam.beaconInfo.firmwareVersion = MokoUtils.hex2String(MokoUtils.bytesToHexString(value));
                        break;
                    case iBeaconUuid:
                        // This local uuid shadows the field used for matching scan results.
                        String uuid = MokoUtils.bytesToHexString(value).toUpperCase();
                        // Formatted as 8-4-4-4-12 only when there are at least 32 hex digits;
                        // otherwise mBeaconParam.uuid is left unset.
                        if (uuid.length() > 31) {
                            uuid = String.format("%s-%s-%s-%s-%s", uuid.substring(0, 8)
                                    , uuid.substring(8, 12)
                                    , uuid.substring(12, 16)
                                    , uuid.substring(16, 20)
                                    , uuid.substring(20, 32));
                            mBeaconParam.uuid = uuid;
                        }
                        break;
                    case iBeaconMac:
                        String iBeaconMac = MokoUtils.bytesToHexString(value);
                        // At least 12 hex digits are needed; the first six bytes are joined with
                        // colons in upper case, and shorter values are ignored.
                        if (iBeaconMac.length() > 11) {
                            iBeaconMac = String.format("%s:%s:%s:%s:%s:%s", iBeaconMac.substring(0, 2)
                                    , iBeaconMac.substring(2, 4)
                                    , iBeaconMac.substring(4, 6)
                                    , iBeaconMac.substring(6, 8)
                                    , iBeaconMac.substring(8, 10)
                                    , iBeaconMac.substring(10, 12));
                            mBeaconParam.iBeaconMAC = iBeaconMac.toUpperCase();
                            mBeaconParam.beaconInfo.iBeaconMac = iBeaconMac.toUpperCase();
                        }
                        break;
                    case major:
                        // Read as an unsigned hex number, so bytes 01 00 become "256".
                        mBeaconParam.major = "" + Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                        break;
                    case minor:

                        mBeaconParam.minor = "" + Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                        break;
                    case measurePower:
                        mBeaconParam.measurePower = "" + Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                        break;
                    case broadcastingInterval:
                        mBeaconParam.broadcastingInterval = "" + Integer.parseInt(MokoUtils.bytesToHexString(value), 16);
                        break;
                }
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // If the state extra is missing, 0 is used, which matches neither case below.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // 蓝牙断开
                        if (animation != null) {
                            mMokoService.mHandler.removeMessages(0);
                            mMokoService.stopScanDevice();
                        }
                        break;
                    // Turning Bluetooth back on does not restart the scan by itself.
                    case BluetoothAdapter.STATE_ON:
                        break;
                }
            }

        }
    };
}
