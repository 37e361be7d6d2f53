/*
 * Runs as a foreground Android service that follows the phone's distance from a configured garage
 * device and publishes open or close commands over MQTT according to the direction of travel. Each
 * location fix from the fused provider, or from the platform GPS provider when isGPSTestEnabled is
 * set, gets its speed converted to km/h and must reach a minimum speed before it goes to
 * processLocation. processLocation picks the matching BeaconConfig, converts the distance to feet,
 * feeds it into two rolling distance stacks and derives GO, COME or STABLE. handleDistance decides
 * whether a command is due, and setStatusCheck resends that command every 5 seconds until
 * getMessage receives the matching status reply from the event bus or the retry budget runs out.
 * When a beacon-style address stays below walking speed for ten minutes, location updates stop and
 * activity-transition recognition takes over until an activity broadcast restarts tracking.
 */
package com.calralor.service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.calralor.AppConstant;
import com.calralor.MyApplication;
import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.interfaces.OnLocationServiceCallback;
import com.calralor.model.BeaconConfig;
import com.calralor.model.Device;
import com.calralor.model.Meta;
import com.calralor.model.User;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utility;
import com.calralor.utility.Utils;
import com.calralor.ws.helper.SingletonMQTTObject;
import com.squareup.otto.Subscribe;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONObject;

/**
 * Implements the GoogleApiClient connection callbacks so that connecting the fused location
 * client, which startLocationTracking requests, ends in onConnected, and only there do fused
 * location updates actually begin.
 */
public class CheckDistanceIntentService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    List<String> deviceIds;
    User loginUser;
    /**
     * Set to false by setStatusCheck each time a command goes out and set to true by getMessage on
     * a matching status reply. The resend runnable stops at its next run once this is true.
     */
    private boolean isDeviceOnline = false;
    /**
     * Runs the resend loop posted by setStatusCheck. Its callbacks are removed when a command is
     * confirmed, abandoned or replaced, and when the service is destroyed.
     */
    Handler statusHandler = new Handler();
    /**
     * Filled only when isTest is set. processLocation then replaces the measured distance with
     * testDistances.get(testIndex) and steps testIndex through the list, wrapping back to 0 after
     * the last entry.
     */
    List<Integer> testDistances = new ArrayList<>();
    /**
     * Rolling window of up to 80 accepted distances in feet, oldest first. It drives direction
     * detection once it holds 15 entries, and it also feeds the close counter and the auto-open
     * checks. It is cleared after a confirmed or abandoned open command and after two minutes
     * without a moving fix.
     */
    ArrayList<Integer> bigStack = new ArrayList<>();
    /**
     * Rolling window of up to 10 accepted distances. It grows and is cleared together with
     * bigStack, so its size is always min(bigStack size, 10). Fewer than 5 entries keeps location
     * updates at 1 second in processLocation.
     */
    ArrayList<Integer> smallStack = new ArrayList<>();
    static final String TAG = "com.calralor.service.CheckDistanceIntentService";
    /**
     * User id appended after "*" to every published payload. If it cannot be read in onCreate, the
     * service stops itself.
     */
    private int UserId;
    private BroadcastReceiver broadcastReceiverActivityRecognition;
    /**
     * Returned from onBind so that a client bound in the same process can get this instance and
     * call registerClient on it.
     */
    private IBinder mBinder = new LocalBinder();
    /**
     * MQTT client taken lazily from SingletonMQTTObject the first time publish runs.
     */
    private MqttAndroidClient client;
    /**
     * getBeaconRefresh sets these three fields from the stored connected address. A value that
     * splits on "***" into exactly three parts supplies address, major and minor. Any other value
     * becomes the address alone, and major and minor keep whatever they held before.
     */
    private String deviceAddress;
    private String deviceMajor;
    private String deviceMinor;
    /**
     * Topic and signed payload, without the user id, of the last command sent. A positive payload
     * means open and a negative one means close. setStatusCheck resends them, and getMessage
     * compares incoming replies against them, so both must be set before setStatusCheck runs.
     */
    private String globalTopic = "";
    private String globalPayload = "";
    /**
     * Number of the resend currently in progress. It restarts at 1 for every new command and
     * whenever a loop ends.
     */
    private int totalResend = 1;
    private int testIndex = 0;
    /**
     * setStatusCheck sets these per command: 5 retries and 27000 ms for an open, 15 retries and
     * 77000 ms for a close.
     */
    private int maxRetry = 0, maxMillis = 0;
    /**
     * Counts how many times the activity-transition registration has been refreshed. Once it
     * reaches 2, the success listener stops scheduling further refreshes. handleUserActivity
     * resets it.
     */
    private int maxRetryActivityTransition = 0;
    /**
     * Start of the current tracking period. It is set at creation, after a confirmed open and when
     * an activity is detected. processLocation compares the elapsed time with
     * SERVICE_RUUNING_TIMEOUT to decide whether an automatic close is allowed.
     */
    private long locationServiceRunningMillis = 0;
    /**
     * Time the current command was first published. The resend loop gives up once the time since
     * then exceeds maxMillis.
     */
    private long firstCommandUTCMills = 0;
    /**
     * 0 means no slow period is being timed; any other value is when the current run of fused
     * fixes under 2 km/h began. Only a fused fix between 4 and 180 km/h or handleUserActivity sets
     * it back to 0, so a fix between 2 and 4 km/h neither restarts nor ends the count.
     */
    long lastInvalidLocationUpdateMillis = 0;
    /**
     * lastSentCommandMillis is set only when getMessage confirms a command. processLocation sends
     * no new command until more than waitMillisForSendNewCommand (60000 ms) has passed since then.
     * Example: a confirmation at t followed by a fix at t+45000 gives a diff of 45000, which is
     * not above 60000, so nothing is sent.
     */
    private long lastSentCommandMillis = 0, waitMillisForSendNewCommand = 60000;
    /**
     * Starts false, and in this code only handleUserActivity sets it, to true. When true, GO fixes
     * can close the door without the 60-second wait, and a GO after command_open is allowed.
     */
    private boolean isDrivingOrBicycling = false;
    /**
     * Ensures the switch from location updates to activity recognition happens only once per slow
     * period. handleUserActivity clears it again.
     */
    boolean isLocationUpdateForceStopped = false;
    /**
     * Latched to true by processLocation when Utils.get500And600CounterStatus on bigStack reports
     * enough far readings during a COME. Confirmed or abandoned commands and the two-minute stack
     * timers clear it.
     */
    boolean isAutoOpenAuthorized = false;
    /**
     * Set to true when no polygon is stored or a fix falls inside it. A later fix outside the
     * polygon does not clear it; only command results and the two-minute stack timers do.
     */
    boolean isAutoOpenPolygonAuthorized = false;
    /**
     * These are created when the slow timeout fires and are recreated on every refresh of the
     * registration. The PendingIntent starts DetectedActivitiesIntentService with request code
     * 1010 and FLAG_UPDATE_CURRENT.
     */
    ActivityRecognitionClient mActivityRecognitionClient;
    Intent mIntentService;
    PendingIntent mPendingIntent;
    /**
     * Both are fixed to false here. isTest swaps in canned distances and a forced speed of 20 km/h
     * with accuracy 2. isGPSTestEnabled selects the platform GPS LocationManager path instead of
     * the fused client.
     */
    boolean isTest = false;
    private boolean isGPSTestEnabled = false;
    /**
     * Runs the watchdog posted in onCreate, which checks the stored Bluetooth address every
     * checkIntervalMillis.
     */
    Handler beaconCheckHandler = new Handler();
    /**
     * Holds the pending refresh of the activity-transition registration. handleUserActivity and
     * onDestroy cancel it.
     */
    Handler activityTimeoutHandler = new Handler();
    /**
     * Also used as the delay before each refresh of the activity-transition registration.
     */
    int checkIntervalMillis = 5000; // 5 Seconds
    /**
     * Units as the code compares them: MAX_ACCURACY in metres against Location.getAccuracy,
     * MAX_SPEED in km/h after the listeners convert the speed, MIN_FOOT_DISTANCE in feet. The
     * timeouts are in milliseconds: 120000 is 2 minutes and 600000 is 10 minutes.
     */
    public final int MAX_ACCURACY = 100;
    public final int MAX_SPEED = 180;
    public final int MIN_FOOT_DISTANCE = 5;
    public final int SMALL_STACK_TIMEOUT = 120000;
    public final int BIG_STACK_TIMEOUT = 120000;
    public final int SERVICE_RUUNING_TIMEOUT = 120000;
    public final int STILL_ACTION_TIMEOUT = 600000; // 10 * 60 * 1000

    /**
     * Fused location client. It is built in onCreate, connected by startLocationTracking and
     * disconnected by stopLocationUpdate, so every restart of tracking goes through onConnected
     * again.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Replaced on every startLocationUpdates call. processLocation and the fused listener read its
     * interval to decide whether to switch back to 1-second updates.
     */
    LocationRequest locationRequest;
    LocationManager gpsLocationManager;
    /**
     * UI callback attached through registerClient. Every use in this class checks it for null
     * first, so the service works with no client bound.
     */
    OnLocationServiceCallback locationServiceCallback;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same LocalBinder for every bind.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * The context must implement OnLocationServiceCallback. The cast sits outside the try block,
     * so any other context throws ClassCastException to the caller.
     */
    public void registerClient(Context context) {
        locationServiceCallback = (OnLocationServiceCallback) context;
        try {
            if (deviceAddress != null && locationServiceCallback != null) {
                // An address containing ":" is looked up by uuid, ignoring case; any other address
                // is looked up by major and minor. The UI receives the config with no device.
                BeaconConfig beaconConfig = deviceAddress.contains(":") ? realm.where(BeaconConfig.class).equalTo("uuid", deviceAddress, Case.INSENSITIVE).findFirst() : realm.where(BeaconConfig.class).equalTo("major", deviceMajor).and().equalTo("minor", deviceMinor).findFirst();
                locationServiceCallback.updateSensorAndDeviceSelectionUI(beaconConfig, null);
            }
        } catch (Exception e) {
            Utils.appendLog(context, TAG, "registerClient catch : " + e.toString(), AppConstant.COLOR_RED);
        }
    }

    private Realm realm;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("FOREGROUND_SERVICE", "IntentService");
        Utils.appendLog(getApplicationContext(), TAG, "Location tracking service oncreate... Wait for notification", AppConstant.COLOR_BLUE);
        // From Android 8 onward a service started in the background must enter the foreground
        // quickly, so the notification is posted before any other work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(AppConstant.DISTANCE_SERVICE_ID, NotificationService.notificationForService(this));
        }
        Utils.appendLog(getApplicationContext(), TAG, "Location tracking service started", AppConstant.COLOR_BLUE);
        // The only Realm instance used by the service. It is opened here, closed in onDestroy, and
        // every query in the class goes through it.
        realm = Realm.getDefaultInstance();
        loginUser = realm.where(User.class).findFirst();
        deviceIds = new ArrayList<>();
        // Resets the stored last command of every device to "". The rest of the class treats "" as
        // no previous command, so each device starts free to be opened or closed.
        for (Device d : realm.where(Device.class).findAll()) {
            SessionManagement.setStringValue(getApplicationContext(), d.getId() + "", "");
        }
        Log.v(TAG, "onCreate");
        if (isGPSTestEnabled) {
            gpsLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // Only built here. The connection is requested by startLocationTracking, and location
        // updates start from onConnected.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        if (isTest) {
            testDistances = Utils.initLocationData();
        }
        // Runs before tracking starts so that deviceAddress, deviceMajor and deviceMinor are set
        // before the first fix reaches processLocation.
        getBeaconRefresh();
        Log.v(TAG, "1");
        // The 3000 ms interval and 10 m minimum distance apply only to the GPS path; the fused
        // path starts at 1000 ms in onConnected.
        startLocationTracking(3000,10.0f);
        Log.v(TAG, "2");
        // Lifts every StrictMode thread-policy check on this thread, so blocking work such as
        // network calls made from it is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Log.v(TAG, "3");
        try {
            UserId = Utils.getLoginUser().getId();
        } catch (Exception e) {
            Utils.appendLog(getApplicationContext(), TAG, "User details not found. Service is going to destroyed...", AppConstant.COLOR_RED);
            stopSelf();
        }
        Log.v(TAG, "4");
        // Watchdog that stops the service whenever the stored Bluetooth address is empty. It
        // reposts itself every 5 seconds regardless of the result until onDestroy removes its
        // callbacks.
        beaconCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String blueTootAddress = Utils.get_BLUETTOTH_CONNECTED(getApplicationContext());
                if (blueTootAddress.equalsIgnoreCase("") || blueTootAddress == null) {
                    Log.i(TAG, "onLocationResult: 3");
                    Utils.appendLog(getApplicationContext(), TAG, "Current Beacon/Bluetooth empty : onDestroy", AppConstant.COLOR_RED);
                    stopSelf();
                }
                beaconCheckHandler.postDelayed(this, checkIntervalMillis);
            }
        }, checkIntervalMillis);
        // Registered only in requestActivityUpdates, on the local broadcast action
        // "activity_intent". Each such broadcast ends activity recognition through
        // handleUserActivity and restarts location tracking.
        broadcastReceiverActivityRecognition = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("activity_intent")) {
                    handleUserActivity();
                }
            }
        };
        // Starts the first tracking period; processLocation measures the two-minute close window
        // from this point.
        locationServiceRunningMillis = System.currentTimeMillis();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeats the foreground call on every start, because each start of a foreground
                // service on Android 8 or later must be followed by startForeground.
                startForeground(AppConstant.DISTANCE_SERVICE_ID, NotificationService.notificationForService(this));
            }
            Utils.appendLog(getApplicationContext(), TAG, "START_STICKY-START_STICKY-START_STICKY", AppConstant.COLOR_RED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registers on the Otto bus so that the @Subscribe methods receive MQTT message and
        // connection events; onDestroy unregisters.
        GlobalBus.getBus().register(this);
        // START_STICKY makes the system recreate the service after killing it, which runs onCreate
        // again with fresh stacks, fresh flags and cleared stored commands.
        return START_STICKY; // Restart the service if the system kills it.
    }

    public CheckDistanceIntentService() {
    }

    /**
     * Reloads the address that beacon or Bluetooth scanning stored and splits it into address,
     * major and minor. processLocation calls it on every fix, so a change to the stored address
     * applies from the next fix on.
     */
    public void getBeaconRefresh() {
        String blueToothAddress = Utils.get_BLUETTOTH_CONNECTED(this);
        Utils.appendLog(getApplicationContext(), TAG, "BL/BLE Address =>" + blueToothAddress, AppConstant.COLOR_BLUE);
        // stopSelf only schedules the stop, so the method keeps running: the empty string splits
        // into one part and deviceAddress becomes "".
        if (blueToothAddress.equalsIgnoreCase("")) {
            Utils.appendLog(getApplicationContext(), TAG, "BL/BLE Address is empty ,Stop location tracking service...", AppConstant.COLOR_RED);
            stopLocationUpdate();
            stopForeground(true);
            stopSelf();
        }
        // Pattern.quote makes "***" a literal separator rather than a regex. For example,
        // "X***7***9" gives address "X", major "7" and minor "9".
        String[] tempStr = blueToothAddress.split(Pattern.quote("***"));
        if (tempStr.length == 3) {
            deviceAddress = tempStr[0];
            deviceMajor = tempStr[1];
            deviceMinor = tempStr[2];
        } else {
            deviceAddress = blueToothAddress;
        }
    }

    /**
     * Handles one fix that has passed the listener speed check: it selects the config, computes
     * the distance, applies the accuracy and speed filters, updates the stacks and direction,
     * applies the polygon and authorization checks, chooses whether to call handleDistance, and
     * then retunes the update interval. Any exception is only printed.
     */
    protected void processLocation(Location userLocation) {
        try {
            Log.v(TAG, "5");
            getBeaconRefresh();
            int distance = 0;
            BeaconConfig beaconConfig = null;
            Map<Integer, Integer> distanceMapList = new HashMap<>();
            // Only configs with a nonzero open or close distance qualify, and the uuid match is a
            // case-insensitive substring match. A 17-character address matches on uuid alone; any
            // other length must also match major and minor exactly.
            RealmResults<BeaconConfig> beaonList = deviceAddress.length() == 17 ? realm.where(BeaconConfig.class).beginGroup().notEqualTo("open_distance", 0).or().notEqualTo("close_distance", 0).endGroup().and().contains("uuid", deviceAddress, Case.INSENSITIVE).findAll() : realm.where(BeaconConfig.class).beginGroup().notEqualTo("open_distance", 0).or().notEqualTo("close_distance", 0).endGroup().and().contains("uuid", deviceAddress, Case.INSENSITIVE).equalTo("major", deviceMajor).equalTo("minor", deviceMinor).findAll();
            if (beaonList != null) {
                // With several matches, each config whose device row exists is mapped by beaconId
                // to its distance in feet. The config used is the first entry returned by
                // Utils.entriesSortedByValues on that map. Configs without a device row are left
                // out, and a repeated beaconId keeps only its last distance.
                if (beaonList.size() > 1) {
                    for (int i = 0; i < beaonList.size(); i++) {
                        Device device_beacon = realm.where(Device.class).equalTo("id", beaonList.get(i).getDevice_id()).findFirst();
                        if (device_beacon != null) {
                            float[] results = new float[1];
                            Location.distanceBetween(device_beacon.getLatitude(), device_beacon.getLongitude(), userLocation.getLatitude(), userLocation.getLongitude(), results);
                            double dbtodouvalue = (double) results[0];
                            // Converts metres to feet and truncates through the int cast. For
                            // example, 100.0 m gives 328.08, stored as 328.
                            int BeaconToDevice = (int) (dbtodouvalue * 3.2808);
                            distanceMapList.put(beaonList.get(i).getBeaconId(), BeaconToDevice);
                        }
                    }
                    List beaconListSorted = Utils.entriesSortedByValues(distanceMapList);
                    Map.Entry<Integer, Integer> mapEntry = (Map.Entry) beaconListSorted.get(0);
                    beaconConfig = realm.where(BeaconConfig.class).equalTo("beaconId", (Integer) mapEntry.getKey()).findFirst();
                } else if (beaonList.size() > 0) {
                    beaconConfig = beaonList.get(0);
                }
            }
            if (beaconConfig != null) {
                Utils.appendLog(getApplicationContext(), TAG, "DeviceID=" + beaconConfig.getDevice_id(), AppConstant.COLOR_BLUE);
                Device device = realm.where(Device.class).equalTo("id", beaconConfig.getDevice_id()).findFirst();
                if (device == null) {
                    Utils.appendLog(getApplicationContext(), TAG, "Device is null,Stop location tracking service..." + beaconConfig.getDevice_id(), AppConstant.COLOR_RED);
                    stopSelf();
                }
                if (locationServiceCallback != null) {
                    locationServiceCallback.updateSensorAndDeviceSelectionUI(beaconConfig, device);
                }
                double lat = device.getLatitude();
                double lng = device.getLongitude();
                // A device at 0,0 is treated as having no saved position, and the service is asked
                // to stop.
                if (lat == 0.0 && lng == 0.0) {
                    Utils.appendLog(getApplicationContext(), TAG, "Lat & Long = 0, Stop tracking service" + beaconConfig.getDevice_id(), AppConstant.COLOR_RED);
                    stopSelf();
                }
                float[] results = new float[1];
                Location.distanceBetween(lat, lng, userLocation.getLatitude(), userLocation.getLongitude(), results);
                double dbtodouvalue = (double) results[0];
                // Same metres-to-feet conversion for the chosen device. For example, 1000 m
                // becomes 3280 ft.
                distance = (int) (dbtodouvalue * 3.2808);
                if (isTest) {
                    distance = testDistances.get(testIndex);
                }
                Log.e(TAG, "User Distance From Home => " + distance + " feet");
                if (locationServiceCallback != null) {
                    locationServiceCallback.updateFeetDistance(distance);
                }
                Utils.appendLog(getApplicationContext(), TAG, "Feet Distance=" + distance, AppConstant.COLOR_BLUE);
                // Drops fixes nearer than 5 ft, and fixes whose accuracy is not below 100 m,
                // before they reach the stacks. An accuracy of 100.0 is rejected while 99.9 is
                // kept. A dropped fix also switches slower updates back to 1 second.
                if (distance < MIN_FOOT_DISTANCE || !(userLocation.getAccuracy() < MAX_ACCURACY)) {
                    try {
                        if (locationRequest.getInterval() > 1000) {
                            Utils.appendLog(getApplicationContext(), TAG, "Invalid location, switch to quick location update", AppConstant.COLOR_RED);
                            startLocationUpdates(1 * 1000);
                        }
                    } catch (Exception e) {
                        Utils.appendLog(getApplicationContext(), TAG, "Invalid location catch =>" + e.toString(), AppConstant.COLOR_RED);
                    }

                    return;
                }
                // The speed was already overwritten with km/h by the listener, so the limit here
                // is 180 km/h.
                if (userLocation.getSpeed() > MAX_SPEED) {
                    Utils.appendLog(getApplicationContext(), TAG, userLocation.getSpeed() + "> 180", AppConstant.COLOR_BLUE);
                    return;
                }
                // Every fix that reaches this point is pushed into both stacks, whether or not a
                // command follows.
                String ridingStatus = userRidingStatus(distance);
                Utils.appendLog(getApplicationContext(), TAG, "Riding " + ridingStatus, AppConstant.COLOR_RED);
                if (isTest) {
                    if (testIndex == testDistances.size() - 1) {
                        testIndex = 0;
                    } else {
                        testIndex++;
                    }
                }
                // With close distance 0, automatic close is off for this config: any stored
                // command is replaced by command_close and the fix goes no further. An empty
                // stored command stays empty.
                if (ridingStatus.equalsIgnoreCase("GO")) {
                    if (beaconConfig.getClose_distance() == 0) {
                        String prevCommand = SessionManagement.getStringValue(this, device.getId() + "", "");
                        if (!prevCommand.equalsIgnoreCase("")) {
                            SessionManagement.setStringValue(this, device.getId() + "", "command_close");
                        }
                        if (!prevCommand.equalsIgnoreCase("")) {
                            Utils.appendLog(getApplicationContext(), TAG, "Riding " + ridingStatus + " Stopped because Close distance = 0, Previous command reset", AppConstant.COLOR_RED);
                        } else {
                            Utils.appendLog(getApplicationContext(), TAG, "Riding " + ridingStatus + " Stopped because Close distance = 0", AppConstant.COLOR_RED);
                        }
                        return;
                    }
                } else if (ridingStatus.equalsIgnoreCase("COME")) {
                    // Mirrors the GO case: with open distance 0, automatic open is off, and a
                    // non-empty stored command becomes command_open.
                    if (beaconConfig.getOpen_distance() == 0) {
                        String prevCommand = SessionManagement.getStringValue(this, device.getId() + "", "");
                        if (!prevCommand.equalsIgnoreCase("")) {
                            SessionManagement.setStringValue(this, device.getId() + "", "command_open");
                        }
                        if (!prevCommand.equalsIgnoreCase("")) {
                            Utils.appendLog(getApplicationContext(), TAG, "Riding " + ridingStatus + " Stopped because Open distance = 0, Previous command reset", AppConstant.COLOR_BLUE);
                        } else {
                            Utils.appendLog(getApplicationContext(), TAG, "Riding " + ridingStatus + " Stopped because Open distance = 0", AppConstant.COLOR_BLUE);
                        }
                        return;
                    }
                }
                try {
                    Utils.appendLog(getApplicationContext(), TAG, "Open Distance: "+beaconConfig.getOpen_distance() + ", Close Distance: "+beaconConfig.getClose_distance(), AppConstant.COLOR_RED);
                }catch (Exception e){

                }
                // Only the first polygon is used. The latitude goes into x and the longitude into
                // y, the same order as the stored corner pairs, after narrowing to float.
                ArrayList<PointF[]> polygonList = getPolygonData(beaconConfig.getDevice_id());
                if (polygonList.size() > 0) {
                    int nCorners = polygonList.get(0).length;
                    PointF p = new PointF(Float.parseFloat(String.valueOf(userLocation.getLatitude())), Float.parseFloat(String.valueOf(userLocation.getLongitude())));
                    if (CheckLatLongContainer.isInside(polygonList.get(0), nCorners, p)) {
                        isAutoOpenPolygonAuthorized = true;
                        Utils.appendLog(getApplicationContext(), TAG, "Location inside the polygon", AppConstant.COLOR_GREEN);
                    }else{
                        Utils.appendLog(getApplicationContext(), TAG, "Location outside the polygon", AppConstant.COLOR_GREEN);
                    }
                } else {
                    // Without a stored polygon there is no area restriction, so the polygon flag
                    // is set on every fix.
                    isAutoOpenPolygonAuthorized = true;
                }
                // Latches authorization during a COME when the first counter from
                // Utils.get500And600CounterStatus is at least 10 and the second is at least 5.
                // Once set, it stays true until a command result or a stack timeout clears it.
                if(!isAutoOpenAuthorized && ridingStatus.equalsIgnoreCase("COME")){
                    ArrayList<Integer> givenStatus = Utils.get500And600CounterStatus(bigStack);
                    isAutoOpenAuthorized = givenStatus.get(0) >= 10 && givenStatus.get(1) >= 5;
                }
                // When the big stack alone authorizes auto-open and the user is within the open
                // distance, the status becomes COME even if the stack trend said GO or STABLE.
                if (Utils.isAutoOpenAuthorized(bigStack) && distance <= beaconConfig.getOpen_distance()) {
                    Utils.appendLog(getApplicationContext(), TAG, "Manual riding status(COME) considered", AppConstant.COLOR_GREEN);
                    ridingStatus = "COME";
                }
                if (ridingStatus.equalsIgnoreCase("GO")) {
                    if (locationServiceCallback != null) {
                        locationServiceCallback.updateRidingStatus("GO");
                    }
                    long servicerunningTimeDuration = System.currentTimeMillis() - locationServiceRunningMillis;
                    Utils.appendLog(getApplicationContext(), TAG, "ServiceRunning " + servicerunningTimeDuration + ",isDrivingOrBicycling " + isDrivingOrBicycling, AppConstant.COLOR_RED);

                    // Closes at once, without the 60-second wait or the stored-command checks
                    // here, when an activity was detected and either the big stack authorizes a
                    // close or the tracking period is at most 2 minutes old. handleDistance still
                    // refuses a repeat close.
                    if (isDrivingOrBicycling && (Utils.isLargeStackAuthorizedAutoClose(bigStack) || servicerunningTimeDuration <= SERVICE_RUUNING_TIMEOUT)) { // 2 Minutes
                        Utils.appendLog(getApplicationContext(), TAG, "ServiceRunning < 120000 sec, so auto close will be performed", AppConstant.COLOR_RED);
                        handleDistance(distance, beaconConfig, device, beaconConfig.getGarage_id(), ridingStatus, userLocation);
                    } else {
                        // Whether the address contains ":" or not, the branches below refuse a
                        // command only when more than 2 minutes have passed and the big stack does
                        // not authorize a close. For example, after 180000 ms with no stack
                        // authorization, nothing is sent.
                        boolean isNeedToSendOpenCommandAuto = false;
                        if (deviceAddress.contains(":")) {
                            if (servicerunningTimeDuration > SERVICE_RUUNING_TIMEOUT && !Utils.isLargeStackAuthorizedAutoClose(bigStack)) { // 2 Minutes
                                isNeedToSendOpenCommandAuto = false;
                                Utils.appendLog(getApplicationContext(), TAG, "=========1) Invalid service running or location < 1000", AppConstant.COLOR_RED);
                            } else {
                                isNeedToSendOpenCommandAuto = true;
                            }
                        } else if (!deviceAddress.contains(":")) {
                            if ((!isDrivingOrBicycling && servicerunningTimeDuration <= SERVICE_RUUNING_TIMEOUT && Utils.isLargeStackAuthorizedAutoClose(bigStack)) || ((isDrivingOrBicycling && servicerunningTimeDuration <= SERVICE_RUUNING_TIMEOUT))) { // 2 Minutes
                                isNeedToSendOpenCommandAuto = true;
                            } else if (!Utils.isLargeStackAuthorizedAutoClose(bigStack) && servicerunningTimeDuration > SERVICE_RUUNING_TIMEOUT) { // 2 Minutes
                                isNeedToSendOpenCommandAuto = false;
                                Utils.appendLog(getApplicationContext(), TAG, "=========2) Invalid isDrivingOrBicycling(" + isDrivingOrBicycling + ") or service running (" + servicerunningTimeDuration + ") or location < 1000", AppConstant.COLOR_RED);
                            } else {
                                isNeedToSendOpenCommandAuto = true;
                            }
                        } else {
                            Utils.appendLog(getApplicationContext(), TAG, "Invalid deviceAddress " + deviceAddress, AppConstant.COLOR_RED);
                            isNeedToSendOpenCommandAuto = false;
                        }

                        if (isNeedToSendOpenCommandAuto) {
                            long diff = System.currentTimeMillis() - lastSentCommandMillis;
                            Utils.appendLog(getApplicationContext(), TAG, "Diff => " + System.currentTimeMillis() + " - " + lastSentCommandMillis + " = " + diff, AppConstant.COLOR_RED);
                            if (diff > waitMillisForSendNewCommand) {
                                // With no stored command a close may proceed. After command_open
                                // it proceeds only when an activity was detected. After
                                // command_close nothing happens.
                                String prevCommand = SessionManagement.getStringValue(getApplicationContext(), device.getId() + "", "");
                                if (prevCommand.equalsIgnoreCase("")) {
                                    handleDistance(distance, beaconConfig, device, beaconConfig.getGarage_id(), ridingStatus, userLocation);
                                } else {
                                    if (prevCommand.equalsIgnoreCase("command_open")) {
                                        if (isDrivingOrBicycling) {
                                            handleDistance(distance, beaconConfig, device, beaconConfig.getGarage_id(), ridingStatus, userLocation);
                                        } else {
                                            Utils.appendLog(getApplicationContext(), TAG, "isDrivingOrBicycling status => " + isDrivingOrBicycling, AppConstant.COLOR_RED);
                                        }
                                    }
                                }
                            } else {
                                Utils.appendLog(getApplicationContext(), TAG, "Last sent command different : " + diff, AppConstant.COLOR_RED);
                            }
                        } else {
                            Utils.appendLog(getApplicationContext(), TAG, "isAllowedToSendCommand =" + isNeedToSendOpenCommandAuto, AppConstant.COLOR_RED);
                        }
                    }
                } else if (ridingStatus.equalsIgnoreCase("COME")) {
                    if (locationServiceCallback != null) {
                        locationServiceCallback.updateRidingStatus("COME");
                    }
                    // An open also waits at least 60 seconds after the last confirmed command.
                    long diff = System.currentTimeMillis() - lastSentCommandMillis;
                    Utils.appendLog(getApplicationContext(), TAG, "Diff => " + System.currentTimeMillis() + " - " + lastSentCommandMillis + " = " + diff, AppConstant.COLOR_RED);
                    if (diff > waitMillisForSendNewCommand) {
                        // handleDistance runs once whatever the stored command is. The stored
                        // command is then read again, possibly after that call set it to
                        // command_open, and handleDistance runs a second time only if the value is
                        // still empty or command_close.
                        handleDistance(distance, beaconConfig, device, beaconConfig.getGarage_id(), ridingStatus, userLocation);
                        String prevCommand = SessionManagement.getStringValue(getApplicationContext(), device.getId() + "", "");
                        if (prevCommand.equalsIgnoreCase("") || prevCommand.equalsIgnoreCase("command_close")) {
                            handleDistance(distance, beaconConfig, device, beaconConfig.getGarage_id(), ridingStatus, userLocation);
                        } else {
                            Utils.appendLog(getApplicationContext(), TAG, "Last command is " + prevCommand, AppConstant.COLOR_RED);
                        }
                    } else {
                        Utils.appendLog(getApplicationContext(), TAG, "Last sent command different : " + diff, AppConstant.COLOR_RED);
                    }
                } else {
                    // STABLE only updates the UI; no command and no stack change follow.
                    if (ridingStatus.equalsIgnoreCase("STABLE")) {
                        if (locationServiceCallback != null) {
                            locationServiceCallback.updateRidingStatus("STABLE");
                        }
                    }
                }
                // Scales the fused update interval with distance. Beyond 6560 ft, once smallStack
                // holds 5 fixes, the interval becomes the time to cover half the distance at 100
                // km/h. Example: 10000 ft gives 5000, then 5000 / 3.28 / 1000 / 100 * 3600 =
                // 54.87, truncated to 54 s, or 54000 ms. That is applied only when it differs from
                // the current interval by at least 10000 ms.
                if (!isGPSTestEnabled) {
                    if (distance > 6560) {
                        /* seconds needed to cover half the distance (feet -> meters -> km) at 100 km/h */
                        int calc_time = (int) (((double) (distance / 2) / 3.28 / 1000D / 100D) * 3600);
                        int mill_sec_ = calc_time * 1000;
                        if (smallStack.size() < 5) {
                            if (locationRequest.getInterval() > 1000) {
                                startLocationUpdates(1000);
                            }
                        } else {
                            long diff_ = Math.abs(mill_sec_ - locationRequest.getInterval());
                            if (diff_ >= 10000) {
                                Utils.appendLog(getApplicationContext(), TAG, "Calculate Time =>" + mill_sec_ + ", last update interval :" + locationRequest.getInterval(), AppConstant.COLOR_RED);
                                Utils.appendLog(getApplicationContext(), TAG, "Update location time interval =>" + mill_sec_, AppConstant.COLOR_RED);
                                startLocationUpdates(mill_sec_);
                            }
                        }
                    } else {
                        // At or within 6560 ft, updates return to every second.
                        if (locationRequest.getInterval() > 1000) {
                            startLocationUpdates(1000);
                        }
                    }
                }
            }
            // When no config matched, the service leaves the foreground and stops.
            if (beaconConfig == null) {
                Utils.appendLog(getApplicationContext(), TAG, "Something went wrong with tracking service.Device is null. : OnDestroy", AppConstant.COLOR_RED);
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the driveway polygon stored in Meta under META_KEY_DRIVE_WAY_POLYGON plus the device
     * id. Each corner is a comma-separated pair parsed as two floats, kept in the order
     * left-bottom, left-top, right-top, right-bottom, around the rectangle as the map draws it. A
     * missing row or any parse error gives an empty list.
     */
    private ArrayList<PointF[]> getPolygonData(String deviceId) {
        ArrayList<PointF[]> polygonPoint = new ArrayList<>();
        // The lookup key is META_KEY_DRIVE_WAY_POLYGON followed directly by the device id. At most
        // one corner array is added, so callers only ever read index 0.
        Meta meta = realm.where(Meta.class).equalTo(AppConstant.META_KEY, AppConstant.META_KEY_DRIVE_WAY_POLYGON + deviceId).findFirst();
        if (meta != null) {
            try {
                JSONObject lattLongDatasAtCorners = new JSONObject(meta.getMeta_value());
                String leftBottomValue = lattLongDatasAtCorners.get(AppConstant.LeftBottom).toString();
                String leftTopValue = lattLongDatasAtCorners.get(AppConstant.LeftTop).toString();
                String rightBottomValue = lattLongDatasAtCorners.get(AppConstant.RightBottom).toString();
                String rightTopValue = lattLongDatasAtCorners.get(AppConstant.RightTop).toString();
                String[] leftBottomArray = leftBottomValue.split(",");
                String[] leftTopArray = leftTopValue.split(",");
                String[] rightBottomArray = rightBottomValue.split(",");
                String[] rightTopArray = rightTopValue.split(",");
                PointF pointFLeftBottom = new PointF(Float.parseFloat(leftBottomArray[0]), Float.parseFloat(leftBottomArray[1]));
                PointF pointFLeftTop = new PointF(Float.parseFloat(leftTopArray[0]), Float.parseFloat(leftTopArray[1]));
                PointF pointFRightBottom = new PointF(Float.parseFloat(rightBottomArray[0]), Float.parseFloat(rightBottomArray[1]));
                PointF pointFRightTop = new PointF(Float.parseFloat(rightTopArray[0]), Float.parseFloat(rightTopArray[1]));
                PointF[] nCorners = {pointFLeftBottom, pointFLeftTop, pointFRightTop, pointFRightBottom};
                polygonPoint.add(nCorners);
            } catch (Exception e) {
                Log.e(TAG, "onMapReady: catch" + e.toString());
            }
        }
        return polygonPoint;
    }

    /**
     * Adds the distance to both rolling windows, dropping the oldest entry once bigStack holds 80
     * or smallStack holds 10. With fewer than 8 fixes it returns STABLE. From 8 to 14 fixes the
     * 10-entry stack decides through Utils.New_UserDirectionFromLocationStack, and from 15 fixes
     * on the big stack does.
     */
    public String userRidingStatus(int distance) {
        // Both branches drop the oldest entry at 80, so bigStack never holds more than 80 values.
        if(isTest){
            if (bigStack.size() >= 80) {
                bigStack.remove(0);
            }
        }else{
            if (bigStack.size() >= 80) {
                bigStack.remove(0);
            }
        }
        bigStack.add(distance);
        if (smallStack.size() >= 10) {
            smallStack.remove(0);
        }
        smallStack.add(distance);
        Utils.appendLog(getApplicationContext(), TAG, "Global40Stack " + Arrays.asList(bigStack).toString(), AppConstant.COLOR_BLUE);
        Utils.appendLog(getApplicationContext(), TAG, "Global10Stack(For riding status) " + Arrays.asList(smallStack).toString(), AppConstant.COLOR_RED);
        if (bigStack.size() >= 15) {
            return Utils.New_UserDirectionFromLocationStack(bigStack);
        } else if (smallStack.size() >= 8) {
            return Utils.New_UserDirectionFromLocationStack(smallStack);
        } else {
            return "STABLE";
        }
    }

    /**
     * Sends at most one command per call. A close is possible on GO and an open on COME. Each is
     * blocked when the stored last command for the device already matches it, and each updates the
     * stored command after publishing. The garage id must end in a digit, which becomes the
     * magnitude of the payload.
     */
    private void handleDistance(int distance, BeaconConfig beaconConfig, Device device, String garageId, String ridingStatus, Location userLocation) {
        Log.v(TAG, "6");
        String prevCommand = SessionManagement.getStringValue(this, device.getId() + "", "");
        Log.e(TAG, prevCommand);

        Utils.appendLog(getApplicationContext(), TAG, "prevCommand=" + prevCommand, AppConstant.COLOR_BLUE);

        try {
            // Close window: GO, distance from close_distance up to close_distance + 6666 ft, and
            // the last command not a close. For example, close_distance 300 accepts 300 to 6966
            // ft.
            if (distance <= beaconConfig.getClose_distance() + 6666 && !prevCommand.equalsIgnoreCase("command_close") && (distance >= beaconConfig.getClose_distance()) && ridingStatus.equalsIgnoreCase("GO")) {
                int counter = 0;

                // count stack entries at or beyond the close distance, up to 5
                for(int i = 0; i < bigStack.size(); i++){
                    if(bigStack.get(i) >= beaconConfig.getClose_distance()){
                        counter++;
                        if(counter >= 5){
                            break;
                        }
                    }
                }
                // Requires at least 5 readings in bigStack at or beyond the close distance;
                // otherwise the UI asks the user to keep driving.
                if(counter >= 5) {
                    // The last character of the garage id becomes the payload magnitude, negated
                    // for a close. A garage id ending in "2" publishes "-2*" plus the user id. A
                    // non-digit last character throws NumberFormatException, which the outer catch
                    // logs.
                    int multiplyValue = Integer.parseInt(garageId.substring(garageId.length() - 1));
                    globalTopic = device.getId() + "command";
                    globalPayload = (multiplyValue * -1) + "";
                    // globalTopic, globalPayload and firstCommandUTCMills must be set before
                    // setStatusCheck runs, because it reads globalPayload immediately and its
                    // resend loop reads all three.
                    firstCommandUTCMills = System.currentTimeMillis();
                    Utils.appendLog(getApplicationContext(), TAG, "First Close Command UTC Mills: " + firstCommandUTCMills, AppConstant.COLOR_RED);
                    publish(device.getId() + "command", (multiplyValue * -1) + "*" + UserId);
                    setStatusCheck();
                    // Storing command_close blocks another close for this device until a different
                    // command is stored.
                    SessionManagement.setStringValue(this, device.getId() + "", "command_close");
                    Utils.appendLog(getApplicationContext(), TAG, garageId + " Close command sending...", AppConstant.COLOR_RED);
                    if (locationServiceCallback != null) {
                        locationServiceCallback.updateDoorOpenCloseTry("Sending door close command...");
                    }
                }else{
                    if(locationServiceCallback != null){
                        locationServiceCallback.updateDoorOpenCloseTry("Continue driving away to close the door");
                    }
                }
            }
            // Open condition: COME, within the open distance, and the last command not an open.
            if (!prevCommand.equalsIgnoreCase("command_open") && (distance <= beaconConfig.getOpen_distance()) && ridingStatus.equalsIgnoreCase("COME")) {
                try {
                    // At 80 km/h or faster, no open is attempted on this fix.
                    if (userLocation.getSpeed() > 80) {
                        Utils.appendLog(getApplicationContext(), TAG, "Invalid Speed for auto open (> 80 km/h)", AppConstant.COLOR_RED);
                        return;
                    }
                } catch (Exception e) {
                    Utils.appendLog(getApplicationContext(), TAG, "Invalid Speed for auto open (> 80 km/h) catch => " + e.toString(), AppConstant.COLOR_RED);
                }
                // An open also needs the polygon flag, plus either the big-stack check or the
                // latched authorization from processLocation.
                if (isAutoOpenPolygonAuthorized) {
                    if (Utils.isAutoOpenAuthorized(bigStack) || isAutoOpenAuthorized) {
                        int multiplyValue = Integer.parseInt(garageId.substring(garageId.length() - 1));
                        globalTopic = device.getId() + "command";

                        globalPayload = (multiplyValue) + "";

                        firstCommandUTCMills = System.currentTimeMillis();
                        Utils.appendLog(getApplicationContext(), TAG, "First Open Command UTC Mills: " + firstCommandUTCMills, AppConstant.COLOR_RED);
                        publish(device.getId() + "command", (multiplyValue) + "*" + UserId);
                        setStatusCheck();
                        SessionManagement.setStringValue(this, device.getId() + "", "command_open");
                        Utils.appendLog(getApplicationContext(), TAG, garageId + " Open command sending...", AppConstant.COLOR_RED);
                        if(locationServiceCallback != null){
                            locationServiceCallback.updateDoorOpenCloseTry("Sending door open command....");
                        }
                    } else {
                        Utils.appendLog(getApplicationContext(), TAG, "Requires at least (10 > 500) feet AND (5 > 900) feet", AppConstant.COLOR_RED);
                        if (locationServiceCallback != null) {
                            locationServiceCallback.updateDoorOpenCloseTry("Auto-open not authorized. \nPlease drive at least 1500 feet away before returning home");
                        }
                    }
                } else {
                    Utils.appendLog(getApplicationContext(), TAG, "Location not exist in the draw polygon, door open command will not be authorized" + firstCommandUTCMills, AppConstant.COLOR_RED);
                }
            }
        } catch (Exception e) {
            Utils.appendLog(getApplicationContext(), TAG, "Handler catch=>" + e.toString(), AppConstant.COLOR_RED);
        }
    }

    /**
     * Before publishing on a connected client, subscribes at QoS 0 to the reply topic: "command"
     * is removed from the topic and "status" appended, so "12command" becomes "12status". If the
     * client is missing or not connected, this call only starts a connection and sends nothing;
     * the next resend from setStatusCheck tries again.
     */
    public void publish(String topic, String payload) {
        if (client == null) {
            client = SingletonMQTTObject.getInstance(getApplicationContext()).client;
        }
        if (client != null) {
            if (client.isConnected()) {
                try {
                    client.subscribe(topic.replaceAll("command", "") + "status", 0);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                Utils.publish(getApplicationContext(), client, topic, payload);

            } else {
                initMQTT();
            }
        } else {
            initMQTT();
        }
    }

    /**
     * Needs internet access and a stored User. With a cached client it reconnects through
     * SingletonMQTTObject, retrying with Utils.getLoginUserV2 if the first attempt throws. Without
     * a client it only creates the singleton. Failures are logged.
     */
    public void initMQTT() {
        try {
            if (Utility.isInternetAvailable()) {
                User user = realm.where(User.class).findFirst();
                if (user != null) {
                    if (client != null) {
                        try {
                            SingletonMQTTObject.getInstance(getApplicationContext()).connectMQTT(user);

                        } catch (Exception e) {
                            if (Utils.getLoginUserV2() != null) {
                                SingletonMQTTObject.getInstance(getApplicationContext()).connectMQTT(Utils.getLoginUserV2());
                            } else {
                                Utils.appendLog(getApplicationContext(), TAG, "(LS) Something went wrong. Please open your app and try again !!", AppConstant.COLOR_RED);
                            }
                        }
                    } else {
                        SingletonMQTTObject.getInstance(getApplicationContext());

                    }
                } else {
                    Utils.appendLog(getApplicationContext(), TAG, "Login user not found", AppConstant.COLOR_RED);
                }
            } else {
                Utils.appendLog(getApplicationContext(), TAG, "Internet connection issue", AppConstant.COLOR_RED);
            }

        } catch (Exception e) {
            Utils.appendLog(getApplicationContext(), TAG, "registeredMQTTInstance catch=>" + e.toString(), AppConstant.COLOR_RED);
        }
    }

    /**
     * Starts the resend loop for the command just published and cancels any earlier loop.
     * globalPayload must already hold a signed integer string. The first check runs after 5
     * seconds and repeats every 5 seconds until a reply arrives or the budget ends.
     */
    public void setStatusCheck() {
        isDeviceOnline = false;
        statusHandler.removeCallbacksAndMessages(null);
        totalResend = 1;
        // Open: 5 retries and 5 * 5000 + 2000 = 27000 ms. Close: 15 retries and 77000 ms. Because
        // totalResend starts at 1, an open gets 4 resends at 5, 10, 15 and 20 s and gives up at 25
        // s; a close gets 14 resends and gives up at 75 s.
        if (Integer.parseInt(globalPayload) > 0) {
            maxRetry = 5;
            maxMillis = (maxRetry * 5000) + (2000); // retries * 5 sec + 2 sec
        } else {
            maxRetry = 15;
            maxMillis = (maxRetry * 5000) + (2000); // retries * 5 sec + 2 sec
        }
        statusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDeviceOnline) {
                    // Giving up after an open clears both stacks, so direction detection starts
                    // over. Either way the authorization flags are cleared and MQTT is
                    // disconnected. The stored last command stays as it is.
                    if (totalResend >= maxRetry) {
                        Utils.appendLog(getApplicationContext(), TAG, maxRetry + " times tried to " + ((Integer.parseInt(globalPayload) > 0) ? "open" : "close") + " the door", AppConstant.COLOR_RED);
                        if (locationServiceCallback != null) {
                            locationServiceCallback.updateDoorOpenCloseTry(maxRetry + " times tried to " + ((Integer.parseInt(globalPayload) > 0) ? "open" : "close") + " the door");
                        }
                        if (Integer.parseInt(globalPayload) > 0) {
                            smallStack.clear();
                            bigStack.clear();
                        }
                        isAutoOpenPolygonAuthorized = false;
                        isAutoOpenAuthorized = false;
                        totalResend = 1;
                        SingletonMQTTObject.getInstance(getApplicationContext()).disconnect();
                        statusHandler.removeCallbacksAndMessages(null);
                    } else {
                        long _diff = System.currentTimeMillis() - firstCommandUTCMills;
                        Utils.appendLog(getApplicationContext(), TAG, "Retrying: " + System.currentTimeMillis() + "-" + firstCommandUTCMills + "(" + _diff + ")" + " > " + maxMillis, AppConstant.COLOR_YELLOW);
                        // A time-based stop in case the runs drift past maxMillis before the retry
                        // count is reached. It resets the same state but without notifying the UI.
                        if (System.currentTimeMillis() - firstCommandUTCMills > maxMillis) {
                            try {
                                if (Integer.parseInt(globalPayload) > 0) {
                                    smallStack.clear();
                                    bigStack.clear();
                                }
                                isAutoOpenPolygonAuthorized = false;
                                isAutoOpenAuthorized = false;
                                totalResend = 1;
                                SingletonMQTTObject.getInstance(getApplicationContext()).disconnect();
                                statusHandler.removeCallbacksAndMessages(null);
                            } catch (Exception e) {
                                Utils.appendLog(getApplicationContext(), TAG, "Check Mills Catch => " + e.toString(), AppConstant.COLOR_YELLOW);
                            }
                        } else {
                            Utils.appendLog(getApplicationContext(), TAG, totalResend + " retrying. Topic=" + globalTopic + ",Payload=" + globalPayload + "*" + UserId, AppConstant.COLOR_YELLOW);
                            if (locationServiceCallback != null) {
                                locationServiceCallback.updateDoorOpenCloseTry("Door " + ((Integer.parseInt(globalPayload) > 0) ? "Open Attempt " : "Close Attempt ") + totalResend);
                            }
                            // Each resend goes through publish again, which resubscribes to the
                            // status topic when connected or starts a reconnection when not.
                            publish(globalTopic, globalPayload + "*" + UserId);
                            statusHandler.postDelayed(this, 5000);
                            totalResend++;
                        }
                    }
                } else {
                    totalResend = 1;
                    statusHandler.removeCallbacksAndMessages(null);
                }
            }
        }, 5000);
    }

    /**
     * Releases everything in a fixed order: UI stop, bus, Realm, every handler, MQTT, location
     * updates, activity updates, foreground. An exception at any step skips the remaining steps,
     * including super.onDestroy, and the catch only repeats stopLocationUpdate.
     */
    @Override
    public void onDestroy() {
        try {
            if (locationServiceCallback != null) {
                locationServiceCallback.stopTest();
            }
            GlobalBus.getBus().unregister(this);
            Utils.appendLog(getApplicationContext(), TAG, "onDestroy", AppConstant.COLOR_RED);
            realm.close();
            statusHandler.removeCallbacksAndMessages(null);
            beaconCheckHandler.removeCallbacksAndMessages(null);
            smallStackHandler.removeCallbacksAndMessages(null);
            bigStackHandler.removeCallbacksAndMessages(null);
            activityTimeoutHandler.removeCallbacksAndMessages(null);
            SingletonMQTTObject.getInstance(getApplicationContext()).disconnect();
            stopLocationUpdate();
            // Activity updates exist only after a slow timeout created this client;
            // removeActivityUpdates needs it to be non-null.
            if (mActivityRecognitionClient != null) {
                removeActivityUpdates(false);
            } else {
                Utils.appendLog(getApplicationContext(), TAG, "mActivityRecognitionClient null while stop update", AppConstant.COLOR_RED);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            super.onDestroy();
        } catch (Exception e) {
            stopLocationUpdate();
            Utils.appendLog(getApplicationContext(), TAG, "onDestroy Catch=>" + e.toString(), AppConstant.COLOR_RED);
        }
    }


    /**
     * A reply confirms the current command when its topic equals globalTopic with "command"
     * replaced by "status" and its message equals globalPayload, both ignoring case. For example,
     * globalTopic "12command" with payload "-2" expects topic "12status" with message "-2".
     * Integer.parseInt is reached only in that case, where the message is known to be numeric.
     */
    @Subscribe
    public void getMessage(Events.MessageReceived event) {
        String topic = event.getTopic();
        String message = event.getMessage();
        Utils.appendLog(getApplicationContext(), TAG, "(Location Srvc) Message Arrived Topic=" + topic + ", status=" + message, AppConstant.COLOR_YELLOW);
        if (globalTopic.replaceAll("command", "status").equalsIgnoreCase(topic) && message.equalsIgnoreCase(globalPayload)) {
            Utils.appendLog(getApplicationContext(), TAG, "Door " + ((Integer.parseInt(message) > 0) ? "opened" : "closed") + " successfully, reset flag", AppConstant.COLOR_YELLOW);
            if (locationServiceCallback != null) {
                locationServiceCallback.updateDoorOpenClose(message);
            }
            // A confirmed open also clears both stacks and restarts the tracking period. Any
            // confirmed command starts the 60-second wait before the next one, ends the resend
            // loop and disconnects MQTT.
            if (Integer.parseInt(message) > 0) {
                smallStack.clear();
                bigStack.clear();
                locationServiceRunningMillis = System.currentTimeMillis();
            }
            lastSentCommandMillis = System.currentTimeMillis();
            isAutoOpenPolygonAuthorized = false;
            isAutoOpenAuthorized = false;
            isDeviceOnline = true;
            statusHandler.removeCallbacksAndMessages(null);
            SingletonMQTTObject.getInstance(getApplicationContext()).disconnect();
        }
        // Reports a lockout when the reply on the expected topic pairs payload ±1 with -5, ±2 with
        // -6, or ±4 with -8.
        if (locationServiceCallback != null) {
            if (globalTopic.replaceAll("command", "status").equalsIgnoreCase(topic)) {
                if ((globalPayload.equalsIgnoreCase("1") || globalPayload.equalsIgnoreCase("-1")) && message.equalsIgnoreCase("-5")) {
                    locationServiceCallback.updateDoorOpenCloseTry("Door is locked out");
                }
                if ((globalPayload.equalsIgnoreCase("2") || globalPayload.equalsIgnoreCase("-2")) && message.equalsIgnoreCase("-6")) {
                    locationServiceCallback.updateDoorOpenCloseTry("Door is locked out");
                }
                if ((globalPayload.equalsIgnoreCase("4") || globalPayload.equalsIgnoreCase("-4")) && message.equalsIgnoreCase("-8")) {
                    locationServiceCallback.updateDoorOpenCloseTry("Door is locked out");
                }
            }
        }

    }

    /**
     * This handler and the next two only log MQTT connection, failure and delivery events; they
     * change no state.
     */
    @Subscribe
    public void onConnected(Events.OnConnected event) {
        Utils.appendLog(getApplicationContext(), TAG, "======(Location Srvc) MQTT Connected=======", AppConstant.COLOR_RED);
    }

    @Subscribe
    public void onFailure(Events.OnFailure event) {
        Utils.appendLog(getApplicationContext(), TAG, "=======(Location Srvc)onFailure called=====", AppConstant.COLOR_RED);
    }

    @Subscribe
    public void onDeliveryCompleted(Events.OnDeliveryCompleted message) {
        Utils.appendLog(getApplicationContext(), TAG, "(Location Srvc) Delivery completed", AppConstant.COLOR_RED);
    }

    public class LocalBinder extends Binder {
        /**
         * Hands a bound client in the same process this service instance.
         */
        public CheckDistanceIntentService getService() {
            return CheckDistanceIntentService.this;
        }
    }

    /**
     * Timers that clear each stack, and both authorization flags, 2 minutes after the last fix of
     * at least 2 km/h. Every such fix cancels and reposts them, so they fire only after two
     * minutes without movement.
     */
    Handler smallStackHandler = new Handler();
    Handler bigStackHandler = new Handler();

    /**
     * On the fused path, updates are removed and the client disconnected only while it is
     * connected. Restarting therefore goes through startLocationTracking, a new connection and
     * onConnected, which begins at 1 second.
     */
    public void stopLocationUpdate() {
        Utils.appendLog(getApplicationContext(), TAG, "stopLocationUpdate => stopped location tracking", AppConstant.COLOR_RED);
        if (!isGPSTestEnabled) {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, fusedLocationListener);
                googleApiClient.disconnect();
            }
        } else {
            gpsLocationManager.removeUpdates(gpsLocationListener);
        }
    }

    /**
     * Requires both fine and coarse location permissions; without them it posts a notification and
     * stops the service. On the fused path it only requests a connection when the client is
     * neither connected nor connecting. On the GPS path it registers with the given interval in ms
     * and minimum distance in metres.
     */
    public void startLocationTracking(long interval, float distance) {
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!isGPSTestEnabled) {
                if (googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
                    googleApiClient.connect();
                }
            } else {
                try {
                    Utils.appendLog(getApplicationContext(), TAG, "Start GPS location", AppConstant.COLOR_BLUE);
                    gpsLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, distance, gpsLocationListener);
                } catch (Exception e) {
                    Utils.appendLog(getApplicationContext(), TAG, "startLocationTracking catch=>" + e.toString(), AppConstant.COLOR_RED);
                }
            }
        } else {
            Utils.appendLog(getApplicationContext(), TAG, "Location permission denied ondestroy", AppConstant.COLOR_RED);
            NotificationService.showNotificationOnly(this, "Permission Issue", "Please enable location service for location access");
            stopSelf();
        }
    }

    /**
     * GPS-path listener. It has its own last fix and fallback speed, computes km/h, and sends
     * fixes of at least 2 km/h to processLocation. Slower fixes are only logged and never start
     * the slow timeout.
     */
    LocationListener gpsLocationListener = new LocationListener() {
        private Location lastLocation = null;
        private double calculatedSpeed = 0.0;

        public void onLocationChanged(Location location) {
            try {
                Utils.appendLog(getApplicationContext(), TAG, "onLocationChanged called", AppConstant.COLOR_BLUE);
                if (location != null) {
                    double userSpeed = 0.0;
                    if (lastLocation != null) {
                        // Integer division gives whole seconds, so two fixes less than a second
                        // apart give 0. The double division then yields Infinity, or NaN when the
                        // distance is also 0, rather than throwing. The result matters only when
                        // the fix has no speed of its own.
                        long passsedTime = (location.getTime() - lastLocation.getTime()) / 1000;
                        double distance = lastLocation.distanceTo(location);
                        calculatedSpeed = distance / passsedTime;
                    }
                    lastLocation = location;
                    userSpeed = location.hasSpeed() ? location.getSpeed() : calculatedSpeed;
                    // Converts m/s to km/h; 5 m/s becomes 18 km/h.
                    userSpeed = userSpeed * 3600 / 1000;
                    if (isTest) {
                        userSpeed = 20;
                        location.setAccuracy((float) 2.);
                    }
                    // Writes the km/h value back into the fix, so every later speed check on this
                    // Location (180 in processLocation, 80 in handleDistance) is in km/h.
                    location.setSpeed((float) userSpeed);
                    Utils.appendLog(getApplicationContext(), TAG, "Lat-Long =>" + location.getLatitude() + "," + location.getLongitude() + ", Speed=" + String.format("%.02f", location.getSpeed()) + " km/h ,Accuracy=" + location.getAccuracy(), AppConstant.COLOR_BLUE);
                    if (userSpeed >= 2) {
                        // ensuring there are no old tasks
                        try {
                            smallStackHandler.removeCallbacksAndMessages(null);
                            bigStackHandler.removeCallbacksAndMessages(null);
                            // Restarts both two-minute clear timers from this fix.
                            smallStackHandler.postDelayed(() -> {
                                Utils.appendLog(getApplicationContext(), TAG, "smallStackHanlder=> last10location will be cleared", AppConstant.COLOR_BLUE);
                                if (smallStack != null && smallStack.size() > 0) {
                                    smallStack.clear();
                                }
                                isAutoOpenPolygonAuthorized = false;
                                isAutoOpenAuthorized = false;
                            }, SMALL_STACK_TIMEOUT);
                            bigStackHandler.postDelayed(() -> {
                                Utils.appendLog(getApplicationContext(), TAG, "bigStackHanlder=> last40Location will be cleared", AppConstant.COLOR_BLUE);
                                if (bigStack != null && bigStack.size() > 0) {
                                    bigStack.clear();
                                }
                                isAutoOpenPolygonAuthorized = false;
                                isAutoOpenAuthorized = false;
                            }, BIG_STACK_TIMEOUT);
                        } catch (Exception e) {
                            Utils.appendLog(getApplicationContext(), TAG, "30-60 catch=>" + e.toString(), AppConstant.COLOR_BLUE);
                        }
                        processLocation(location);
                    } else {
                        Utils.appendLog(getApplicationContext(), TAG, "Invalid speed=" + String.format("%.02f", location.getSpeed()) + " km/h", AppConstant.COLOR_BLUE);
                    }
                } else {
                    Utils.appendLog(getApplicationContext(), TAG, "Invalid Location...", AppConstant.COLOR_RED);
                }
            } catch (Exception e) {
                Utils.appendLog(getApplicationContext(), TAG, "Location Update catch => " + e.toString(), AppConstant.COLOR_RED);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Called after googleApiClient connects. Fused updates always start at 1 second and
     * processLocation retunes them later.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (!isGPSTestEnabled) {
            startLocationUpdates(1000);
        }
    }

    /**
     * Builds a high-accuracy request whose interval and fastest interval are both time_interval.
     * It removes the old registration before requesting, so only one fused registration is active.
     * Either location permission is enough here. If the client is not connected, only
     * locationRequest is replaced and no updates are requested.
     */
    final void startLocationUpdates(long time_interval) {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(time_interval);
        locationRequest.setFastestInterval(time_interval);
        if (ActivityCompat.checkSelfPermission(CheckDistanceIntentService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(CheckDistanceIntentService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, fusedLocationListener);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, fusedLocationListener);
            }
        } else {
            Toast.makeText(getApplicationContext(), "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
            Utils.appendLog(getApplicationContext(), TAG, "Location permission denied ondestroy", AppConstant.COLOR_RED);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Fused-path listener. It computes km/h the same way as the GPS listener, also reports speed
     * and accuracy to the UI, and times slow periods so that it can hand over to activity
     * recognition.
     */
    com.google.android.gms.location.LocationListener fusedLocationListener = new com.google.android.gms.location.LocationListener() {
        private Location lastLocation = null;
        private double calculatedSpeed = 0.0;

        public void onLocationChanged(Location location) {
            try {
                Utils.appendLog(getApplicationContext(), TAG, "onLocationChanged called", AppConstant.COLOR_BLUE);
                if (location != null) {
                    double userSpeed = 0.0;
                    if (lastLocation != null) {
                        // Same whole-second division as the GPS listener: fixes less than a second
                        // apart divide by 0, giving Infinity or NaN, which is used only when the
                        // fix has no speed.
                        long passsedTime = (location.getTime() - lastLocation.getTime()) / 1000;
                        double distance = lastLocation.distanceTo(location);
                        calculatedSpeed = distance / passsedTime;
                    }
                    lastLocation = location;
                    userSpeed = location.hasSpeed() ? location.getSpeed() : calculatedSpeed;
                    userSpeed = userSpeed * 3600 / 1000;
                    if (isTest) {
                        userSpeed = 20;
                        location.setAccuracy((float) 2.);
                    }
                    location.setSpeed((float) userSpeed);
                    if (locationServiceCallback != null) {
                        locationServiceCallback.updateSpeedAndAccuracy(userSpeed, location.getAccuracy());
                    }
                    Utils.appendLog(getApplicationContext(), TAG, "Lat-Long =>" + location.getLatitude() + "," + location.getLongitude() + ", Speed=" + String.format("%.02f", location.getSpeed()) + " km/h ,Accuracy=" + location.getAccuracy(), AppConstant.COLOR_BLUE);
                    if (userSpeed >= 2) {
                        try {
                            // Only a speed from 4 to 180 km/h ends a slow period; a fix between 2
                            // and 4 km/h is processed but leaves the slow timer running.
                            if(userSpeed >= 4 && userSpeed <= 180){
                                lastInvalidLocationUpdateMillis = 0;
                            }
                            smallStackHandler.removeCallbacksAndMessages(null);
                            bigStackHandler.removeCallbacksAndMessages(null);
                            smallStackHandler.postDelayed(() -> {
                                Utils.appendLog(getApplicationContext(), TAG, "smallStackHanlder=> last10location will be cleared", AppConstant.COLOR_BLUE);
                                if (smallStack != null && smallStack.size() > 0) {
                                    smallStack.clear();
                                }
                                isAutoOpenPolygonAuthorized = false;
                                isAutoOpenAuthorized = false;
                            },  SMALL_STACK_TIMEOUT);
                            bigStackHandler.postDelayed(() -> {
                                Utils.appendLog(getApplicationContext(), TAG, "bigStackHanlder=> last40Location will be cleared", AppConstant.COLOR_BLUE);
                                if (bigStack != null && bigStack.size() > 0) {
                                    bigStack.clear();
                                }
                                isAutoOpenPolygonAuthorized = false;
                                isAutoOpenAuthorized = false;
                            }, BIG_STACK_TIMEOUT);
                        } catch (Exception e) {
                            Utils.appendLog(getApplicationContext(), TAG, "30-60 catch=>" + e.toString(), AppConstant.COLOR_BLUE);
                        }
                        processLocation(location);
                    } else {
                        // Beacon (non-MAC) address: after 10 minutes without movement, switch to activity recognition
                        String newBlueToothAddress = Utils.get_BLUETTOTH_CONNECTED(getApplicationContext());
                        // Applies only to non-empty addresses without ":". The first slow fix
                        // records the time and switches to 1-second updates. Once more than 600000
                        // ms have passed with no reset, it switches to activity recognition
                        // exactly once. Example: slow fixes at 0 and 599000 ms do nothing; one at
                        // 600001 ms triggers the switch.
                        if (!newBlueToothAddress.equalsIgnoreCase("") && !newBlueToothAddress.contains(":")) {
                            if (lastInvalidLocationUpdateMillis == 0) {
                                Utils.appendLog(getApplicationContext(), TAG, "@@@@@ Invalid speed=" + String.format("%.02f", location.getSpeed()) + " km/h, millis = " + lastInvalidLocationUpdateMillis, AppConstant.COLOR_RED);
                                lastInvalidLocationUpdateMillis = System.currentTimeMillis();
                                if (locationRequest.getInterval() > 1000) {
                                    Utils.appendLog(getApplicationContext(), TAG, "Invalid location, switch to quick location update1 quick", AppConstant.COLOR_RED);
                                    startLocationUpdates(1 * 1000);
                                }
                            } else if ((System.currentTimeMillis() - lastInvalidLocationUpdateMillis > STILL_ACTION_TIMEOUT) && !isLocationUpdateForceStopped) {
                                Utils.appendLog(getApplicationContext(), TAG, "@@@@@@ 10 min has been completed, all services are going to stop", AppConstant.COLOR_RED);
                                isLocationUpdateForceStopped = true;
                                // mPendingIntent must exist before requestActivityUpdates uses it,
                                // so the client, intent and PendingIntent are built first.
                                mActivityRecognitionClient = ActivityRecognition.getClient(getApplicationContext());
                                mIntentService = new Intent(getApplicationContext(), DetectedActivitiesIntentService.class);
                                mPendingIntent = PendingIntent.getService(getApplicationContext(), 1010, mIntentService, PendingIntent.FLAG_UPDATE_CURRENT);

                                stopLocationUpdate();
                                ((MyApplication) getApplicationContext()).stopMonitoring();
                                requestActivityUpdates();
                            }
                        } else if (!newBlueToothAddress.equalsIgnoreCase("")) {
                            try {
                                if (locationRequest.getInterval() > 1000) {
                                    Utils.appendLog(getApplicationContext(), TAG, "Invalid location, switch to quick location update0", AppConstant.COLOR_RED);
                                    startLocationUpdates(1 * 1000);
                                }
                            } catch (Exception e) {
                                Utils.appendLog(getApplicationContext(), TAG, "Invalid location catch0 =>" + e.toString(), AppConstant.COLOR_RED);
                            }
                        }
                    }
                } else {
                    Utils.appendLog(getApplicationContext(), TAG, "Invalid Location...", AppConstant.COLOR_RED);
                }
            } catch (Exception e) {
                Utils.appendLog(getApplicationContext(), TAG, "Location Update catch => " + e.toString(), AppConstant.COLOR_RED);
            }
        }
    };


    /**
     * Registers the local receiver and requests enter and exit transitions for five activity types
     * through mPendingIntent, which the caller must have created. After each successful request,
     * while fewer than 2 refreshes have run, it schedules a removal and re-request 5 seconds
     * later. That makes three registrations in total before the refreshing stops.
     */
    public void requestActivityUpdates() {
        // Register the broadcast receiver that informs activity recognition.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiverActivityRecognition, new IntentFilter("activity_intent"));
        final List<ActivityTransition> transitions = new ArrayList<>();
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_BICYCLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.WALKING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.WALKING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_FOOT).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
        transitions.add(new ActivityTransition.Builder().setActivityType(DetectedActivity.ON_FOOT).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);
        Task<Void> task = ActivityRecognition.getClient(getApplicationContext()).requestActivityTransitionUpdates(request, mPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Utils.appendLog(getApplicationContext(), TAG, "Successfully requested activity updates, start timer for checking...", AppConstant.COLOR_BLUE);
                // The counter is raised right after removeActivityUpdates(true) is called. The
                // re-request only happens in that call's success listener, so by then the counter
                // already reflects this refresh: 0 schedules, 1 schedules, 2 stops.
                if (activityTimeoutHandler != null && maxRetryActivityTransition < 2) {
                    activityTimeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeActivityUpdates(true);
                            maxRetryActivityTransition = maxRetryActivityTransition + 1;
                        }
                    }, checkIntervalMillis);
                } else {
                    Utils.appendLog(getApplicationContext(), TAG, "Tried 2 times to get the activity updates. Now stopped !!", AppConstant.COLOR_BLUE);
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Utils.appendLog(getApplicationContext(), TAG, "Requesting activity updates failed to start " + e.toString(), AppConstant.COLOR_BLUE);
                try {
                    // If the request fails, the receiver is unregistered so that no stale
                    // registration remains for the next attempt.
                    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiverActivityRecognition);
                } catch (Exception x) {
                    Utils.appendLog(getApplicationContext(), TAG, "Requesting activity updates failed to start catch => " + x.toString(), AppConstant.COLOR_BLUE);
                }
            }
        });
    }

    /**
     * Unregisters the receiver, logging the error if it was not registered, then removes the
     * transition updates. On success it cancels the PendingIntent and, when asked to restart,
     * builds a new client, intent and PendingIntent and requests again. mActivityRecognitionClient
     * must be non-null.
     */
    public void removeActivityUpdates(boolean isNeedToStartActivtyUpdate) {
        try {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiverActivityRecognition);
        } catch (Exception e) {
            Utils.appendLog(getApplicationContext(), TAG, "removeActivityUpdates catch => " + e.toString(), AppConstant.COLOR_BLUE);
        }
        Task<Void> task = mActivityRecognitionClient.removeActivityTransitionUpdates(mPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Utils.appendLog(getApplicationContext(), TAG, "Removed activity updates successfully!", AppConstant.COLOR_BLUE);
                mPendingIntent.cancel();
                if (isNeedToStartActivtyUpdate) {
                    mActivityRecognitionClient = ActivityRecognition.getClient(getApplicationContext());
                    mIntentService = new Intent(getApplicationContext(), DetectedActivitiesIntentService.class);
                    mPendingIntent = PendingIntent.getService(getApplicationContext(), 1010, mIntentService, PendingIntent.FLAG_UPDATE_CURRENT);
                    requestActivityUpdates();
                }
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Utils.appendLog(getApplicationContext(), TAG, "Failed to remove activity updates! " + e.toString(), AppConstant.COLOR_BLUE);
            }
        });
    }

    /**
     * Ends activity recognition and resumes location tracking. It cancels the pending refresh,
     * starts a new tracking period, marks the user as driving or cycling and clears the
     * slow-period state. It also clears the stored Bluetooth address and restarts beacon scanning,
     * then restarts tracking 3 seconds later. Until scanning stores a new address, the 5-second
     * watchdog and getBeaconRefresh see it as empty and stop the service.
     */
    private void handleUserActivity() {
        if (activityTimeoutHandler != null) {
            activityTimeoutHandler.removeCallbacksAndMessages(null);
        }
        locationServiceRunningMillis = System.currentTimeMillis();
        maxRetryActivityTransition = 0;
        Utils.appendLog(getApplicationContext(), TAG, "Activity detected, location update going to start and activity detection service is going to be killed.", AppConstant.COLOR_BLUE);
        isDrivingOrBicycling = true;
        lastInvalidLocationUpdateMillis = 0;
        isLocationUpdateForceStopped = false;
        Utils.set_BLUETTOTH_CONNECTED(getApplicationContext(), "");
        ((MyApplication) getApplicationContext()).restartBeaconScanningWithClearOld();
        removeActivityUpdates(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startLocationTracking(3000, 10.0f);
            }
        }, 3000);

    }

    /**
     * Maps distance minus speed to an interval: 7000 or more gives 1000, 5000 or more gives 600,
     * 2500 or more gives 250, 1000 or more gives 100, anything smaller gives 10. When the distance
     * does not exceed the speed, it also returns 10. Example: distance 8000 and speed 500 leave
     * 7500, which gives 1000.
     */
    public int refreshLocationTimeIntervalBasedOnDistanceAndSpeed(int distance, int speed) {
        int interval = 10;
        if (distance > speed) {
            int newDistance = distance - speed;
            if (newDistance >= 7000) {
                interval = 1 * 1000;
            } else if (newDistance >= 5000) {
                interval = 6 * 100;
            } else if (newDistance >= 2500) {
                interval = 2 * 125;
            } else if (newDistance >= 1000) {
                interval = 10 * 10;
            } else {
                interval = 10;
            }
        }
        return interval;
    }
}
