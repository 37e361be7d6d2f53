/*
 * Runs the sensor diagnostics screen against a scanned beacon and a fake GATT peer. The screen
 * first shows name, battery, signal class and range taken from the advertisement. Choosing a
 * shorter range then goes through the power-cycle screen. It ends with new values written to the
 * sensor's characteristics, a success toast and the screen finishing.
 */
package com.calralor.auto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.widget.RadioGroup;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.SensorDiagnosticActivity;
import com.calralor.activities.new_process.NewSensorSettingUpdateActivity;
import com.calralor.service.MokoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(HostRunner.class)
public class SensorDiagnosticTest {
    /**
     * The same MAC address serves the scan result and the GATT device, so the connection matches
     * the advertised sensor.
     */
    private static final String SENSOR = "C1:00:00:00:00:01";

    @Test
    public void diagnosticsShowTheSensorAndWriteItsRangeAfterAPowerCycle() throws Exception {
        AppHost.start();
        BluetoothAdapter adapter = Auto.radios();
        Auto.bindable(MokoService.class, new Intent(Auto.app(), MokoService.class));
        // The assertions below expect this advertisement to yield 80%, FAIR SIGNAL and the large
        // range.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(Auto.sensor(SENSOR, Auto.SENSOR_UUID, 1, 2, 90, -12, -80));

        // Opened for the assigned sensor (uuid*major*minor): battery, signal and range from its advertisement.
        Intent intent = new Intent(Auto.app(), SensorDiagnosticActivity.class).putExtra("UUID", Auto.SENSOR_UUID.toLowerCase() + "*1*2");
        Activity screen = Robolectric.buildActivity(SensorDiagnosticActivity.class, intent).setup().get();
        // The idle lets the screen take in the scan result before its fields are read.
        AppHost.idle();
        assertEquals("Car sensor", Auto.text(screen, R.id.idTvSensorName));
        assertEquals("80%", Auto.text(screen, R.id.idTvBatteryPercent));
        assertEquals("FAIR SIGNAL", Auto.text(screen, R.id.idTvConnectionStatus));
        RadioGroup range = screen.findViewById(R.id.idRgSensorRange);
        assertEquals(R.id.idRbSensorRangeLarge, range.getCheckedRadioButtonId());

        // A shorter range: first the power-cycle screen, then the new level is written over GATT.
        range.check(R.id.idRbSensorRangeShorter);
        screen.findViewById(R.id.idBtnUpdateSensor).performClick();
        // The update click opens NewSensorSettingUpdateActivity for a result instead of writing at
        // once.
        ShadowActivity.IntentForResult cycle = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(NewSensorSettingUpdateActivity.class.getName(), cycle.intent.getComponent().getClassName());
        Activity powerCycle = Robolectric.buildActivity(NewSensorSettingUpdateActivity.class, cycle.intent).setup().get();
        powerCycle.findViewById(R.id.idBtnNext).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(powerCycle).getResultCode());
        // Robolectric does not route results between separately built activities, so the
        // power-cycle screen's RESULT_OK is fed back to the diagnostics screen by hand.
        shadowOf(screen).receiveResult(cycle.intent, Activity.RESULT_OK, new Intent());
        // The characteristics start with ff05 at 4, ff06 empty and ff07 at 1. The asserted end
        // values are 6 and 2.
        BluetoothGattService service = Auto.parameters("ff05", new byte[]{4}, "ff06", new byte[0], "ff07", new byte[]{1});
        BluetoothGatt gatt = Auto.accept(adapter.getRemoteDevice(SENSOR), service);
        // One simulated second runs the screen's connection work before ff06 notifies with 0. A
        // second idle runs the writes that follow.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Auto.notify(gatt, service, "ff06", (byte) 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A shorter range is expected to leave 6 in ff05 and 2 in ff07.
        assertArrayEquals(new byte[]{6}, service.getCharacteristic(Auto.uuid("ff05")).getValue());
        assertArrayEquals(new byte[]{2}, service.getCharacteristic(Auto.uuid("ff07")).getValue());
        assertEquals("Sensor setting updated successfully !!", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
