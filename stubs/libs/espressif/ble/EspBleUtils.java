package libs.espressif.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for EspBleUtils of Espressif's BluFi app library: starts and stops a BLE scan that
 * reports to a ScanListener.
 */
public class EspBleUtils {
    private static final Map<ScanListener, ScanCallback> sCallbacks = new HashMap<>();

    private static BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    /**
     * Returns false when Bluetooth is off; the listener then hears nothing.
     */
    public static synchronized boolean startScanBle(ScanListener listener) {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null || sCallbacks.containsKey(listener))
            return false;
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                listener.onLeScan(device, result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        };
        sCallbacks.put(listener, callback);
        scanner.startScan(callback);
        return true;
    }

    /**
     * May be called from any thread, and again after the scan has stopped.
     */
    public static synchronized void stopScanBle(ScanListener listener) {
        ScanCallback callback = sCallbacks.remove(listener);
        BluetoothLeScanner scanner = getScanner();
        if (callback != null && scanner != null)
            scanner.stopScan(callback);
    }
}
