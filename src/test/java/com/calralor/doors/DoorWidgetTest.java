/*
 * Drives the door widget through broadcasts. Before login it shows a login warning; after login it
 * shows the device's name and one image per door, and its refresh, door 1 and door 2 actions make
 * the controller publish on the broker. The Watcher sees that traffic, while received checks that
 * the app rebroadcast the controller's status_initial answers to the widget. That rebroadcast is
 * what lets the door 1 button close the door it just opened.
 */
package com.calralor.doors;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.app_widget.DoorControlAppWidget;
import com.calralor.model.Device;
import com.calralor.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class DoorWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void widgetShowsTheDoorsAndOpensAndClosesThem() throws Exception {
        AppHost.start();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Before login the widget says why it shows no doors.
        View out = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(DoorControlAppWidget.class, R.layout.door_control_app_widget));
        assertEquals(View.VISIBLE, out.findViewById(R.id.idTvWarningMessage).getVisibility());
        assertEquals(app.getString(R.string.require_login), ((TextView) out.findViewById(R.id.idTvWarningMessage)).getText().toString());
        String email = AppHost.newEmail();
        AppHost.register(email, "secret12", AppHost.newDeviceMac(), 2);
        AppHost.signIn(email, "secret12");
        Device device = Realm.getDefaultInstance().where(Device.class).findFirst();
        String id = device.getId();
        int uid = Utils.getLoginUser().getId();
        Doors.Watcher watcher = new Doors.Watcher(email, Utils.md5("secret12"), id);

        // A new widget created after login, so it is laid out with the signed-in user's device and
        // its two doors.
        View view = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(DoorControlAppWidget.class, R.layout.door_control_app_widget));
        assertEquals("Home", ((TextView) view.findViewById(R.id.idTvDeviceName)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.idIvDoorTwo).getVisibility());
        // Door three's image is gone because the account was registered with two doors.
        assertEquals(View.GONE, view.findViewById(R.id.idIvDoorThreee).getVisibility());

        // Refresh asks the controller for the doors; its answer reaches the widget.
        watcher.seen.clear();
        shadowOf(app).clearBroadcastIntents();
        send(DoorControlAppWidget.ACTION_DOOR_STATUS_REFRESH);
        // The refresh sends command 9 with a # number suffix, and the controller's status_initial
        // answer of 0 means no door is open.
        AppHost.waitFor(() -> watcher.saw(id + "command", "9#\\d+") && received(id + "status_initial", "0"));

        // Door 1 is closed, so its button opens it; once the new status is in, it closes it.
        send(DoorControlAppWidget.ACTION_DOOR_1);
        AppHost.waitFor(() -> watcher.saw(id + "status", "1") && received(id + "status_initial", "1"));
        // The open command carries the user id, as 1*uid# followed by digits.
        assertTrue(watcher.saw(id + "command", "1\\*" + uid + "#\\d+"));
        // The same action now sends the close command, because the widget received status_initial
        // 1 for door 1.
        send(DoorControlAppWidget.ACTION_DOOR_1);
        AppHost.waitFor(() -> watcher.saw(id + "status", "-1"));
        assertTrue(watcher.saw(id + "command", "-1\\*" + uid + "#\\d+"));
        send(DoorControlAppWidget.ACTION_DOOR_2);
        AppHost.waitFor(() -> watcher.saw(id + "status", "2"));
    }

    /**
     * The explicit Intent goes straight to the widget receiver; idling runs its onReceive before
     * returning.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(app, DoorControlAppWidget.class).setAction(action));
        AppHost.idle();
    }

    /** Whether the app passed this MQTT message on to the widget (and the widget had it). */
    private boolean received(String topic, String payload) {
        // Idles first so broadcasts posted since the last check are recorded before the scan.
        AppHost.idle();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (DoorControlAppWidget.ACTION_COMMAND_RECEIVE.equals(intent.getAction())
                    && topic.equals(intent.getStringExtra("topic")) && payload.equals(intent.getStringExtra("payload")))
                return true;
        return false;
    }
}
