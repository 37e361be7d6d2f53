/*
 * Replays a Firebase notification message into FireMsgService while a door tap is pending without
 * the broker, and checks that the pending wait ends. It also checks that a notification with the
 * body text is posted and that the app's own door_opened sound goes through MediaPlayer. Finally,
 * the notification's tap opens MainActivity, which passes the deepLink on as the data of the next
 * activity it starts.
 */
package com.calralor.doors;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.MainActivity;
import com.calralor.service.FireMsgService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class DoorPushTest {
    @Test
    public void pushRingsOpensTheDeviceAndEndsTheDoorWait() throws Exception {
        Doors doors = Doors.open(1);
        Application app = RuntimeEnvironment.getApplication();
        // With the broker gone the tap waits for an answer that only the push brings.
        doors.dropBroker();
        doors.door(0).performClick();
        assertTrue(doors.grid.doorStatusLoading.isShowing());

        // The phone can play the app's sounds; the players it opens are noted.
        List<DataSource> played = new ArrayList<>();
        // Every data source a MediaPlayer is given is recorded and described as 1000 ms long with
        // no preparation delay, so playback can start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // The gcm.n.* extras are the keys the Firebase SDK reads a notification payload from;
        // deepLink travels as a plain data field.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.n.title", "Home").putExtra("gcm.n.body", "Door 1 opened")
                .putExtra("gcm.n.sound", "door_opened").putExtra("deepLink", "https://help.example/doors");
        Robolectric.buildService(FireMsgService.class, push).create().startCommand(0, 1);
        // Idling before the check lets main-thread work the service posted reach the grid.
        AppHost.idle();
        assertFalse(doors.grid.doorStatusLoading.isShowing());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification, the one this push is expected to create.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Door 1 opened", notification.extras.getString(Notification.EXTRA_TEXT));
        // From Android O the channel owns the notification's sound, so the app plays it itself.
        assertTrue(played.contains(DataSource.toDataSource(app, Uri.parse("android.resource://com.calralor/" + R.raw.door_opened))));

        // getSavedIntent reads the Intent stored in the PendingIntent without sending it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The opened MainActivity forwards the deepLink URL as the data of the next activity it
        // starts and stays open itself.
        assertEquals("https://help.example/doors", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(main.isFinishing());
    }
}
