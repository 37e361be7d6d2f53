package com.calralor.auto;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.AutoOpenCloseDiagnoseTool;
import com.calralor.service.CheckDistanceIntentService;
import com.calralor.service.MokoService;
import com.calralor.utility.SessionManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
public class AutoCloseTest {
    private static final String CAR = "00:11:22:33:44:66";

    @Test
    public void leavingCarClosesTheDoorAfterFiveFixesBeyondTheCloseDistance() throws Exception {
        Auto.signedIn();
        String deviceId = Auto.device().getId();
        Auto.assign(CAR, "0", "0", 300, 400);
        BluetoothDevice car = Auto.radios().getRemoteDevice(CAR);
        Auto.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        AppHost.idle();
        Auto.bindable(CheckDistanceIntentService.class, Auto.started(CheckDistanceIntentService.class)).startCommand(0, 1);
        Auto.bindable(MokoService.class, new Intent(Auto.app(), MokoService.class));
        AutoOpenCloseDiagnoseTool tool = Robolectric.buildActivity(AutoOpenCloseDiagnoseTool.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.idIbCancel).performClick();

        // Leaving from the garage: the direction shows after eight fixes, with four of them beyond 400 ft.
        for (int feet = 100; feet <= 800; feet += 100)
            Auto.drive(feet, 0, 10);
        assertEquals("Leaving", AutoOpenTest.text(tool, R.id.idTvRidingStatusTextInfo));
        assertEquals("Continue driving away to close the door", AutoOpenTest.text(tool, R.id.idTvActionInfo));
        assertEquals("", SessionManagement.getStringValue(Auto.app(), deviceId, ""));

        // The fifth fix beyond 400 ft closes the door over MQTT, confirmed by the controller.
        Auto.drive(900, 0, 10);
        assertEquals("command_close", SessionManagement.getStringValue(Auto.app(), deviceId, ""));
        AppHost.waitFor(() -> AutoOpenTest.text(tool, R.id.idTvActionInfo).equals("Door closed successfully"));
    }
}
