/*
 * Follows a sensor firmware update from the power-cycle screen through the beacon search, the info
 * screen and the DFU guide to the start of the DFU service. The search connects to a fake GATT
 * peer whose characteristics give name, MAC, firmware version and battery, and the info screen
 * lists them. The update button then leads to DfuService being started with the sensor's address
 * and the path of a zip file.
 */
package com.calralor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.IntroductionDFU;
import com.calralor.activities.UpdateSensorFirmwareBeaconInfoActivity;
import com.calralor.activities.new_process.NewSensorSettingUpdateActivity;
import com.calralor.mokodfu.UpdateSensorFirmwareBeaconSearching;
import com.calralor.service.DfuService;
import com.calralor.service.MokoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(HostRunner.class)
public class SensorFirmwareTest {
    private static final String SENSOR = "C1:00:00:00:00:01";

    @Test
    public void sensorIsFoundReadAndHandedToTheDfuServiceWithTheDownloadedFirmware() throws Exception {
        AppHost.start();
        BluetoothAdapter adapter = Auto.radios();
        Auto.bindable(MokoService.class, new Intent(Auto.app(), MokoService.class));
        // Only this one beacon is in the scan, so the search title is expected to count 1.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(Auto.sensor(SENSOR, Auto.SENSOR_UUID, 1, 2, 90, -12, -60));

        // Power cycle (opened for the assigned sensor, uuid*major*minor), then the search finds and connects it.
        Intent intent = new Intent(Auto.app(), NewSensorSettingUpdateActivity.class).putExtra("UUID", Auto.SENSOR_UUID.toLowerCase() + "*1*2");
        Activity powerCycle = Robolectric.buildActivity(NewSensorSettingUpdateActivity.class, intent).setup().get();
        // Here Next starts the search as a plain activity, not for a result as in the diagnostics
        // flow.
        powerCycle.findViewById(R.id.idBtnNext).performClick();
        Intent search = shadowOf(powerCycle).getNextStartedActivity();
        assertEquals(UpdateSensorFirmwareBeaconSearching.class.getName(), search.getComponent().getClassName());
        Activity searching = Robolectric.buildActivity(UpdateSensorFirmwareBeaconSearching.class, search).setup().get();
        AppHost.idle();
        assertEquals(searching.getString(R.string.device_list_title_num, 1), Auto.text(searching, R.id.tv_devices_title));
        // ff0c holds the six MAC bytes C1:00:00:00:00:01, 2a26 the firmware string and 2a19 the
        // battery level 90. No characteristic gives hardware or software, and both show as "-".
        BluetoothGattService service = Auto.parameters("ff06", new byte[0], "ff09", "Sensor A".getBytes(StandardCharsets.US_ASCII),
                "ff0c", new byte[]{(byte) 0xc1, 0, 0, 0, 0, 1}, "2a26", "1.0.2".getBytes(StandardCharsets.US_ASCII), "2a19", new byte[]{90});
        BluetoothGatt gatt = Auto.accept(adapter.getRemoteDevice(SENSOR), service);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The idles around the ff06 notification give the search one simulated second to connect,
        // and another to read and open the info screen.
        Auto.notify(gatt, service, "ff06", (byte) 0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // What the sensor reported, with the guide's three pages.
        ShadowActivity.IntentForResult info = shadowOf(searching).getNextStartedActivityForResult();
        // 101 is the request code the search uses to open the info screen.
        assertEquals(101, info.requestCode);
        Activity details = Robolectric.buildActivity(UpdateSensorFirmwareBeaconInfoActivity.class, info.intent).setup().get();
        assertEquals("Name: Sensor A\nMAC: C1:00:00:00:00:01\nFirmware: 1.0.2\nHardware: -\nSoftware: -\nBattery: 90%",
                Auto.text(details, R.id.idTvSensorInfo));
        details.findViewById(R.id.idTvDfuHelp).performClick();
        Activity guide = Robolectric.buildActivity(IntroductionDFU.class, shadowOf(details).getNextStartedActivity()).setup().get();
        // The guide's pager is expected to hold three pages, and Done closes it.
        assertEquals(3, ((ViewPager) guide.findViewById(R.id.pager)).getAdapter().getCount());
        guide.findViewById(R.id.idTvDone).performClick();
        assertTrue(guide.isFinishing());

        // Update: the firmware comes from the cloud and goes to the DFU service for this sensor.
        details.findViewById(R.id.idBtnUpdateSensorFirmware).performClick();
        // The DFU start is polled. updateAndGet keeps the first non-null intent once found, so a
        // later poll cannot replace it.
        AtomicReference<Intent> dfu = new AtomicReference<>();
        AppHost.waitFor(() -> dfu.updateAndGet(i -> i != null ? i : Auto.started(DfuService.class)) != null);
        assertEquals(SENSOR, dfu.get().getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The extra path must open as a zip that holds manifest.json, and try-with-resources
        // closes it afterwards.
        try (ZipFile firmware = new ZipFile(dfu.get().getStringExtra(DfuBaseService.EXTRA_FILE_PATH))) {
            assertTrue(firmware.getEntry("manifest.json") != null);
        }
    }
}
