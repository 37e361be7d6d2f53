/*
 * Tests a device's floating-menu screens (door history, night mode, firmware and notification
 * settings) through the DeviceScreens helpers. signInAndOpen registers an account with a
 * controller and signs in. It then opens the first device's MainActivity, records the device id
 * and waits for the app's MQTT client to connect. Finally it returns a Probe, a second broker
 * client of the same account that tests close through try-with-resources. The tests check what the
 * screens show, the Device and Meta rows saved in Realm, and what the probe reads on the device's
 * status, setting and details topics. gate() asks NotificationService whether a notification would
 * pass now.
 */
package com.calralor.share;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.MainActivity;
import com.calralor.model.Device;
import com.calralor.model.Meta;
import com.calralor.service.NotificationService;
import com.calralor.utility.Utils;
import com.calralor.ws.helper.SingletonMQTTObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.BlockingQueue;

import io.realm.Realm;

import static com.calralor.share.DeviceScreens.Probe.next;
import static com.calralor.share.DeviceScreens.meta;
import static com.calralor.share.DeviceScreens.pickTime;
import static com.calralor.share.DeviceScreens.popup;
import static com.calralor.share.DeviceScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A device's notifications (and the gate that reads them), history, night mode and firmware, from its floating menu. */
@RunWith(HostRunner.class)
public class DeviceMenuTest {

    /**
     * email, deviceId and main are set by signInAndOpen, which every test calls first; device()
     * and the menu calls depend on them.
     */
    private String email;
    private String deviceId;
    private MainActivity main;

    private DeviceScreens.Probe signInAndOpen() throws Exception {
        AppHost.start();
        email = AppHost.newEmail();
        AppHost.register(email, "secret12", AppHost.newDeviceMac(), 2);
        // Opens the hub's first device row and keeps the started MainActivity.
        main = DeviceScreens.openDevice(AppHost.signIn(email, "secret12"), 0).get();
        deviceId = Realm.getDefaultInstance().where(Device.class).findFirst().getId();
        // Waiting for the app's own MQTT connection means the app is listening before the probe
        // publishes anything.
        AppHost.waitFor(() -> SingletonMQTTObject.getInstance(RuntimeEnvironment.getApplication()).client.isConnected());
        return new DeviceScreens.Probe(email, "secret12");
    }

    /**
     * Queries again on each call, so assertions made after a save see the stored values.
     */
    private Device device() {
        return Realm.getDefaultInstance().where(Device.class).equalTo("id", deviceId).findFirst();
    }

    @Test
    public void historyListsTheControllersDoorEventsUnderTheirDay() throws Exception {
        try (DeviceScreens.Probe probe = signInAndOpen()) {
            BlockingQueue<String> status = probe.listen(deviceId + "status");
            // Each command carries the signed-in user's id after a star. The loop waits for its
            // echo on the status topic before sending the next one, which keeps the events in
            // order.
            for (String door : new String[]{"1", "2", "-1"}) {
                probe.command(deviceId, door + "*" + Utils.getLoginUser().getId());
                assertEquals(door, next(status));
            }
        }
        RecyclerView list = DeviceScreens.openMenu(main, R.string.door_history).getView().findViewById(R.id.idRvHistory);
        // Four items: one day header, then the three events.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 4);
        // All three events happened today, so they share a single header in MMM dd, yyyy form.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date(Instant.now().toEpochMilli())),
                text(list.findViewHolderForAdapterPosition(0).itemView, R.id.history_header));
        // Newest first: the events are listed in the reverse of the command order above.
        String[] expected = {"Door 1 closed", "Door 2 opened", "Door 1 opened"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], text(list.findViewHolderForAdapterPosition(i + 1).itemView, R.id.history_message));
        assertEquals("Test", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.history_username));
    }

    @Test
    public void nightModeIsSavedAndSentToTheController() throws Exception {
        try (DeviceScreens.Probe probe = signInAndOpen()) {
            View view = DeviceScreens.openMenu(main, R.string.active_night_mode).getView();
            BlockingQueue<String> settings = probe.listen(deviceId + "setting");
            view.findViewById(R.id.idSwActiveNightMode).performClick();
            // 22:30 is shown back in 12-hour form as 10:30 PM.
            pickTime(view.findViewById(R.id.idEtEnterTime), 22, 30);
            pickTime(view.findViewById(R.id.idEtExitTime), 6, 15);
            assertEquals("10:30 PM", text(view, R.id.idEtEnterTime));
            assertEquals("Night mode is on.", popup(view.findViewById(R.id.idBtnSave)::performClick));
            assertEquals(1, device().getIsNmode());
            assertEquals(22, device().getEnter_hours());
            // The device runs on UTC: 22:30 and 06:15 are 81000 and 22500 seconds.
            assertEquals("1#81000#22500#0", probe.details(deviceId).get("night_mode").getAsString());
            assertTrue(next(settings).startsWith("{\"device_details\":{\"is_nightmode_enable\":1,"
                    + "\"nightmode_entertime\":81000,\"nightmode_exittime\":22500}}#"));

            // A second click turns the switch off; the controller then reports night mode as just
            // "0".
            view.findViewById(R.id.idSwActiveNightMode).performClick();
            assertEquals("Night mode is off.", popup(view.findViewById(R.id.idBtnSave)::performClick));
            assertEquals(0, device().getIsNmode());
            assertEquals("0", probe.details(deviceId).get("night_mode").getAsString());
        }
    }

    @Test
    public void firmwareListOffersNewerVersionsAndUpdatesTheController() throws Exception {
        try (DeviceScreens.Probe probe = signInAndOpen()) {
            ListView versions = DeviceScreens.openMenu(main, R.string.firmware_update).getView().findViewById(R.id.idLvVersions);
            AppHost.waitFor(() -> versions.getAdapter() != null);
            // Two versions are listed; position 1 holds the newest, v9.10.
            assertEquals(2, versions.getAdapter().getCount());
            View newest = versions.getAdapter().getView(1, null, versions);
            assertEquals("v9.10", text(newest, R.id.idTvFirmwareName));
            assertEquals("The firmware update has started.", popup(newest.findViewById(R.id.idTvUpdateNow)::performClick));
            // Waits until the controller's details report the updated version.
            AppHost.waitFor(() -> probe.details(deviceId).get("fw_version").getAsString().equals("9.1"));
        }
        // Opened again: nothing newer, the service says so.
        assertEquals("Your controller already has the latest firmware.",
                popup(() -> DeviceScreens.openMenu(main, R.string.firmware_update)));
    }

    /**
     * True when NotificationService would let a notification for this device through at the
     * current time.
     */
    private static boolean gate() {
        return NotificationService.isNotifyValid(RuntimeEnvironment.getApplication());
    }

    /**
     * Marks the view pressed before clicking, so the screen treats the change as a user tap; a
     * click on its own is not expected to send the switches.
     */
    private static void tap(View view) {
        view.setPressed(true);
        view.performClick();
    }

    /**
     * The text of the first window row's second child, which is its time-range label.
     */
    private static String row(LinearLayout list) {
        return ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** Sets the window in the open add/edit dialog to these minutes of the day and saves it. */
    private static void saveWindow(Dialog dialog, LinearLayout list, int from, int to) throws Exception {
        // Minutes of the day become hour and minute, with the hour wrapped past midnight. For
        // example, 1490 becomes hour 24 % 24 = 0 and minute 50.
        pickTime(dialog.findViewById(R.id.idRlStartTime), from / 60 % 24, from % 60);
        pickTime(dialog.findViewById(R.id.idRlEndTime), to / 60 % 24, to % 60);
        // The expected row is taken from the dialog's own labels after picking, so the check does
        // not depend on how the screen formats times.
        String expected = text(dialog.getWindow().getDecorView(), R.id.idTvStartTimeLabel) + " - "
                + text(dialog.getWindow().getDecorView(), R.id.idTvEndTimeLabel);
        dialog.findViewById(R.id.idBtnAddNewTimeSave).performClick();
        AppHost.waitFor(() -> list.getChildCount() > 0 && expected.equals(row(list)));
    }

    /** Opens the event list (web service 34). */
    private static Dialog events(View screen) throws Exception {
        // Keeping the previous dialog lets the wait tell the newly opened list apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.idLLReceiveNotificationWhen).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.idRvNotificationSetting) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static CheckBox event(Dialog dialog, int position) {
        RecyclerView rows = dialog.findViewById(R.id.idRvNotificationSetting);
        // RecyclerView binds only the rows on screen, so the row is scrolled into view and laid
        // out before its holder is read.
        rows.scrollToPosition(position);
        AppHost.idle();
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.idCbStatus);
    }

    @Test
    public void settingsAreSavedAndTheNotificationGateReadsThem() throws Exception {
        DeviceScreens.Probe probe = signInAndOpen();
        View view = DeviceScreens.openMenu(main, R.string.my_notifications).getView();
        LinearLayout list = view.findViewById(R.id.notification_list);
        // Waits for the screen's first request to finish, so the gate is read against settled
        // data.
        DeviceScreens.settled();
        assertFalse("nothing stored", gate());

        // Master and custom switches (web service 20): only a tap sends them.
        View master = view.findViewById(R.id.chkNotification);
        tap(master);
        AppHost.waitFor(() -> "1".equals(meta("Notification_Status" + deviceId)));
        assertTrue("on, no windows", gate());
        tap(view.findViewById(R.id.idChkCustomNotification));
        AppHost.waitFor(() -> "1".equals(meta("Notification_Custom_Status" + deviceId)));

        // Door left open: minutes from a picker, stored negative "with close"; each reaches the
        // controller's setting topic.
        try (probe) {
            BlockingQueue<String> settings = probe.listen(deviceId + "setting");
            view.findViewById(R.id.idChkDoorOpenXMinuteNotification).performClick();
            view.findViewById(R.id.idTvSelectMinuteForLeftOpenReminder).performClick();
            AlertDialog minutes = (AlertDialog) ShadowDialog.getLatestDialog();
            ViewGroup custom = minutes.findViewById(androidx.appcompat.R.id.custom);
            ((NumberPicker) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setValue(15);
            minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.waitFor(() -> "15".equals(meta("Notification_Left_Open" + deviceId)));
            view.findViewById(R.id.idChkDoorOpenXMinuteNotificationWithClose).performClick();
            // The "with close" box keeps the minutes and flips their sign.
            AppHost.waitFor(() -> "-15".equals(meta("Notification_Left_Open" + deviceId)));
            assertTrue(next(settings).startsWith("{\"device_details\":{\"notify_door_opened_minute\":15}}#"));
            assertTrue(next(settings).startsWith("{\"device_details\":{\"notify_door_opened_minute\":-15}}#"));
        }

        // A window: picked times show padded, the row in 12-hour form; a window ending before it
        // starts runs to the next day.
        view.findViewById(R.id.btnAddNewTime).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        pickTime(add.findViewById(R.id.idRlStartTime), 10, 9);
        pickTime(add.findViewById(R.id.idRlEndTime), 9, 5);
        assertEquals("10:09", text(add.getWindow().getDecorView(), R.id.idTvStartTime));
        assertEquals("09:05", text(add.getWindow().getDecorView(), R.id.idTvEndTime));
        add.findViewById(R.id.idBtnAddNewTimeSave).performClick();
        AppHost.waitFor(() -> list.getChildCount() > 0);
        assertEquals("10:09 AM - 09:05 AM", row(list));
        // The values are in seconds: 10:09 is 609 minutes, or 36540 s. 09:05 falls before the
        // start, so it moves to the next day: (545 + 1440) × 60 = 119100 s.
        assertTrue(meta("Notification_Interval" + deviceId).startsWith("36540,119100,"));

        // The gate at the (sandbox) time of day: inside a window running past midnight, then
        // outside; editing starts from what was stored.
        Calendar now = Calendar.getInstance();
        // The current minute of the day, from which the edited windows are placed.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        ((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("10:09", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.idTvStartTime));
        // The window ends before it starts, so it wraps past midnight and covers the present
        // minute.
        saveWindow(ShadowDialog.getLatestDialog(), list, minute + 60, minute + 30);
        assertTrue("from in an hour to in half an hour", gate());
        ((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
        // Both ends now lie ahead, so the present minute falls outside the window.
        saveWindow(ShadowDialog.getLatestDialog(), list, minute + 30, minute + 60);
        assertFalse("from in half an hour", gate());
        // Editing replaced the stored interval instead of adding a second one.
        assertEquals(1, Realm.getDefaultInstance().where(Meta.class).contains("meta_key", "Notification_Interval").findAll().size());

        // Deleted (web service 21).
        ((ViewGroup) list.getChildAt(0)).getChildAt(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.idBtnYes).performClick();
        AppHost.waitFor(() -> list.getChildCount() == 0);
        // The key has no device id here, so this checks that no interval row of any device is
        // left.
        assertEquals(null, meta("Notification_Interval"));
        // With the master switch still on and no windows left, notifications pass again.
        assertTrue(gate());

        // Events (web services 34/35): "By guests" of "Door closed" unticked stays so.
        Dialog events = events(view);
        assertTrue(event(events, 6).isChecked());
        // The box is ticked by default; the click unticks it before saving.
        event(events, 6).performClick();
        assertEquals("Notification settings updated.", popup(events.findViewById(R.id.idBtnYes)::performClick));
        // Reopening loads the settings again, so the unticked box and its still-ticked neighbour
        // show what was saved.
        events = events(view);
        assertFalse(event(events, 6).isChecked());
        assertTrue(event(events, 5).isChecked());

        // Master off: nothing passes, and the user is told why.
        tap(master);
        AppHost.waitFor(() -> "0".equals(meta("Notification_Status" + deviceId)));
        assertFalse(gate());
        assertEquals("Please allow notification from settings", ShadowToast.getTextOfLatestToast());
    }
}
