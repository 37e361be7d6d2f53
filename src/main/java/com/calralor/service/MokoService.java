package com.calralor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.moko.support.MokoSupport;
import com.moko.support.callback.MokoResponseCallback;
import com.moko.support.callback.MokoScanDeviceCallback;
import com.moko.support.entity.OrderType;
import com.moko.support.task.OrderTask;

/**
 * Bound service through which the sensor screens scan for beacons, connect to one and read or
 * write its parameters. Connection and order results go out as broadcasts to this app.
 */
public class MokoService extends Service implements MokoResponseCallback {

    public static final String ACTION_CONNECT_SUCCESS = "com.moko.beacon.ACTION_CONNECT_SUCCESS";
    public static final String ACTION_CONNECT_DISCONNECTED = "com.moko.beacon.ACTION_CONNECT_DISCONNECTED";
    public static final String ACTION_RESPONSE_SUCCESS = "com.moko.beacon.ACTION_RESPONSE_SUCCESS";
    public static final String ACTION_RESPONSE_TIMEOUT = "com.moko.beacon.ACTION_RESPONSE_TIMEOUT";
    public static final String ACTION_RESPONSE_FINISH = "com.moko.beacon.ACTION_RESPONSE_FINISH";
    public static final String EXTRA_KEY_RESPONSE_ORDER_TYPE = "EXTRA_KEY_RESPONSE_ORDER_TYPE";
    public static final String EXTRA_KEY_RESPONSE_VALUE = "EXTRA_KEY_RESPONSE_VALUE";

    /**
     * Bytes written to the command characteristic to ask for the run time and the chip model.
     */
    private static final byte[] ORDER_RUNTIME = {(byte) 0xea, 0x59, 0x00, 0x00};
    private static final byte[] ORDER_CHIP_MODEL = {(byte) 0xea, 0x5b, 0x00, 0x00};

    private final IBinder mBinder = new LocalBinder();
    /**
     * The screens post their scan timeouts here.
     */
    public Handler mHandler;
    /**
     * Only orders sent through sendOrder end with ACTION_RESPONSE_FINISH; the read of
     * getReadableData does not, so a screen can take its end as "the write is done".
     */
    private boolean mReportFinish;

    public class LocalBinder extends Binder {
        public MokoService getService() {
            return MokoService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        MokoSupport.getInstance().stopScanDevice();
        MokoSupport.getInstance().disConnectBle();
        super.onDestroy();
    }

    public void startScanDevice(MokoScanDeviceCallback callback) {
        MokoSupport.getInstance().startScanDevice(callback);
    }

    public void stopScanDevice() {
        MokoSupport.getInstance().stopScanDevice();
    }

    public void connDevice(String mac) {
        MokoSupport.getInstance().connDevice(this, mac, this);
    }

    /**
     * Reads every parameter the screens show, then sends the password last: its answer (00 when
     * accepted) tells the screen that the values before it have arrived.
     */
    public void getReadableData(String password) {
        mReportFinish = false;
        OrderType[] reads = {OrderType.battery, OrderType.softVersion, OrderType.firmname, OrderType.devicename,
                OrderType.iBeaconDate, OrderType.hardwareVersion, OrderType.firmwareVersion, OrderType.iBeaconUuid,
                OrderType.major, OrderType.minor, OrderType.measurePower, OrderType.transmission,
                OrderType.broadcastingInterval, OrderType.serialID, OrderType.iBeaconName, OrderType.connectionMode,
                OrderType.iBeaconMac};
        OrderTask[] tasks = new OrderTask[reads.length + 3];
        for (int i = 0; i < reads.length; i++) {
            tasks[i] = new OrderTask(reads[i], null);
        }
        tasks[reads.length] = new OrderTask(OrderType.writeAndNotify, ORDER_RUNTIME);
        tasks[reads.length + 1] = new OrderTask(OrderType.writeAndNotify, ORDER_CHIP_MODEL);
        tasks[reads.length + 2] = new OrderTask(OrderType.changePassword, password.getBytes());
        MokoSupport.getInstance().sendOrder(tasks);
    }

    public void sendOrder(OrderTask... orderTasks) {
        mReportFinish = true;
        MokoSupport.getInstance().sendOrder(orderTasks);
    }

    /**
     * One byte: the transmission level.
     */
    public OrderTask setTransmission(int transmission) {
        return new OrderTask(OrderType.transmission, new byte[]{(byte) transmission});
    }

    /**
     * One byte: the interval in units of 100 ms.
     */
    public OrderTask setBroadcastingInterval(int broadcastingInterval) {
        return new OrderTask(OrderType.broadcastingInterval, new byte[]{(byte) broadcastingInterval});
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onConnectSuccess() {
        broadcast(new Intent(ACTION_CONNECT_SUCCESS));
    }

    @Override
    public void onDisConnected() {
        broadcast(new Intent(ACTION_CONNECT_DISCONNECTED));
    }

    @Override
    public void onOrderResult(OrderType orderType, byte[] value) {
        Intent intent = new Intent(ACTION_RESPONSE_SUCCESS);
        intent.putExtra(EXTRA_KEY_RESPONSE_ORDER_TYPE, orderType);
        intent.putExtra(EXTRA_KEY_RESPONSE_VALUE, value);
        broadcast(intent);
    }

    @Override
    public void onOrderTimeout(OrderType orderType) {
        Intent intent = new Intent(ACTION_RESPONSE_TIMEOUT);
        intent.putExtra(EXTRA_KEY_RESPONSE_ORDER_TYPE, orderType);
        broadcast(intent);
    }

    @Override
    public void onOrderFinish() {
        if (mReportFinish)
            broadcast(new Intent(ACTION_RESPONSE_FINISH));
    }
}
