package libs.espressif.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Stands in for the scan listener of Espressif's BluFi app library: one call per advertisement.
 */
public interface ScanListener {
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
