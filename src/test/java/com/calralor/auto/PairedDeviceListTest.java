package com.calralor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.activities.BluetoothDeviceListActivity;
import com.calralor.service.BluetoothChatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

@RunWith(HostRunner.class)
public class PairedDeviceListTest {
    @Test
    public void pairedDevicesAreListedAndTheChatServiceListens() throws Exception {
        AppHost.start();
        BluetoothAdapter adapter = Auto.radios();
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:99");
        shadowOf(car).setName("My car");
        shadowOf(adapter).setBondedDevices(Set.of(car));
        Activity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
        assertTrue(AppHost.screenText(list).contains("My car 00:11:22:33:44:99"));

        // The chat service the activity started on resume listens. (Robolectric connects only to a
        // server socket the test holds; the service keeps its own, so a connection is not played.)
        AppHost.idle();
        BluetoothChatService chat = ReflectionHelpers.getField(list, "mChatService");
        assertEquals(BluetoothChatService.STATE_LISTEN, chat.getState());
    }
}
