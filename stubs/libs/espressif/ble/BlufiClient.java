/*
 * Runs one BluFi station setup over GATT: configure closes any earlier connection, arms the
 * 30-second timeout and connects. The GATT callbacks are each reposted to the main thread and
 * ignored once their gatt is no longer the current one. They request a 512-byte MTU, discover the
 * service, enable notifications, then queue the opmode, SSID, password and connect frames, written
 * one per successful write confirmation. A connected or failed station state, an error frame, a
 * lost connection, a failed write or the timeout ends the run through finish, which closes before
 * calling back.
 */
package libs.espressif.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Stands in for Espressif's BluFi client for the one job the app gives it: hand a device the
 * station SSID and password over BluFi and tell whether the device joined that network. Frames go
 * without encryption or checksum; frames longer than the MTU allows are sent in fragments.
 */
public class BlufiClient {

    public interface Callback {
        /**
         * Called once, on the main thread; the connection is closed by then.
         */
        void onWifiConfigured(boolean success, String message);
    }

    private static final UUID SERVICE = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    private static final UUID CHAR_WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    private static final UUID CHAR_NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long TIMEOUT = 30000L;

    // Frame type is the low two bits of the first byte, the subtype the six above them.
    private static final int TYPE_CTRL = 0;
    private static final int TYPE_DATA = 1;
    private static final int CTRL_SET_OPMODE = 0x02;
    private static final int CTRL_CONNECT_WIFI = 0x03;
    private static final int DATA_STA_SSID = 0x02;
    private static final int DATA_STA_PASSWORD = 0x03;
    private static final int DATA_WIFI_STATE = 0x0f;
    private static final int DATA_ERROR = 0x12;
    private static final int OPMODE_STA = 0x01;
    private static final int FRAME_CTRL_FRAGMENT = 0x10;
    // Station states in the Wi-Fi state report.
    private static final int STA_CONNECTED = 0x00;
    private static final int STA_FAILED = 0x01;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<byte[]> mWrites = new LinkedList<>();
    private final Context mContext;
    private final BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteChar;
    private Callback mCallback;
    private String mSsid;
    private String mPassword;
    private int mSequence;
    private int mMtu = 23;

    private final Runnable mTimeout = () -> finish(false, "The device did not answer in time");

    public BlufiClient(Context context, BluetoothDevice device) {
        mContext = context.getApplicationContext();
        mDevice = device;
    }

    /**
     * Connects, sends station mode, SSID and password, asks the device to join, and waits for its
     * Wi-Fi state report.
     */
    public void configure(String ssid, String password, Callback callback) {
        close();
        mSsid = ssid;
        mPassword = password;
        mCallback = callback;
        mSequence = 0;
        mHandler.postDelayed(mTimeout, TIMEOUT);
        mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Drops the connection; the callback is not called afterwards.
     */
    public void close() {
        mHandler.removeCallbacks(mTimeout);
        mCallback = null;
        mWrites.clear();
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    private void finish(boolean success, String message) {
        Callback callback = mCallback;
        close();
        if (callback != null)
            callback.onWifiConfigured(success, message);
    }

    private void queueFrame(int type, int subtype, byte[] data) {
        // 3 bytes of ATT header and 4 of BluFi header; the length field holds at most 255.
        int maxData = Math.min(mMtu - 7, 255);
        int offset = 0;
        do {
            int remaining = data.length - offset;
            boolean fragment = remaining > maxData;
            int chunk = fragment ? maxData - 2 : remaining;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(subtype << 2 | type);
            frame.write(fragment ? FRAME_CTRL_FRAGMENT : 0);
            frame.write(mSequence++ & 0xff);
            if (fragment) {
                // A fragment starts with the length of the content still to come, this one included.
                frame.write(chunk + 2);
                frame.write(remaining & 0xff);
                frame.write(remaining >> 8 & 0xff);
            } else {
                frame.write(chunk);
            }
            frame.write(data, offset, chunk);
            offset += chunk;
            mWrites.offer(frame.toByteArray());
        } while (offset < data.length);
    }

    private void writeNext() {
        byte[] frame = mWrites.poll();
        if (frame == null || mGatt == null)
            return;
        mWriteChar.setValue(frame);
        mWriteChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!mGatt.writeCharacteristic(mWriteChar))
            finish(false, "Could not write to the device");
    }

    private void onServicesReady(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERVICE);
        BluetoothGattCharacteristic notifyChar = service == null ? null : service.getCharacteristic(CHAR_NOTIFY);
        mWriteChar = service == null ? null : service.getCharacteristic(CHAR_WRITE);
        if (mWriteChar == null || notifyChar == null) {
            finish(false, "The device offers no BluFi service");
            return;
        }
        gatt.setCharacteristicNotification(notifyChar, true);
        BluetoothGattDescriptor descriptor = notifyChar.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (gatt.writeDescriptor(descriptor))
                return;
        }
        sendWifiSettings();
    }

    private void sendWifiSettings() {
        queueFrame(TYPE_CTRL, CTRL_SET_OPMODE, new byte[]{OPMODE_STA});
        queueFrame(TYPE_DATA, DATA_STA_SSID, mSsid.getBytes(StandardCharsets.UTF_8));
        queueFrame(TYPE_DATA, DATA_STA_PASSWORD, mPassword.getBytes(StandardCharsets.UTF_8));
        queueFrame(TYPE_CTRL, CTRL_CONNECT_WIFI, new byte[0]);
        writeNext();
    }

    private void onNotification(byte[] frame) {
        if (frame == null || frame.length < 4)
            return;
        int type = frame[0] & 0x03;
        int subtype = (frame[0] & 0xff) >> 2;
        int length = Math.min(frame[3] & 0xff, frame.length - 4);
        if (type != TYPE_DATA)
            return;
        if (subtype == DATA_WIFI_STATE && length >= 2) {
            int staState = frame[5] & 0xff;
            if (staState == STA_CONNECTED)
                finish(true, "");
            else if (staState == STA_FAILED)
                finish(false, "The device could not join " + mSsid);
        } else if (subtype == DATA_ERROR) {
            finish(false, "The device reported error " + (length > 0 ? frame[4] & 0xff : -1));
        }
    }

    // GATT callbacks arrive on a binder thread; each is handed to the main thread.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(() -> {
                if (gatt != mGatt)
                    return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!gatt.requestMtu(512))
                        gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    finish(false, "The connection to the device was lost");
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mHandler.post(() -> {
                if (gatt != mGatt)
                    return;
                if (status == BluetoothGatt.GATT_SUCCESS)
                    mMtu = mtu;
                gatt.discoverServices();
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> {
                if (gatt == mGatt)
                    onServicesReady(gatt);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(() -> {
                if (gatt == mGatt)
                    sendWifiSettings();
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mHandler.post(() -> {
                if (gatt != mGatt)
                    return;
                if (status == BluetoothGatt.GATT_SUCCESS)
                    writeNext();
                else
                    finish(false, "Could not write to the device");
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            mHandler.post(() -> {
                if (gatt == mGatt && CHAR_NOTIFY.equals(characteristic.getUuid()))
                    onNotification(value);
            });
        }
    };
}
