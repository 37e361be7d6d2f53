/*
 * Watches the accelerometer while started and tells one registered client when the device starts
 * moving and when it has been still for two minutes. onCreate finds the sensor and sets baseline
 * values. onStartCommand registers the listener and arms the first two-minute timer. Each reading
 * that passes the filter in onSensorChanged reports movement and rearms that timer. A client
 * binds, gets the instance through LocalBinder and calls registerClient; onDestroy unregisters the
 * listener and drops pending timers.
 */
package com.calralor.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.calralor.AppConstant;
import com.calralor.interfaces.OnMovementServiceCallback;
import com.calralor.utility.Utils;

import java.text.SimpleDateFormat;

public class MovementService extends Service implements SensorEventListener {
    private static final String TAG = "MovementService";

    /**
     * Copy of the latest raw reading; its three axes still include gravity.
     */
    private float[] mGravity;
    /**
     * Compared with 1 in onSensorChanged; it decays by 0.9 per reading while the magnitude holds
     * steady.
     */
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity

    private IBinder mBinder = new LocalBinder();
    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * service; every stop timer and every removal goes through it.
     */
    private Handler handler = new Handler();
    /**
     * Every use checks for null because timers and readings can arrive before a client registers.
     */
    private OnMovementServiceCallback callback;

    SimpleDateFormat dateFormat;
    private SensorManager sensorMan;
    private Sensor accelerometer;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(AppConstant.MOVEMENT_SERVICE_ID, NotificationService.notificationForService(this));

        sensorMan = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorMan.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);

        mAccel = 0.00f;
        // Both magnitudes start at standard gravity so that the first reading of a resting device
        // gives a delta near zero. Starting from zero would give a delta of about 9.8, which would
        // report movement at once.
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SS");
    }

    public void registerClient(Context context) {
        // The context must implement OnMovementServiceCallback or the cast throws
        // ClassCastException; a null context casts to null and is skipped.
        callback = (OnMovementServiceCallback) context;
        if (callback != null) {
            callback.startMovementTracking();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sensorMan.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        Utils.appendLog(this, TAG, "Movement Service started", AppConstant.COLOR_RED);

        // report that movement stopped if no movement is detected in the next 2 minutes
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.movementStopped();
                }
            }
        }, 2 * 60 * 1000);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.appendLog(this, TAG, "Movement Service stopped", AppConstant.COLOR_RED);
        sensorMan.unregisterListener(this);
        // Dropping every handler message keeps a pending two-minute timer from calling
        // movementStopped after the service is gone.
        handler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            stopForeground(true);
    }

    /**
     * Returned from onBind; a client in the same process casts the IBinder to this type, calls
     * getService, then calls registerClient.
     */
    public class LocalBinder extends Binder {
        public MovementService getService() {
            return MovementService.this;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values.clone();

            float x = mGravity[0];
            float y = mGravity[1];
            float z = mGravity[2];

            mAccelLast = mAccelCurrent;
            mAccelCurrent = (float) Math.sqrt((x * x) + (y * y) + (z * z));
            float delta = mAccelCurrent - mAccelLast;
            // At rest the delta is about 0 and this shrinks by 10% per reading. When the magnitude
            // jumps from 9.81 to 11.0, the delta of 1.19 makes it 1.19. If the magnitude then
            // holds, it falls to 1.07 and then 0.96, so movement is reported for two readings.
            mAccel = mAccel * 0.9f + delta; // perform low-cut filter

            if (mAccel > 1) {
                // Clearing every pending message, including the timer from onStartCommand, and
                // posting a new one restarts the countdown. As a result, movementStopped fires
                // only after two minutes with no filtered value above 1.
                handler.removeCallbacksAndMessages(null);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.movementStopped();
                        }
                    }
                }, 2 * 60 * 1000);

                if (callback != null) {
                    callback.movementDetected();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
