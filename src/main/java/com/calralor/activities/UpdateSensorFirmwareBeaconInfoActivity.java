/*
 * Checks the sensor details passed in and fills the info text, using "-" for any missing value. It
 * enables the update button only when a MAC address is known. A tap downloads the package into the
 * cache directory with Ion, drops the existing BLE link, and starts DfuService against that
 * address. A progress listener registered for the activity's lifetime drives the progress bar and
 * status text. The button is disabled while work runs and enabled again on download failure, abort
 * or error, and a completed update finishes the screen.
 */
package com.calralor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calralor.R;
import com.calralor.model.mokobeacon_model.BeaconParam;
import com.calralor.service.DfuService;
import com.calralor.utility.Constants;
import com.calralor.utility.ToastUtils;
import com.koushikdutta.ion.Ion;
import com.moko.support.MokoSupport;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Shows what the connected sensor reported (EXTRA_KEY_DEVICE_PARAM) and updates its firmware:
 * the DFU package is downloaded from SENSOR_FRM_UPDATE_URL and sent to the sensor with the Nordic
 * DFU service. Leaving this screen, whether after the update or not, also closes the search
 * screen that opened it.
 */
public class UpdateSensorFirmwareBeaconInfoActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String FIRMWARE_URL = Constants.SENSOR_FRM_UPDATE_URL + "/firmware.zip";

    private BeaconParam mBeaconParam;
    private Button updateButton;
    private ProgressBar progressBar;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_sensor_firmware_beacon_info);
        // Without the parameter the screen finishes before any view is looked up.
        mBeaconParam = (BeaconParam) getIntent().getSerializableExtra("EXTRA_KEY_DEVICE_PARAM");
        if (mBeaconParam == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.sensor_update));
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.idTvDfuHelp).setOnClickListener(this);
        updateButton = findViewById(R.id.idBtnUpdateSensorFirmware);
        updateButton.setOnClickListener(this);
        progressBar = findViewById(R.id.idPbDfuProgress);
        statusText = findViewById(R.id.idTvDfuStatus);

        // The same MAC address is shown in the info text and used as the DFU target in startDfu.
        String mac = mBeaconParam.iBeaconMAC;
        ((TextView) findViewById(R.id.idTvSensorInfo)).setText(getString(R.string.sensor_firmware_info,
                text(mBeaconParam.iBeaconName), text(mac), text(mBeaconParam.beaconInfo.firmwareVersion),
                text(mBeaconParam.beaconInfo.hardwareVersion), text(mBeaconParam.beaconInfo.softVersion),
                text(mBeaconParam.battery)));
        // Without the sensor's address there is nothing to update.
        updateButton.setEnabled(mac != null);

        // Registered only once the parameter is present, and unregistered in onDestroy.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    private static String text(String value) {
        return value == null ? "-" : value;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.img_back) {
            finish();
        } else if (id == R.id.idTvDfuHelp) {
            startActivity(new Intent(this, IntroductionDFU.class));
        } else if (id == R.id.idBtnUpdateSensorFirmware) {
            downloadFirmware();
        }
    }

    private void downloadFirmware() {
        // Disabled so a second tap cannot start another download or DFU run. Only a failure path
        // enables it again.
        updateButton.setEnabled(false);
        statusText.setText(getString(R.string.downloading_));
        // The same cache file is used every time, so each download overwrites the previous
        // package.
        File file = new File(getCacheDir(), "sensor_firmware.zip");
        Ion.with(this)
                .load(FIRMWARE_URL)
                .write(file)
                .setCallback((e, downloadedFile) -> {
                    // A result arriving after the screen has started finishing leaves the views
                    // and the sensor alone.
                    if (isFinishing())
                        return;
                    if (e != null) {
                        statusText.setText(getString(R.string.error_on_download_the_file));
                        updateButton.setEnabled(true);
                        return;
                    }
                    // DFU starts only after a download without error, using the file Ion wrote.
                    startDfu(downloadedFile);
                });
    }

    private void startDfu(File firmware) {
        // The search screen's connection to the sensor is closed first; the DFU service makes its
        // own.
        MokoSupport.getInstance().disConnectBle();
        progressBar.setProgress(0);
        statusText.setText(getString(R.string.dialog_connecting));
        // DfuService names no notification target, so the service runs without notifications.
        new DfuServiceInitiator(mBeaconParam.iBeaconMAC)
                .setDeviceName(mBeaconParam.iBeaconName)
                .setKeepBond(false)
                .setForeground(false)
                .setDisableNotification(true)
                .setZip(firmware.getAbsolutePath())
                .start(this, DfuService.class);
    }

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // The DFU library reports the percentage as 0 to 100, which suits the bar's default
            // maximum of 100.
            progressBar.setProgress(percent);
            statusText.setText(getString(R.string.sensor_firmware_progress, percent));
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            ToastUtils.showToast(UpdateSensorFirmwareBeaconInfoActivity.this, getString(R.string.sensor_firmware_updated));
            // After a successful update there is nothing left to do here, so the screen closes.
            finish();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            statusText.setText(getString(R.string.please_try_again));
            updateButton.setEnabled(true);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            statusText.setText(getString(R.string.sensor_firmware_failed, message));
            updateButton.setEnabled(true);
        }
    };
}
