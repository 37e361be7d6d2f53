/*
 * Drives door 1 of a two-door controller into lockout by publishing eight alternating open and
 * close commands as another phone. It then checks that the app's own ninth command gets status -5
 * and marks the garage blocked with a visible label. Later taps on that door only show a dialog,
 * while door 2 still opens.
 */
package com.calralor.doors;

import android.view.View;
import android.widget.TextView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(HostRunner.class)
public class DoorLockoutTest {
    @Test
    public void aLockedOutDoorIsMarkedAndNotCommanded() throws Exception {
        Doors doors = Doors.open(2);
        String id = doors.device.getId();
        int uid = Utils.getLoginUser().getId();
        // Eight quick commands for door 1 from another phone; the controller locks out the ninth.
        for (int i = 0; i < 8; i++)
            doors.watcher.publish(id + "command", (i % 2 == 0 ? "1*" : "-1*") + uid + "#1");
        // Waiting for eight status replies makes sure every command was handled before the app's
        // own tap.
        AppHost.waitFor(() -> doors.watcher.seen.stream().filter(m -> m.startsWith(id + "status ")).count() == 8);
        doors.door(0).performClick();
        AppHost.waitFor(() -> doors.garage(1).getIs_blocked() == 1 && !doors.grid.doorStatusLoading.isShowing() && doors.watcher.saw(id + "status", "-5"));
        TextView label = doors.gridView().getChildAt(0).findViewById(R.id.idTvBlockedLabel);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(doors.main.getString(R.string.door_locked_out), label.getText().toString());

        // A tap on it only explains; door 2 still works.
        doors.watcher.seen.clear();
        doors.door(0).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.idTvMessage);
        assertEquals(doors.main.getString(R.string.locked_out_message), message.getText().toString());
        doors.door(1).performClick();
        AppHost.waitFor(() -> doors.garage(2).isOpen());
        // The pattern matches any open or close command for door 1, whether it starts with 1* or
        // -1*.
        assertFalse(doors.watcher.saw(id + "command", "-?1\\*.*"));
    }
}
