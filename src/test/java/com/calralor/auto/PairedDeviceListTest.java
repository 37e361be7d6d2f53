package com.calralor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.activities.BluetoothDeviceListActivity;
import com.calralor.service.BluetoothChatService;
import com.calralor.utility.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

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

        // The chat service listens. (Robolectric connects only to a server socket the test holds; the
        // service keeps its own, so a connection is not played.)
        List<Integer> states = new CopyOnWriteArrayList<>();
        BluetoothChatService chat = new BluetoothChatService(Auto.app(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == Constants.MESSAGE_STATE_CHANGE)
                    states.add(msg.arg1);
            }
        });
        chat.start();
        AppHost.idle();
        assertEquals(BluetoothChatService.STATE_LISTEN, chat.getState());
        assertEquals(List.of(BluetoothChatService.STATE_LISTEN), states);
    }
}
