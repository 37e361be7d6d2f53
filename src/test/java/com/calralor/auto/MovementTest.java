/*
 * Drives MovementService and the application's Bluetooth handling through one scenario after
 * sign-in and a sensor assignment. Accelerometer readings decide whether beacon monitoring starts.
 * A paired device that is no assigned car starts no distance check. Turning Bluetooth off clears
 * the connected sensor, stops CheckDistanceIntentService and leaves the sensor's region monitored.
 * Each step idles the host so that broadcasts and sensor callbacks are delivered before the
 * assertions read state.
 */
package com.calralor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.MyApplication;
import com.calralor.service.CheckDistanceIntentService;
import com.calralor.service.MovementService;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

@RunWith(HostRunner.class)
public class MovementTest {
    @Test
    public void movingPhoneLooksForTheSensorsAndBluetoothOffStopsTracking() throws Exception {
        Auto.signedIn();
        // The sensor gets major "1", minor "2" and distances 300 and 250. Its region id is
        // Auto.SENSOR_REGION, which later assertions look for among the monitored regions.
        Auto.assign(Auto.SENSOR_UUID, "1", "2", 300, 250);
        BluetoothAdapter adapter = Auto.radios();
        SensorManager sensors = (SensorManager) Auto.app().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added to the shadow so that getDefaultSensor can return it and
        // events can target it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The movement service watches the accelerometer for the application.
        ServiceController<MovementService> movement = Auto.bindable(MovementService.class, new Intent(Auto.app(), MovementService.class));
        // The application binds before the service gets its start command. The idle then runs
        // queued main-looper work before the first reading is sent.
        MyApplication.getInstance().bindMovementService();
        movement.startCommand(0, 1);
        AppHost.idle();
        // A z reading of 9.81, about gravity on a phone lying still, leaves the monitored list
        // empty. A reading of 13 is expected to start monitoring the sensor's region.
        shake(sensors, accelerometer, 9.81f);
        assertEquals(List.of(), regions());
        shake(sensors, accelerometer, 13f);
        String sensor = Auto.SENSOR_REGION;
        assertEquals(List.of(sensor), regions());

        // A paired device that is no assigned car starts no tracking.
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:77");
        // The headset's address matches no assigned car, so no CheckDistanceIntentService start is
        // recorded.
        Auto.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        AppHost.idle();
        assertNull(Auto.started(CheckDistanceIntentService.class));

        // Bluetooth off ends the sensor's tracking; monitoring is set up again.
        MyApplication.getInstance().didEnterRegion(new Region(sensor, null, null, null));
        assertEquals(sensor, Auto.connected());
        Auto.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        AppHost.idle();
        assertEquals("", Auto.connected());
        // The next stopped service is the distance check, and the region list still holds the
        // sensor.
        assertEquals(CheckDistanceIntentService.class.getName(), shadowOf(Auto.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(List.of(sensor), regions());
    }

    /**
     * Sends one event with x and y at zero and the given z to all registered listeners, then idles
     * so the service's reaction is applied before the caller asserts.
     */
    private static void shake(SensorManager sensors, Sensor accelerometer, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0f, 0f, z}).build());
        AppHost.idle();
    }

    /**
     * Collects the unique ids of the regions BeaconManager monitors for the app, in the order
     * getMonitoredRegions yields them.
     */
    private static List<String> regions() {
        List<String> ids = new ArrayList<>();
        for (Region region : BeaconManager.getInstanceForApplication(Auto.app()).getMonitoredRegions())
            ids.add(region.getUniqueId());
        return ids;
    }
}
