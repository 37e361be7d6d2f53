package com.calralor.auto;

import static org.junit.Assert.assertEquals;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.AutoOpenCloseDiagnoseTool;
import com.calralor.utility.SessionManagement;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class AutoCloseTest {
    @Test
    public void leavingCarClosesTheDoorAfterFiveFixesBeyondTheCloseDistance() throws Exception {
        Auto.signedIn();
        String deviceId = Auto.device().getId();
        Auto.assign("00:11:22:33:44:66", "0", "0", 300, 400);
        AutoOpenCloseDiagnoseTool tool = Auto.carConnects("00:11:22:33:44:66").get();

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
    }
}
