package com.calralor.doors;

import android.os.Looper;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public class DoorGridTest {
    @Test
    public void doorsOpenCloseFollowTheControllerAndCloseAllFinishes() throws Exception {
        Doors doors = Doors.open(2);
        String id = doors.device.getId();
        int uid = Utils.getLoginUser().getId();
        String screen = AppHost.screenText(doors.main);
        assertTrue(screen, screen.contains("Home") && screen.contains("Door 1") && screen.contains("Door 2"));
        // On a phone-size screen each door gets its share of the grid, and Glide draws its art.
        for (int i = 0; i < 2; i++) {
            assertTrue(doors.gridView().getChildAt(i).getHeight() > 0 && doors.door(i).getHeight() > 0);
            int position = i;
            AppHost.waitFor(() -> doors.door(position).getDrawable() != null);
        }

        // A tap sends "1*<user>#<millis>"; the controller's echo marks the door open.
        doors.door(0).performClick();
        assertTrue(doors.grid.doorStatusLoading.isShowing());
        AppHost.waitFor(() -> doors.garage(1).isOpen() && !doors.grid.doorStatusLoading.isShowing());
        assertTrue(doors.watcher.saw(id + "command", "1\\*" + uid + "#\\d+"));
        doors.door(0).performClick();
        AppHost.waitFor(() -> !doors.garage(1).isOpen() && !doors.grid.doorStatusLoading.isShowing());
        assertTrue(doors.watcher.saw(id + "command", "-1\\*" + uid + "#\\d+"));

        // Doors moved from another phone show up here too.
        doors.watcher.publish(id + "command", "1*" + uid + "#1");
        doors.watcher.publish(id + "command", "2*" + uid + "#1");
        AppHost.waitFor(() -> doors.garage(1).isOpen() && doors.garage(2).isOpen());

        // Close all: one "-7", both doors close; the button comes back when the 40 s wait ends.
        doors.grid.idBtnCloseAll.performClick();
        AppHost.waitFor(() -> !doors.garage(1).isOpen() && !doors.garage(2).isOpen());
        assertTrue(doors.watcher.saw(id + "command", "-7\\*" + uid + "#\\d+"));
        assertFalse(doors.grid.idBtnCloseAll.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(doors.grid.idBtnCloseAll.isEnabled());
    }
}
