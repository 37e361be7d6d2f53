package com.moko.support.callback;

import com.moko.support.entity.DeviceInfo;

/**
 * Stands in for the MOKO beacon SDK's scan callback. All three run on the main thread.
 */
public interface MokoScanDeviceCallback {
    void onStartScan();

    void onScanDevice(DeviceInfo device);

    void onStopScan();
}
