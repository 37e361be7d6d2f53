package com.calralor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calralor.AppHost;
import com.calralor.R;
import com.calralor.activities.AutoOpenCloseDiagnoseTool;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.service.CheckDistanceIntentService;
import com.calralor.service.MokoService;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceConnector;
import com.calralor.ws.helper.ResponseHandler;
import com.calralor.ws.helper.SingletonMQTTObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

/** Shared steps of the vehicle, sensor and auto open/close tests. */
class Auto {
    static final String SENSOR_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    /** The beacon region the app watches for that sensor with major 1, minor 2 (BeaconConfig keeps uuids lowercase). */
    static final String SENSOR_REGION = SENSOR_UUID.toLowerCase() + "***1***2";
    static final double LAT = 40.0, LNG = -75.0;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new account whose two-door controller stands at LAT,LNG, signed in with MQTT up; returns the hub. */
    static android.app.Activity signedIn() throws Exception {
        AppHost.start();
        String email = AppHost.newEmail();
        assertEquals(1, AppHost.register(email, "secret12", AppHost.newDeviceMac(), 2).getStatus());
        android.app.Activity hub = AppHost.signIn(email, "secret12");
        AppHost.waitFor(() -> SingletonMQTTObject.getInstance(app()).client.isConnected());
        return hub;
    }

    static Device device() {
        return Realm.getDefaultInstance().where(Device.class).findFirst();
    }

    /** Bluetooth (with LE) on, location on and granted, as the sensor and tracking screens need. */
    static BluetoothAdapter radios() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        return adapter;
    }

    /** Creates the service and hands its binder to bindService, which Robolectric does not do itself. */
    static <S extends Service> ServiceController<S> bindable(Class<S> cls, Intent intent) {
        ServiceController<S> controller = Robolectric.buildService(cls, intent).create();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls), new ComponentName(app(), cls),
                controller.get().onBind(intent));
        return controller;
    }

    /** Assigns a car (an address with ':') or a sensor to door 1 through web service 37; the reply is stored as the app does. */
    static void assign(String address, String major, String minor, int open, int close) throws Exception {
        Device device = device();
        Attributes a = new Attributes();
        a.setDeviceId(device.getId());
        a.setGarage_id(device.getId() + "1");
        a.setCarName("Blue car");
        a.setBlueToothName("Car kit");
        a.setBlueToothAddress(address);
        a.setBle_major(major);
        a.setBle_minor(minor);
        a.setDistanceToOpen(open);
        a.setDistanceToClose(close);
        a.setAction("add");
        ResponseHandler reply = new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_crud_beacon_config",
                app()).execute(ResponseHandler.class, a, 2);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(reply.getBeacon_config());
        realm.commitTransaction();
    }

    /** Three seconds later, a fix this many feet north and east of the controller, moving at speed m/s. */
    static void drive(double north, double east, float speed) {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT + north * 0.3048 / 111035);
        fix.setLongitude(LNG + east * 0.3048 / 85395);
        fix.setAccuracy(5);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHost.idle();
    }

    /** A sensor's advertisement: iBeacon frame, 0xFF00 service data with the battery, transmit power. */
    static ScanResult sensor(String mac, String uuid, int major, int minor, int battery, int txPower, int rssi) {
        UUID id = UUID.fromString(uuid);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.writeBytes(new byte[]{2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15});
        for (long half : new long[]{id.getMostSignificantBits(), id.getLeastSignificantBits()})
            for (int shift = 56; shift >= 0; shift -= 8) ad.write((int) (half >> shift));
        ad.writeBytes(new byte[]{(byte) (major >> 8), (byte) major, (byte) (minor >> 8), (byte) minor, (byte) 0xc5,
                4, 0x16, 0, (byte) 0xff, (byte) battery, 2, 0x0a, (byte) txPower});
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName("Car sensor");
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** The car's Bluetooth connects: the receiver has tracking started, which Android then runs; the diagnose tool follows it. */
    static ActivityController<AutoOpenCloseDiagnoseTool> carConnects(String mac) {
        BluetoothDevice car = radios().getRemoteDevice(mac);
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        AppHost.idle();
        bindable(CheckDistanceIntentService.class, started(CheckDistanceIntentService.class)).startCommand(0, 1);
        bindable(MokoService.class, new Intent(app(), MokoService.class));
        ActivityController<AutoOpenCloseDiagnoseTool> tool = Robolectric.buildActivity(AutoOpenCloseDiagnoseTool.class).setup();
        // The notification shade pauses the screen during the video: the video is still there after.
        tool.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.idIbCancel).performClick();
        AppHost.idle();
        return tool;
    }

    /** Opens the assignment screen's device picker (paired devices, then a 3 s beacon scan) and picks the first of its rows. */
    static void pick(android.app.Activity screen, int rows) {
        screen.findViewById(R.id.idSpBluetooth).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        android.widget.ListView found = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.lv_ble) != null) found = d.findViewById(R.id.lv_ble);
        assertEquals(rows, found.getAdapter().getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        AppHost.idle();
    }

    /** The latest start of this service since the last look, or null. */
    static Intent started(Class<?> cls) {
        Intent found = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found = i;
        return found;
    }

    /** The sensor's parameter service (0xFF00): characteristics by short uuid, each readable, writable and notifying. */
    static BluetoothGattService parameters(Object... shortUuidAndValue) {
        BluetoothGattService service = new BluetoothGattService(uuid("ff00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < shortUuidAndValue.length; i += 2) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid((String) shortUuidAndValue[i]),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.setValue((byte[]) shortUuidAndValue[i + 1]);
            service.addCharacteristic(c);
        }
        return service;
    }

    static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /** The sensor accepts the app's GATT connection and shows its services. */
    static BluetoothGatt accept(BluetoothDevice sensor, BluetoothGattService service) {
        BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(shadowOf(sensor).getBluetoothGatts().size() - 1);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(sensor).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        AppHost.idle();
        return gatt;
    }

    /** The sensor notifies a characteristic's new value (its answer to a password or command). */
    static void notify(BluetoothGatt gatt, BluetoothGattService service, String shortUuid, byte... value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid(shortUuid));
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        AppHost.idle();
    }

    static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static String connected() {
        return Utils.get_BLUETTOTH_CONNECTED(app());
    }
}
