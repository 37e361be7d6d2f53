/*
 * Runs a diagnostic screen that shows live readings while the app's automatic garage door logic
 * works. A muted intro video first plays in a dialog. When the video ends or Cancel is tapped, the
 * screen binds the distance service and starts a beacon scan through MokoService, which was bound
 * in onCreate. The distance service pushes the chosen sensor, speed, accuracy, riding direction,
 * distance, door actions and stop requests through the OnLocationServiceCallback methods. Scan
 * results update battery and signal only for the beacon whose uuid/major/minor key matches the one
 * set by updateSensorAndDeviceSelectionUI. onDestroy unregisters, stops the scan, unbinds, clears
 * the tracking handler and timer, and closes Realm.
 */
package com.calralor.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.calralor.R;
import com.calralor.interfaces.OnLocationServiceCallback;
import com.calralor.model.BeaconConfig;
import com.calralor.model.Device;
import com.calralor.model.Garage;
import com.calralor.model.mokobeacon_model.BeaconInfo;
import com.calralor.service.CheckDistanceIntentService;
import com.calralor.service.MokoService;
import com.calralor.utility.BeaconInfoParseableImpl;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.moko.support.callback.MokoScanDeviceCallback;
import com.moko.support.entity.DeviceInfo;

import io.realm.Realm;

public class AutoOpenCloseDiagnoseTool extends AppCompatActivity implements View.OnClickListener, OnLocationServiceCallback, MokoScanDeviceCallback {

    /**
     * Log tag for this screen.
     */
    private static final String TAG = "AOCDT ";
    private ImageView idIvHelp;
    private Dialog dialog;
    /**
     * Set once the distance service connects; null until then, and onDestroy checks for that.
     */
    private CheckDistanceIntentService checkDistanceIntentService = null;
    /**
     * Key of the sensor under test, in the form uuid***major***minor. It starts empty, and a built
     * key always contains the separators, so no scan result matches until
     * updateSensorAndDeviceSelectionUI fills it in.
     */
    private String globalSensorDetail = "";
    /**
     * Set by mServiceConnection once MokoService binds; it is used to start and stop the beacon
     * scan.
     */
    private MokoService mBeaconService;

    private TextView idTvBeaconInfo, idTvSpeedInfo, idTvDistanceInfo,
            idTvAccuracyInfo, idTvTrackingInfo, idTvActionInfo, idTvHolderTimer, idTvRidingStatusTextInfo, idTvSpeedMeasureUnit,
            idTvSensorBatteryInfo, idTvSensorSignalInfo;
    private LinearLayout idLLOnGoingWrapper, idLLHoldInterval;
    private ImageView idIvRidingStatusInfo;
    private CountDownTimer countDownTimer;

    /**
     * Holds the delayed "not tracking" update that updateSpeedAndAccuracy posts and clears.
     */
    private Handler trackingStatusHandler = new Handler();
    /**
     * Realm instance opened in onCreate and closed in onDestroy; updateSensorAndDeviceSelectionUI
     * uses it to look up the garage.
     */
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as the diagnostic runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_auto_open_close_diagnose_tool);

        realm = Realm.getDefaultInstance();
        // Turns off every StrictMode thread check for the calling (main) thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        initFindViewById();
        showAnimatedVideo();

        Intent backgroundServiceIntent = new Intent(this, MokoService.class);
        // Flag 1 is BIND_AUTO_CREATE, so MokoService is created if it is not running. The instance
        // only becomes available later, in mServiceConnection.
        bindService(backgroundServiceIntent, mServiceConnection, 1);
    }

    /**
     * Builds and shows the intro video dialog. Both of its exits, video completion and the Cancel
     * button, run the same steps: bind the distance service and start the beacon scan, or finish
     * when Bluetooth is off.
     */
    public void showAnimatedVideo() {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.animated_video);
        // Back and outside touches cannot close the dialog, so it ends only through video
        // completion, the Cancel button or onDestroy.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        VideoView videoView = dialog.findViewById(R.id.idVvDevice);

        videoView.setOnPreparedListener(mp -> {
            // The video plays once, muted.
            mp.setLooping(false);
            mp.setVolume(0f, 0f);
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Dismiss only while the dialog is still showing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Flag 0 does not auto-create CheckDistanceIntentService, so this connects only
                // when the service already exists. The connection then registers this activity as
                // its client.
                bindService(new Intent(getActivity(), CheckDistanceIntentService.class), mLocationServiceConnection, 0);
                if (Utils.isBluetoothEnabled()) {
                    mBeaconService.startScanDevice(AutoOpenCloseDiagnoseTool.this);
                }
                else {
                    // Without Bluetooth no beacon can be scanned, so the screen closes after the
                    // toast.
                    Toast.makeText(getActivity(), getString(R.string.enable_bluetooth), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

        ImageButton idIbCancel = dialog.findViewById(R.id.idIbCancel);
        idIbCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                bindService(new Intent(getActivity(), CheckDistanceIntentService.class), mLocationServiceConnection, 0);
                if (Utils.isBluetoothEnabled()) {
                    mBeaconService.startScanDevice(AutoOpenCloseDiagnoseTool.this);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.enable_bluetooth), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

        videoView.setMediaController(null);
        // Plays the bundled raw video through an android.resource URI built from the package name
        // and resource id.
        videoView.setVideoURI(Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + R.raw.power_up_device_video));
        videoView.start();

        dialog.show();
    }

    /**
     * Looks up the views, fills them with placeholders and wires the back, help, stop and
     * unit-toggle clicks.
     */
    private void initFindViewById() {
        TextView txt_title = findViewById(R.id.txt_title);
        TextView idBtnStopTest = findViewById(R.id.idBtnStopTest);
        idTvSensorBatteryInfo = findViewById(R.id.idTvSensorBatteryInfo);
        idTvSensorSignalInfo = findViewById(R.id.idTvSensorSignalInfo);
        idTvBeaconInfo = findViewById(R.id.idTvBeaconInfo);
        idLLOnGoingWrapper = findViewById(R.id.idLLOnGoingWrapper);
        idLLHoldInterval = findViewById(R.id.idLLHoldInterval);
        idIvRidingStatusInfo = findViewById(R.id.idIvRidingStatusInfo);
        idTvSpeedInfo = findViewById(R.id.idTvSpeedInfo);
        idTvDistanceInfo = findViewById(R.id.idTvDistanceInfo);
        idTvAccuracyInfo = findViewById(R.id.idTvAccuracyInfo);
        idTvTrackingInfo = findViewById(R.id.idTvTrackingInfo);
        idTvActionInfo = findViewById(R.id.idTvActionInfo);
        idTvHolderTimer = findViewById(R.id.idTvHolderTimer);
        idTvRidingStatusTextInfo = findViewById(R.id.idTvRidingStatusTextInfo);
        idTvSpeedMeasureUnit = findViewById(R.id.idTvSpeedMeasureUnit);
        resetData();

        Glide.with(getActivity()).asGif().load(R.drawable.arrow_go).into(idIvRidingStatusInfo);

        txt_title.setText(getString(R.string.diagnose_tool));

        // The unit is read from the stored "speed_unit" value and falls back to KPH.
        String speedUnit = SessionManagement.getStringValue(getActivity(), "speed_unit", getString(R.string.KPH));
        idTvSpeedMeasureUnit.setText(speedUnit);

        View img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(v -> finish());

        idIvHelp = findViewById(R.id.idIvHelp);
        idIvHelp.setVisibility(View.VISIBLE);
        // The help icon opens the support page in whatever app handles ACTION_VIEW for the URI.
        idIvHelp.setOnClickListener(v -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://support.example"));
            startActivity(i);
        });

        idBtnStopTest.setOnClickListener(this);
        idTvSpeedMeasureUnit.setOnClickListener(this);
    }

    /**
     * Puts the "looking for sensor" text and a hyphen placeholder in every reading until callbacks
     * arrive.
     */
    private void resetData() {
        idTvBeaconInfo.setText(getString(R.string.looking_for_sensor_or_bl));
        idTvSpeedInfo.setText(getString(R.string.default_hyphon));
        idTvDistanceInfo.setText(getString(R.string.default_hyphon));
        idTvAccuracyInfo.setText(getString(R.string.default_hyphon));
        idTvTrackingInfo.setText(getString(R.string.default_hyphon));
        idTvActionInfo.setText(getString(R.string.default_hyphon));
        idTvRidingStatusTextInfo.setText(getString(R.string.default_hyphon));
        idTvSensorBatteryInfo.setText(getString(R.string.default_hyphon));
        idTvSensorSignalInfo.setText(getString(R.string.default_hyphon));
    }

    @Override
    public void onClick(View v) {
        // Stop Test closes the screen. Tapping the unit label flips the stored unit between KPH
        // and MPH.
        switch (v.getId()) {
            case R.id.idBtnStopTest:
                finish();
                break;
            case R.id.idTvSpeedMeasureUnit:
                String speed = "0";
                try {
                    // Takes the first space-separated token of the shown speed. For "12.50 km/h"
                    // the token is "12.50". If the text is still the hyphen placeholder, the token
                    // is the hyphen itself.
                    String[] speedArray = idTvSpeedInfo.getText().toString().split(" ");
                    if (speedArray.length > 0) {
                        speed = speedArray[0];
                    }
                } catch (Exception e) {

                }
                // The number is not converted here. It is shown again with the new unit's format
                // string, and the next updateSpeedAndAccuracy call computes it fresh in the stored
                // unit.
                if (SessionManagement.getStringValue(getActivity(), "speed_unit", getString(R.string.KPH)).equalsIgnoreCase(getString(R.string.KPH))) {
                    SessionManagement.setStringValue(getActivity(), "speed_unit", getString(R.string.MPH));
                    idTvSpeedMeasureUnit.setText(getString(R.string.MPH));
                    idTvSpeedInfo.setText(getString(R.string.speed_mph, speed));
                }
                else {
                    SessionManagement.setStringValue(getActivity(), "speed_unit", getString(R.string.KPH));
                    idTvSpeedMeasureUnit.setText(getString(R.string.KPH));
                    idTvSpeedInfo.setText(getString(R.string.speed_kph, speed));
                }
                break;
        }
    }

    /**
     * Returns this activity, so code inside anonymous classes and lambdas can use it as the
     * Context.
     */
    private AppCompatActivity getActivity() {
        return this;
    }

    @Override
    public void onStartScan() {

    }

    /**
     * Handles one scan result from MokoService. Only the beacon under test updates the battery and
     * signal rows.
     */
    @Override
    public void onScanDevice(DeviceInfo device) {
        BeaconInfo deviceInfo = new BeaconInfoParseableImpl().parseDeviceInfo(device);

        // Results that BeaconInfoParseableImpl cannot parse are dropped.
        if (deviceInfo == null)
            return;

        try {
            String validDeviceDetail = deviceInfo.uuid + "***" + deviceInfo.major + "***" + deviceInfo.minor;
            // Builds the same uuid***major***minor key as updateSensorAndDeviceSelectionUI. The
            // comparison ignores case.
            if (globalSensorDetail.equalsIgnoreCase(validDeviceDetail)) {
                int percentage = Utility.getActualPercentageOfBattery(deviceInfo.batteryPower);
                // A converted percentage of 0 is shown as "<10%".
                if (percentage == 0) {
                    idTvSensorBatteryInfo.setText("Sensor Battery: <10%");
                }
                else {
                    idTvSensorBatteryInfo.setText("Sensor Battery: " + percentage + "%");
                }
                String signal = "";
                int rssi = deviceInfo.rssi;
                // RSSI bands: -85 dBm or lower is LOW (red), above -85 up to -75 is FAIR (yellow),
                // and above -75 is GOOD (green). For example, -80 gives FAIR.
                if (rssi <= -85) {
                    signal = "LOW";
                    idTvSensorSignalInfo.setTextColor(getResources().getColor(R.color.google_red));
                } else if (-85 < rssi && rssi <= -75) {
                    signal = "FAIR";
                    idTvSensorSignalInfo.setTextColor(getResources().getColor(R.color.google_yellow));
                } else if (-75 < rssi) {
                    signal = "GOOD";
                    idTvSensorSignalInfo.setTextColor(getResources().getColor(R.color.google_green));
                }
                idTvSensorSignalInfo.setText("Sensor Signal: " + signal);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public void onStopScan() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing means the test never started, so the location service was not
        // bound.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else {
            unbindService(mLocationServiceConnection);
        }
        // With no client the service's updates no longer reach this screen.
        if (checkDistanceIntentService != null) {
            checkDistanceIntentService.registerClient(null);
        }
        if (mBeaconService != null) {
            mBeaconService.stopScanDevice();
        }
        unbindService(mServiceConnection);
        trackingStatusHandler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        realm.close();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Receives MokoService's local binder and keeps the service instance for scanning.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBeaconService = ((MokoService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    // Binds the check distance location service and registers this screen as its client
    private final ServiceConnection mLocationServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            CheckDistanceIntentService.LocalBinder binder = (CheckDistanceIntentService.LocalBinder) iservice;
            checkDistanceIntentService = binder.getService();
            checkDistanceIntentService.registerClient(getActivity());
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    public void updateSensorAndDeviceSelectionUI(BeaconConfig beaconConfig, Device device) {
        if (beaconConfig != null) {
            globalSensorDetail = beaconConfig.getUuid() + "***" + beaconConfig.getMajor() + "***" + beaconConfig.getMinor();
            // Looks up the garage by the config's garage id. If either the garage or the device is
            // missing, only the sensor's Bluetooth name is shown.
            Garage garage = realm.where(Garage.class).equalTo("id", beaconConfig.getGarage_id()).findFirst();
            if (garage != null && device != null) {
                idTvBeaconInfo.setText(device.getDevice_name() + " -> " + garage.getGarageName() + " (" + beaconConfig.getVehicle_name() + ")");
            }
            else {
                idTvBeaconInfo.setText(beaconConfig.getBluetooth_name());
            }
        }
    }

    @Override
    public void updateSpeedAndAccuracy(double speed, float accuracy) {
        if (SessionManagement.getStringValue(getActivity(), "speed_unit", getString(R.string.KPH)).equalsIgnoreCase(getString(R.string.KPH))) {
            idTvSpeedInfo.setText(getString(R.string.speed_kph, String.format("%.02f", speed)));
        }
        else {
            // Under MPH, speed is divided by 1.609 and shown with the speed_mph format. For
            // example, 16.09 shows as "10.00".
            idTvSpeedInfo.setText(getString(R.string.speed_mph, String.format("%.02f", (speed / 1.609))));
        }
        // Multiplies by 3.28 and labels the result in feet. For example, 10 becomes "32.80 ft".
        double feetKeepAccuracy = accuracy * 3.28;
        idTvAccuracyInfo.setText(getString(R.string.accuracy, String.format("%.02f", feetKeepAccuracy) + " ft"));

        // The colour is based on the raw value. Values strictly between 0 and 20 are green, and
        // values strictly between 20 and 70 are yellow. Anything else, including 0, exactly 20 and
        // 70 or above, is red.
        if (accuracy > 0 && accuracy < 20) {
            idTvAccuracyInfo.setTextColor(getResources().getColor(R.color.google_green));
        }
        else if (accuracy > 20 && accuracy < 70) {
            idTvAccuracyInfo.setTextColor(getResources().getColor(R.color.google_yellow));
        }
        else {
            idTvAccuracyInfo.setTextColor(getResources().getColor(R.color.google_red));
        }
        // A speed of 2 or more shows "tracking" and cancels any pending "not tracking" update. A
        // slower speed posts that update 10 s ahead, and each further slow update posts another. A
        // single fast update clears them all.
        if (speed >= 2) {
            idTvTrackingInfo.setText(getString(R.string.tracking));
            idTvTrackingInfo.setTextColor(getResources().getColor(R.color.google_green));
            trackingStatusHandler.removeCallbacksAndMessages(null);
        }
        else {
            trackingStatusHandler.postDelayed(() -> {
                idTvTrackingInfo.setText(getString(R.string.not_tracking));
                idTvTrackingInfo.setTextColor(getResources().getColor(R.color.google_red));
            }, 10000L);
        }
    }

    @Override
    public void updateRidingStatus(String status) {
        // Status is matched ignoring case. "GO" points the arrow forward as "leaving", "COME"
        // turns it 180° as "arriving", and any other value hides it.
        if (status.equalsIgnoreCase("GO")) {
            idIvRidingStatusInfo.setRotation(0f);
            idIvRidingStatusInfo.setVisibility(View.VISIBLE);
            idTvRidingStatusTextInfo.setText(getString(R.string.leaving));
        }
        else if (status.equalsIgnoreCase("COME")) {
            idIvRidingStatusInfo.setRotation(180f);
            idIvRidingStatusInfo.setVisibility(View.VISIBLE);
            idTvRidingStatusTextInfo.setText(getString(R.string.arriving));
        }
        else {
            idIvRidingStatusInfo.setVisibility(View.INVISIBLE);
            idTvRidingStatusTextInfo.setText(getString(R.string.start_driving));
        }
    }

    @Override
    public void updateFeetDistance(int distance) {
        idTvDistanceInfo.setText("" + distance + " feet");
    }

    @Override
    public void updateDoorOpenClose(String status) {
        // status must parse as an integer, or Integer.parseInt throws NumberFormatException. Any
        // value above 0 reads as opened, and 0 or less reads as closed.
        idTvActionInfo.setText("Door " + ((Integer.parseInt(status) > 0) ? "opened" : "closed") + " successfully");

        // Swaps the ongoing panel for the hold panel during a 60 s countdown that ticks every
        // second. For example, 42000 ms left shows "42 Sec". When it ends, the ongoing panel
        // returns.
        idLLHoldInterval.setVisibility(View.VISIBLE);
        idLLOnGoingWrapper.setVisibility(View.GONE);

        countDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                idTvHolderTimer.setText("" + (millisUntilFinished / 1000) + " Sec");
            }

            public void onFinish() {
                idLLHoldInterval.setVisibility(View.GONE);
                idLLOnGoingWrapper.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    @Override
    public void updateDoorOpenCloseTry(String status) {
        idTvActionInfo.setText(status);
    }

    @Override
    public void stopTest() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        Toast.makeText(getActivity(), "Stop diagnostic tool due to Sensor/Vehicle bluetooth gone", Toast.LENGTH_SHORT).show();
        finish();
    }
}
