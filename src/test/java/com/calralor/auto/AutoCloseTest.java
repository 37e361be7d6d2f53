package com.calralor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.AutoOpenCloseDiagnoseTool;
import com.calralor.utility.SessionManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(HostRunner.class)
public class AutoCloseTest {
    @Test
    public void leavingCarClosesTheDoorAfterFiveFixesBeyondTheCloseDistance() throws Exception {
        Auto.signedIn();
        String deviceId = Auto.device().getId();
        Auto.assign("00:11:22:33:44:66", "0", "0", 300, 400);
        ActivityController<AutoOpenCloseDiagnoseTool> screen = Auto.carConnects("00:11:22:33:44:66");
        AutoOpenCloseDiagnoseTool tool = screen.get();

        // Leaving from the garage: the direction shows after eight fixes, with four of them beyond 400 ft.
        for (int feet = 100; feet <= 800; feet += 100)
            Auto.drive(feet, 0, 10);
        assertEquals("Leaving", Auto.text(tool, R.id.idTvRidingStatusTextInfo));
        assertEquals("Continue driving away to close the door", Auto.text(tool, R.id.idTvActionInfo));
        assertEquals("", SessionManagement.getStringValue(Auto.app(), deviceId, ""));

        // The fifth fix beyond 400 ft closes the door over MQTT, confirmed by the controller.
        Auto.drive(900, 0, 10);
        assertEquals("command_close", SessionManagement.getStringValue(Auto.app(), deviceId, ""));
        AppHost.waitFor(() -> Auto.text(tool, R.id.idTvActionInfo).equals("Door closed successfully"));

        // Stop test leaves the screen: the sensor scan ends and the tracking no longer reports to it.
        String distance = Auto.text(tool, R.id.idTvDistanceInfo);
        tool.findViewById(R.id.idBtnStopTest).performClick();
        screen.pause().stop().destroy();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Auto.drive(1000, 0, 10);
        assertEquals(distance, Auto.text(tool, R.id.idTvDistanceInfo));
    }
}
