/*
 * Exercises the car-and-garage assignment screen with two beacons in a scan. Only the beacon
 * carrying the service UUID is offered, and the distance field is range-checked. A saved
 * assignment lands in Realm and leads on to sensor diagnostics, and the same sensor cannot be
 * assigned to the second door. pickSensor builds each screen; popup reads the message of the
 * latest dialog.
 */
package com.calralor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.CarAndGarageAssignmentActivity;
import com.calralor.activities.SensorDiagnosticActivity;
import com.calralor.model.BeaconConfig;
import com.calralor.service.MokoService;
import com.calralor.service.MovementService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


import io.realm.Realm;

@RunWith(HostRunner.class)
public class SensorAssignmentTest {
    @Test
    public void onlyTheServiceSensorsAreOfferedAndOneSensorServesOneDoor() throws Exception {
        Auto.signedIn();
        BluetoothAdapter adapter = Auto.radios();
        Auto.bindable(MokoService.class, new Intent(Auto.app(), MokoService.class));
        Auto.bindable(MovementService.class, new Intent(Auto.app(), MovementService.class));

        // Of two beacons nearby, only the one with the service's UUID (meta BEACON_UUID) is offered.
        CarAndGarageAssignmentActivity screen = pickSensor(adapter, 0);
        ((EditText) screen.findViewById(R.id.idEtCarName)).setText("Blue car");
        screen.findViewById(R.id.idSwitchOpenDoor).performClick();
        ((EditText) screen.findViewById(R.id.idEtDistance)).setText("40");
        screen.findViewById(R.id.idBtnAddCar).performClick();
        assertEquals("Please enter a distance between 50 and 750 feet", popup());
        ((EditText) screen.findViewById(R.id.idEtDistance)).setText("300");
        screen.findViewById(R.id.idBtnAddCar).performClick();
        // The screen finishes only after the save completes, so the test waits for it instead of
        // checking isFinishing at once.
        AppHost.waitFor(screen::isFinishing);
        BeaconConfig config = Realm.getDefaultInstance().where(BeaconConfig.class).findFirst();
        // The stored record joins uuid, major and minor with "***" so that it matches the region
        // id Auto.SENSOR_REGION.
        assertEquals(Auto.SENSOR_REGION, config.getUuid() + "***" + config.getMajor() + "***" + config.getMinor());
        assertEquals(300, config.getOpen_distance());
        // A new sensor goes on to its diagnostics.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SensorDiagnosticActivity.class.getName(), next.getComponent().getClassName());
        // The diagnostics intent carries the lowercased UUID joined to major 1 and minor 2 with
        // single asterisks, as in "<uuid>*1*2". This separator differs from the one in the stored
        // region id.
        assertEquals(Auto.SENSOR_UUID.toLowerCase() + "*1*2", next.getStringExtra("UUID"));

        // The same sensor for the second door is refused.
        screen = pickSensor(adapter, 1);
        ((EditText) screen.findViewById(R.id.idEtCarName)).setText("Red car");
        screen.findViewById(R.id.idBtnAddCar).performClick();
        // The first assignment is still in Realm, so the same sensor for door index 1 is refused
        // and the screen does not finish.
        assertEquals("This vehicle sensor is already allocated to a different door", popup());
        assertFalse(screen.isFinishing());
    }

    /** The assignment screen as the list opens it, with the sensor picked from a scan, for door 1 or 2. */
    private static CarAndGarageAssignmentActivity pickSensor(BluetoothAdapter adapter, int door) {
        // The screen needs the device id under "device_id", as the listing passes it.
        Intent intent = new Intent(Auto.app(), CarAndGarageAssignmentActivity.class).putExtra("device_id", Auto.device().getId());
        CarAndGarageAssignmentActivity screen = Robolectric.buildActivity(CarAndGarageAssignmentActivity.class, intent).setup().get();
        ((Spinner) screen.findViewById(R.id.idSpGarage)).setSelection(door);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(Auto.sensor("C1:00:00:00:00:01", Auto.SENSOR_UUID, 1, 2, 90, -12, -60));
        // The second beacon has the same major, minor and signal values but a different UUID, so
        // only the UUID can exclude it.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(Auto.sensor("C1:00:00:00:00:02", "11111111-2222-3333-4444-555555555555", 1, 2, 90, -12, -60));
        // Auto.pick selects entry 1 of the screen's list, which the assertions expect to be the
        // service-UUID sensor.
        Auto.pick(screen, 1);
        return screen;
    }

    private static String popup() {
        AppHost.idle();
        // Idles first so that the dialog opened by the click exists. Because it reads the most
        // recent dialog, it returns an older message if no new dialog was shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.idTvMessage)).getText().toString();
    }
}
