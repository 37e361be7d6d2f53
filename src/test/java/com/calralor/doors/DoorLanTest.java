/*
 * Checks that a door tap made while the app is cut off from the MQTT broker ends in a 25-second
 * timeout. It then checks that the same tap succeeds once the phone reports a Wi-Fi connection and
 * the controller is listed in MyApplication.mDNSList. The Watcher still sees the controller
 * publish status 1 on the broker topic.
 */
package com.calralor.doors;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import standin.StandIns;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class DoorLanTest {
    @Test
    public void withoutTheBrokerATapTimesOutUnlessTheControllerIsOnTheLan() throws Exception {
        Doors doors = Doors.open(1);
        String id = doors.device.getId();
        Application app = RuntimeEnvironment.getApplication();
        doors.dropBroker();

        // No answer: the door wait ends after 25 s and the door is still shown closed.
        doors.door(0).performClick();
        // Idling 24 s and then 1 s more brackets the wait: loading still shows at 24 s and is gone
        // at 25 s, and door 1 stays closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertTrue(doors.grid.doorStatusLoading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(doors.grid.doorStatusLoading.isShowing());
        assertFalse(doors.garage(1).isOpen());

        // On the home Wi-Fi, with the controller found by mDNS, the tap goes over the LAN.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Android reports the SSID wrapped in double quotes, so the quotes are part of the value.
        shadowOf(wifi).setSSID("\"home\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MyApplication.mDNSList.put(id, StandIns.lanHost(id));
        doors.door(0).performClick();
        // door(0) is grid position 0, whose Garage row has command_num 1.
        AppHost.waitFor(() -> doors.garage(1).isOpen() && !doors.grid.doorStatusLoading.isShowing());
        AppHost.waitFor(() -> doors.watcher.saw(id + "status", "1"));
    }
}
