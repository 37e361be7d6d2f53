/*
 * Follows sensor-driven tracking through a stop and a restart. A sensor is assigned to the
 * controller, and the application's beacon callback reports entering its region. The tracking
 * service started for it is then run and registers one location listener. Ten minutes standing
 * still removes that listener. A walking transition keeps the connected sensor. An in-vehicle
 * transition clears it, and three seconds later tracking listens for locations again.
 */
package com.calralor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.MyApplication;
import com.calralor.service.CheckDistanceIntentService;
import com.calralor.service.DetectedActivitiesIntentService;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

@RunWith(HostRunner.class)
public class BeaconActivityTest {
    @Test
    public void sensorTrackingWaitsForADriveAfterTenMinutesStill() throws Exception {
        Auto.signedIn();
        // The sensor's uuid with major 1 and minor 2 matches the region Auto.SENSOR_REGION names.
        // The open distance is 300 and the close distance is 250.
        Auto.assign(Auto.SENSOR_UUID, "1", "2", 300, 250);
        Auto.radios();
        String sensor = Auto.SENSOR_REGION;

        // The beacon library reports the sensor's region: tracking starts for it.
        MyApplication.getInstance().didEnterRegion(new Region(sensor, Identifier.parse(Auto.SENSOR_UUID), Identifier.parse("1"), Identifier.parse("2")));
        // The region's identifier is stored as the connected sensor.
        assertEquals(sensor, Auto.connected());
        // Robolectric only records started services, so the service is built from the recorded
        // intent and started by hand.
        ServiceController<CheckDistanceIntentService> tracker = Auto.bindable(CheckDistanceIntentService.class,
                Auto.started(CheckDistanceIntentService.class)).startCommand(0, 1);
        AppHost.idle();
        LocationManager locations = (LocationManager) Auto.app().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(locations).getRequestLocationUpdateListeners().size());

        // Standing still for ten minutes (the service reads the wall clock: its start is moved back).
        Auto.drive(50, 0, 0);
        // The service compares the wall clock with this field. Moving it back by 600001 ms, one
        // more than ten minutes' 600000, puts the still period past the limit.
        Field still = CheckDistanceIntentService.class.getDeclaredField("lastInvalidLocationUpdateMillis");
        still.setAccessible(true);
        still.setLong(tracker.get(), still.getLong(tracker.get()) - 600001);
        // A second still fix makes the service check again against the moved time, and it stops
        // location updates.
        Auto.drive(50, 0, 0);
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());

        // Walking is not a drive; entering a vehicle restarts the search for a sensor and the tracking.
        transition(DetectedActivity.WALKING);
        assertEquals(sensor, Auto.connected());
        transition(DetectedActivity.IN_VEHICLE);
        // Entering a vehicle clears the connected sensor so that a new search can start.
        AppHost.waitFor(() -> Auto.connected().isEmpty());
        // The listener returns only after three seconds of main-looper time.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(locations).getRequestLocationUpdateListeners().size());
    }

    /** Play services reports an activity being entered; Android runs the intent service it was asked to start. */
    private static void transition(int activity) throws Exception {
        // The transition is delivered the way Play services would report it. The intent service it
        // asked for is then read back from the recorded starts.
        ActivityRecognitionClient.deliver(Auto.app(), new ActivityTransitionEvent(activity,
                ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos()));
        Intent intent = Auto.started(DetectedActivitiesIntentService.class);
        DetectedActivitiesIntentService service = Robolectric.buildService(DetectedActivitiesIntentService.class, intent)
                .create().startCommand(0, 1).get();
        // The service works off the main thread. Waiting until it stops itself, then idling, lets
        // the work it posted to the main looper run.
        AppHost.waitFor(() -> shadowOf(service).isStoppedBySelf());
        AppHost.idle();
    }
}
