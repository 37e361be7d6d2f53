/*
 * Starts the app's shared services once per process: Realm with schema version 1 and its
 * migration, a random device UUID kept in the "install" preferences, notification channels, mDNS
 * discovery and beacon monitoring. Found mDNS services are queued and resolved one after another
 * into mDNSList. Beacon enter and exit events are posted on GlobalBus and kept in a persisted
 * stack of region ids. Together with the stored tracked target, that stack decides when
 * CheckDistanceIntentService starts or stops. MovementService binds back to this object through
 * registerClient, and reported movement rebuilds the monitored regions from Realm.
 */
package com.calralor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.calralor.eventbus.Events;
import com.calralor.eventbus.GlobalBus;
import com.calralor.interfaces.OnMovementServiceCallback;
import com.calralor.model.BeaconConfig;
import com.calralor.realm_config.MyRealmMigration;
import com.calralor.service.CheckDistanceIntentService;
import com.calralor.service.MovementService;
import com.calralor.utility.Constants;
import com.calralor.utility.NotificationUtils;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utils;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The application: Realm, notification channels, the install's ids, local (mDNS) discovery of the
 * controllers, and the start of location tracking when the car's Bluetooth or a sensor beacon is
 * near.
 */
public class MyApplication extends Application implements MonitorNotifier, OnMovementServiceCallback {
    private static final String TAG = "MyApplication";
    /**
     * Preference key of the stack of region ids the phone is inside: didEnterRegion pushes an id,
     * and didExitRegion and stopMonitoringIfNotExist remove it. The last element is the most
     * recently entered beacon.
     */
    private static final String BEACON_STACK = "beacon_stack";
    /**
     * AltBeacon layout syntax: bytes 2-3 must match 0215, the identifiers are bytes 4-19, 20-21
     * and 22-23, and the power byte is 24. The three identifiers line up with the uuid, major and
     * minor of a Region built in restartBeaconScanning.
     */
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * Both ids are null until onCreate sets them. clientID is deviceUUID with an "android-"
     * prefix.
     */
    public static String clientID;
    public static String deviceUUID;
    /** Controller id to "host:port" on the local network, filled by mDNS discovery. */
    public static Map<String, String> mDNSList = new ConcurrentHashMap<>();

    private static MyApplication instance;
    /**
     * Created lazily by getBeaconManager. While it is null nothing has been monitored, which is
     * why both stop methods return early.
     */
    private BeaconManager beaconManager;
    /**
     * Non-null only between onServiceConnected and a disconnect or unbindMovementService.
     */
    private MovementService movementService;
    /**
     * Services waiting to be resolved. The queue and the resolving flag are only read or changed
     * while holding this queue's lock.
     */
    private final ArrayDeque<NsdServiceInfo> pendingResolves = new ArrayDeque<>();
    /**
     * True while a resolve chain is running, so a newly found service is only queued and no second
     * chain starts.
     */
    private boolean resolving;

    private final ServiceConnection movementConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on MovementService handing out its in-process LocalBinder.
            // registerClient passes this object, so the service's movement callbacks arrive in the
            // methods below.
            movementService = ((MovementService.LocalBinder) service).getService();
            movementService.registerClient(MyApplication.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            movementService = null;
        }
    };

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance returns this object before any later setup step runs.
        instance = this;
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(1)
                .migration(new MyRealmMigration())
                .build());
        // The UUID is generated once and persisted, so it stays the same across launches until the
        // app's data is cleared. apply writes in the background.
        SharedPreferences install = getSharedPreferences("install", MODE_PRIVATE);
        deviceUUID = install.getString("device_uuid", null);
        if (deviceUUID == null) {
            deviceUUID = UUID.randomUUID().toString();
            install.edit().putString("device_uuid", deviceUUID).apply();
        }
        // For example, a stored UUID u gives the client id "android-u".
        clientID = "android-" + deviceUUID;
        new NotificationUtils(this).createChannels();
        // Discovery starts before beacon monitoring. Neither step depends on the other.
        discoverLocalDevices();
        restartBeaconScanning();
    }

    public Object settingsGet(String key, Object defaultValue) {
        // getAll returns every stored setting, so the value keeps whatever type it was saved with.
        // A missing key gives defaultValue.
        Object value = getSharedPreferences(Constants.PREF_SETTINGS_NAME, MODE_PRIVATE).getAll().get(key);
        return value != null ? value : defaultValue;
    }

    /** Finds the controllers that announce themselves on the local network as _http._tcp. services. */
    private void discoverLocalDevices() {
        final NsdManager nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        // Without the NSD system service no discovery runs, and mDNSList stays empty.
        if (nsdManager == null)
            return;
        nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                synchronized (pendingResolves) {
                    // The service is queued even when a chain is already running. That chain polls
                    // the queue again after each resolve, so it will reach this entry.
                    pendingResolves.add(serviceInfo);
                    if (resolving)
                        return;
                    // Setting the flag under the same lock that resolveNext uses to clear it means
                    // a service is never queued with no chain left to take it.
                    resolving = true;
                }
                resolveNext(nsdManager);
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                // Removes the address stored under this service name, if there is one.
                mDNSList.remove(serviceInfo.getServiceName());
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // A failed start is only logged. Nothing retries discovery.
                Log.e(TAG, "mDNS discovery failed " + errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        });
    }

    /** Resolves the found services one at a time, as the platform allows only one resolve at once. */
    private void resolveNext(final NsdManager nsdManager) {
        NsdServiceInfo next;
        synchronized (pendingResolves) {
            next = pendingResolves.poll();
            // An empty queue ends the chain, and the flag is cleared inside the same lock that
            // onServiceFound checks.
            if (next == null) {
                resolving = false;
                return;
            }
        }
        nsdManager.resolveService(next, new NsdManager.ResolveListener() {
            @Override
            public void onServiceResolved(NsdServiceInfo info) {
                mDNSList.put(info.getServiceName(), info.getHost().getHostAddress() + ":" + info.getPort());
                // Success and failure both go on to the next service, so one bad resolve does not
                // stall the queue.
                resolveNext(nsdManager);
            }

            @Override
            public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                Log.e(TAG, "mDNS resolve failed " + info.getServiceName() + " " + errorCode);
                resolveNext(nsdManager);
            }
        });
    }

    /** The tracking service follows this car Bluetooth address or beacon ("uuid***major***minor"). */
    public void startLocationService(String address) {
        // The address is stored first, so it becomes the tracked target. didEnterRegion and
        // checkBeaconStackToStartMainLocationService only start tracking while this stored value
        // is empty, and didExitRegion compares region ids against it.
        Utils.set_BLUETTOTH_CONNECTED(this, address);
        Intent intent = new Intent(this, CheckDistanceIntentService.class);
        // From Android 8 on, a service started while the app may be in the background has to be
        // started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    public void stopLocationService() {
        // Stops only the service. The stored target is left unchanged here.
        stopService(new Intent(this, CheckDistanceIntentService.class));
    }

    /** After a car or beacon leaves, tracking goes on for the beacon seen last that is still near. */
    public void checkBeaconStackToStartMainLocationService() {
        ArrayList<String> stack = Utils.STACK_GET(this, BEACON_STACK);
        // Example: entering A and then B gives the stack [A, B], with A tracked. When A exits it
        // is removed, leaving [B]. The target is cleared, and this call then starts tracking B.
        if (!stack.isEmpty() && Utils.get_BLUETTOTH_CONNECTED(this).equalsIgnoreCase(""))
            startLocationService(stack.get(stack.size() - 1));
    }

    private BeaconManager getBeaconManager() {
        if (beaconManager == null) {
            // The null check means the parser and notifier are added only once. Adding them on
            // every call would register duplicates.
            beaconManager = BeaconManager.getInstanceForApplication(this);
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));
            beaconManager.addMonitorNotifier(this);
        }
        return beaconManager;
    }

    private static String regionId(BeaconConfig config) {
        // A config with uuid u, major 1 and minor 2 gives "u***1***2". This is the same form
        // startLocationService receives as an address.
        return config.uuid + "***" + config.major + "***" + config.minor;
    }

    /** Monitors one region per sensor beacon the user has assigned (configs whose uuid is no MAC address). */
    public void restartBeaconScanning() {
        // Every current region is dropped first, so regions for deleted configs do not survive the
        // rebuild.
        stopMonitoring();
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            for (BeaconConfig config : realm.where(BeaconConfig.class).findAll()) {
                // A null uuid is skipped as well as one containing a colon.
                if (config.uuid == null || config.uuid.contains(":"))
                    continue;
                // Identifier.parse throws on a malformed value. That exception is caught below and
                // ends the loop, so later configs are not monitored in this pass.
                getBeaconManager().startMonitoring(new Region(regionId(config), Identifier.parse(config.uuid),
                        Identifier.parse(config.major), Identifier.parse(config.minor)));
            }
        } catch (Exception e) {
            Log.e(TAG, "restartBeaconScanning: " + e);
        } finally {
            // The Realm instance is closed on every path. The query results are only used inside
            // the try block.
            if (realm != null)
                realm.close();
        }
    }

    public void restartBeaconScanningWithClearOld() {
        // Emptying the stored stack first means ids from the earlier monitoring cannot be picked
        // to resume tracking.
        SessionManagement.setStringValue(this, BEACON_STACK, "");
        restartBeaconScanning();
    }

    public void stopMonitoring() {
        if (beaconManager == null)
            return;
        // Iterates over a copy, because stopMonitoring changes the set of monitored regions.
        for (Region region : new ArrayList<>(beaconManager.getMonitoredRegions()))
            beaconManager.stopMonitoring(region);
    }

    /** Stops watching the beacons that are no longer in the given configs. */
    public void stopMonitoringIfNotExist(ArrayList<BeaconConfig> beaconConfigs) {
        if (beaconManager == null)
            return;
        ArrayList<String> ids = new ArrayList<>();
        for (BeaconConfig config : beaconConfigs)
            ids.add(regionId(config));
        for (Region region : new ArrayList<>(beaconManager.getMonitoredRegions())) {
            // Matching is by unique id, which restartBeaconScanning builds with regionId. A region
            // no longer in the configs is also taken off the beacon stack.
            if (!ids.contains(region.getUniqueId())) {
                beaconManager.stopMonitoring(region);
                Utils.STACK_REMOVE(this, BEACON_STACK, region.getUniqueId());
            }
        }
    }

    @Override
    public void didEnterRegion(Region region) {
        GlobalBus.getBus().post(new Events.OnDidEnter(region));
        // Every entered region goes onto the stack, but tracking starts only when no target is
        // stored. Later beacons wait on the stack.
        Utils.STACK_ADD(this, BEACON_STACK, region.getUniqueId());
        if (Utils.get_BLUETTOTH_CONNECTED(this).equalsIgnoreCase(""))
            startLocationService(region.getUniqueId());
    }

    @Override
    public void didExitRegion(Region region) {
        GlobalBus.getBus().post(new Events.OnDidExit(region));
        // Leaving a region that is not the tracked target only takes it off the stack.
        Utils.STACK_REMOVE(this, BEACON_STACK, region.getUniqueId());
        if (Utils.get_BLUETTOTH_CONNECTED(this).equalsIgnoreCase(region.getUniqueId())) {
            // The target is cleared before checkBeaconStackToStartMainLocationService, because
            // that method only starts tracking when the stored value is empty.
            Utils.set_BLUETTOTH_CONNECTED(this, "");
            stopLocationService();
            checkBeaconStackToStartMainLocationService();
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
    }

    public void bindMovementService() {
        Intent intent = new Intent(this, MovementService.class);
        // Starting the service as well as binding keeps it running independently of the binding.
        // unbindMovementService therefore also calls stopService.
        startService(intent);
        bindService(intent, movementConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindMovementService() {
        // unbindService is called only while a connection is held.
        if (movementService != null) {
            unbindService(movementConnection);
            movementService = null;
        }
        stopService(new Intent(this, MovementService.class));
    }

    @Override
    public void startMovementTracking() {
        Log.i(TAG, "movement tracking started");
    }

    /** A moving phone may be in a car near a sensor again: look for the beacons anew. */
    @Override
    public void movementDetected() {
        restartBeaconScanning();
    }

    @Override
    public void movementStopped() {
        Log.i(TAG, "movement stopped");
    }
}
