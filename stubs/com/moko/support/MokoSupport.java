package com.moko.support;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.moko.support.callback.MokoResponseCallback;
import com.moko.support.callback.MokoScanDeviceCallback;
import com.moko.support.entity.DeviceInfo;
import com.moko.support.entity.OrderType;
import com.moko.support.task.OrderTask;
import com.moko.support.utils.MokoUtils;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Stands in for the MOKO beacon SDK's MokoSupport: the BLE scan, the GATT connection to one beacon
 * and a queue of orders run one at a time, over Android's Bluetooth API.
 */
public class MokoSupport {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * An order without an answer after this long is reported as timed out and the next one runs.
     */
    private static final long ORDER_TIMEOUT = 3000;

    private static MokoSupport INSTANCE;

    // GATT callbacks arrive on a binder thread; everything is handed to the main thread.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<OrderTask> mOrders = new LinkedList<>();
    private final LinkedList<BluetoothGattCharacteristic> mNotifyQueue = new LinkedList<>();
    private ScanCallback mScanCallback;
    private MokoScanDeviceCallback mScanDeviceCallback;
    private BluetoothGatt mGatt;
    private MokoResponseCallback mResponseCallback;
    private OrderTask mCurrent;

    private final Runnable mTimeout = () -> {
        OrderTask task = mCurrent;
        if (task != null) {
            mResponseCallback.onOrderTimeout(task.orderType);
            nextOrder();
        }
    };

    public static synchronized MokoSupport getInstance() {
        if (INSTANCE == null)
            INSTANCE = new MokoSupport();
        return INSTANCE;
    }

    public boolean isBluetoothOpen() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private BluetoothLeScanner getScanner() {
        return isBluetoothOpen() ? BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() : null;
    }

    /**
     * Runs until stopScanDevice. Without a scanner (Bluetooth off) the scan starts and stops at once.
     */
    public void startScanDevice(MokoScanDeviceCallback callback) {
        stopScanDevice();
        BluetoothLeScanner scanner = getScanner();
        callback.onStartScan();
        if (scanner == null) {
            callback.onStopScan();
            return;
        }
        mScanDeviceCallback = callback;
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                DeviceInfo device = new DeviceInfo();
                device.name = result.getDevice().getName();
                device.mac = result.getDevice().getAddress();
                device.rssi = result.getRssi();
                device.scanRecord = result.getScanRecord() == null ? "" : MokoUtils.bytesToHexString(result.getScanRecord().getBytes());
                callback.onScanDevice(device);
            }
        };
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, mScanCallback);
    }

    /**
     * Does nothing when no scan is running, so it may be called again after a scan has ended.
     */
    public void stopScanDevice() {
        if (mScanCallback == null)
            return;
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null)
            scanner.stopScan(mScanCallback);
        MokoScanDeviceCallback callback = mScanDeviceCallback;
        mScanCallback = null;
        mScanDeviceCallback = null;
        callback.onStopScan();
    }

    /**
     * Connects, discovers the services and turns on the notifications of the password and command
     * characteristics before reporting onConnectSuccess.
     */
    public void connDevice(Context context, String address, MokoResponseCallback callback) {
        disConnectBle();
        mResponseCallback = callback;
        if (!isBluetoothOpen()) {
            mHandler.post(callback::onDisConnected);
            return;
        }
        mGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false, mGattCallback);
    }

    /**
     * Closes the connection without calling onDisConnected and drops the orders still queued.
     */
    public void disConnectBle() {
        mHandler.removeCallbacks(mTimeout);
        mOrders.clear();
        mNotifyQueue.clear();
        mCurrent = null;
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Queues the orders behind any still running; onOrderFinish follows when the queue is empty.
     * Before the first connDevice there is no one to answer, and nothing is queued.
     */
    public void sendOrder(OrderTask... orderTasks) {
        if (mResponseCallback == null)
            return;
        for (OrderTask task : orderTasks) {
            mOrders.offer(task);
        }
        if (mCurrent == null)
            nextOrder();
    }

    private void nextOrder() {
        mHandler.removeCallbacks(mTimeout);
        mCurrent = mOrders.poll();
        if (mCurrent == null) {
            if (mResponseCallback != null)
                mResponseCallback.onOrderFinish();
            return;
        }
        // An order that cannot be sent (not connected, no such characteristic) times out at once.
        BluetoothGattCharacteristic characteristic = findCharacteristic(mCurrent.orderType.getUuid());
        if (characteristic == null) {
            mHandler.post(mTimeout);
            return;
        }
        if (mCurrent.data == null) {
            mGatt.readCharacteristic(characteristic);
        } else {
            characteristic.setValue(mCurrent.data);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mGatt.writeCharacteristic(characteristic);
        }
        mHandler.postDelayed(mTimeout, ORDER_TIMEOUT);
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        if (mGatt == null)
            return null;
        for (BluetoothGattService service : mGatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null)
                return characteristic;
        }
        return null;
    }

    private void answer(UUID uuid, byte[] value, boolean notified) {
        OrderTask task = mCurrent;
        if (task == null || !task.orderType.getUuid().equals(uuid) || task.answersByNotification() != notified)
            return;
        mResponseCallback.onOrderResult(task.orderType, value);
        nextOrder();
    }

    private void enableNextNotification() {
        BluetoothGattCharacteristic characteristic = mNotifyQueue.poll();
        if (characteristic == null) {
            mResponseCallback.onConnectSuccess();
            return;
        }
        mGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
        if (descriptor == null) {
            enableNextNotification();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!mGatt.writeDescriptor(descriptor))
            enableNextNotification();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(() -> {
                if (gatt != mGatt)
                    return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    disConnectBle();
                    mResponseCallback.onDisConnected();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> {
                if (gatt != mGatt)
                    return;
                for (OrderType type : new OrderType[]{OrderType.changePassword, OrderType.writeAndNotify}) {
                    BluetoothGattCharacteristic characteristic = findCharacteristic(type.getUuid());
                    if (characteristic != null)
                        mNotifyQueue.offer(characteristic);
                }
                enableNextNotification();
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(() -> {
                if (gatt == mGatt)
                    enableNextNotification();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            mHandler.post(() -> {
                if (gatt == mGatt && status == BluetoothGatt.GATT_SUCCESS)
                    answer(characteristic.getUuid(), value, false);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(() -> {
                OrderTask task = mCurrent;
                if (gatt == mGatt && status == BluetoothGatt.GATT_SUCCESS && task != null)
                    answer(characteristic.getUuid(), task.data, false);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            mHandler.post(() -> {
                if (gatt == mGatt)
                    answer(characteristic.getUuid(), value, true);
            });
        }
    };
}
