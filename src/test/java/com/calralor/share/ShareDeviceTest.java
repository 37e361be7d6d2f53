/*
 * Drives the owner's sharing screen end to end under Robolectric, from adding and removing guests
 * to their rights, schedules and what a guest sees after signing in. Each test starts with
 * openSharing, which registers a new owner and guest, signs the owner in, opens the first device
 * and its sharing fragment. It can also share the device through a direct service call first.
 * openSharing sets hub, main, screen and deviceId, and every other helper reads them, so it must
 * run first. Robolectric does not launch the activities the app starts, so each test builds them
 * from the recorded intent and hands back results itself.
 */
package com.calralor.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.AddGuestUserActivity;
import com.calralor.activities.GuestUserSettingActivity;
import com.calralor.activities.MainActivity;
import com.calralor.activities.ManageScheduleAccessActivity;
import com.calralor.activities.ScheduleAccessActivity;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.adapter.ScheduleAccessAdapter;
import com.calralor.fragment.NotificationSettingDeviceWiseFragment;
import com.calralor.fragment.ShareDeviceFragment;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.model.GuestUsers;
import com.calralor.model.NotificationSetting;
import com.calralor.model.ScheduleAccess;
import com.calralor.utility.MyAdapterRecyclerView;
import com.calralor.ws.WebserviceConnector;
import com.calralor.ws.helper.ResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import io.realm.Realm;

import static com.calralor.share.DeviceScreens.Probe.next;
import static com.calralor.share.DeviceScreens.meta;
import static com.calralor.share.DeviceScreens.pickTime;
import static com.calralor.share.DeviceScreens.popup;
import static com.calralor.share.DeviceScreens.settled;
import static com.calralor.share.DeviceScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a device from its floating menu: guests, their rights and schedules, and what a guest sees. */
@RunWith(HostRunner.class)
public class ShareDeviceTest {

    /**
     * Each test gets its own instance, so each test registers two new addresses; both accounts use
     * "secret12", which the sign-ins and probes repeat.
     */
    private final String owner = AppHost.newEmail(), guest = AppHost.newEmail();
    /**
     * The owner's activity from AppHost.signIn; the second test logs out through its menu and
     * reads what it starts.
     */
    private Activity hub;
    private ActivityController<MainActivity> main;
    private ShareDeviceFragment screen;
    /**
     * Id of the first Device in the default Realm once the owner's device is open; the tests build
     * the meta key "history" + deviceId and the probe topics from it.
     */
    private String deviceId;

    /** The owner's sharing screen (web service 28); shared with the guest before (26) if asked. */
    private void openSharing(boolean shared) throws Exception {
        AppHost.start();
        // Each account registers its own device MAC, so the guest later sees two devices: its own
        // and the shared one.
        AppHost.register(owner, "secret12", AppHost.newDeviceMac(), 1);
        AppHost.register(guest, "secret12", AppHost.newDeviceMac(), 1);
        hub = AppHost.signIn(owner, "secret12");
        main = DeviceScreens.openDevice(hub, 0);
        deviceId = Realm.getDefaultInstance().where(Device.class).findFirst().getId();
        if (shared) {
            Attributes share = new Attributes();
            share.setEmail(guest);
            share.setDeviceId(deviceId);
            share.setCurrent_user_email(owner);
            // The share is stored before the fragment opens, so the first load of the screen
            // already lists the guest.
            new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_add_share_device", hub)
                    .execute(ResponseHandler.class, share, 2);
        }
        screen = (ShareDeviceFragment) DeviceScreens.openMenu(main.get(), R.string.share_device);
        // Lets pending work finish, so callers read the guest list as loaded rather than half
        // built.
        settled();
    }

    private ListView guests() {
        return screen.getView().findViewById(R.id.guestUserListView);
    }

    private View guest(int position) {
        // A null convertView makes the adapter build a fresh row each call, so every read reflects
        // the adapter's current data.
        return guests().getAdapter().getView(position, null, guests());
    }

    /** Back from another activity: the guests are loaded again. */
    private void back() throws Exception {
        // Pausing and resuming keeps the same activity, so screen still refers to the fragment on
        // display.
        main.pause().resume();
        settled();
    }

    /** Types an address in the add-guest screen and looks it up (web service 27). */
    private static void check(AddGuestUserActivity add, String email) throws Exception {
        ((EditText) add.findViewById(R.id.idEtGuestEmail)).setText(email);
        add.findViewById(R.id.idIvFindGuestUser).performClick();
        // The share-link button becoming visible marks that the lookup reply has arrived.
        AppHost.waitFor(() -> add.findViewById(R.id.idBtnShareLink).getVisibility() == View.VISIBLE);
    }

    private static void shared(AddGuestUserActivity add, String email) throws Exception {
        AppHost.waitFor(() -> add.findViewById(R.id.idIvSuccessfullyShared).getVisibility() == View.VISIBLE);
        // The sent mail is read from the file named by the system property standin.mail; it must
        // contain a "To:" header for the address.
        assertTrue(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.mail")))).contains("To: " + email));
    }

    @Test
    public void guestsAreInvitedByMailListedAndRemoved() throws Exception {
        // Unlike guest, this address never gets an account, which drives the invite-by-mail path.
        String invitee = AppHost.newEmail();
        openSharing(false);
        // With openSharing(false) there is no guest yet, so the empty-list text shows.
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.idTvNoContentFound).getVisibility());
        screen.getView().findViewById(R.id.idIvMenuOne).performClick();
        AddGuestUserActivity add = Robolectric.buildActivity(AddGuestUserActivity.class,
                DeviceScreens.started(main.get(), AddGuestUserActivity.class)).setup().get();
        // Pausing main mirrors leaving it for the add screen; main.resume() below then reloads the
        // guests.
        main.pause();
        View page = add.getWindow().getDecorView();

        // Not with oneself: refused before asking the service.
        ((EditText) add.findViewById(R.id.idEtGuestEmail)).setText(owner);
        add.findViewById(R.id.idIvFindGuestUser).performClick();
        // The refusal dialog is read at once, without waitFor, because no service reply is
        // involved.
        assertEquals(add.getString(R.string.usr_another_address), DeviceScreens.message(ShadowDialog.getLatestDialog()));

        // No account yet: confirmed, then invited by mail. An account: shared at once, not twice.
        check(add, invitee);
        // An address without an account shows "(Not registered)" and needs the confirm dialog
        // before sharing.
        assertEquals("(Not registered)", text(page, R.id.idTvUserStaus));
        add.findViewById(R.id.idBtnShareLink).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Share this device with " + invitee + "?", DeviceScreens.message(confirm));
        confirm.findViewById(R.id.idBtnYes).performClick();
        shared(add, invitee);
        // The registered guest is shared on the first tap, with no confirm dialog.
        check(add, guest);
        assertEquals("(Registered)", text(page, R.id.idTvUserStaus));
        add.findViewById(R.id.idBtnShareLink).performClick();
        shared(add, guest);
        // A fresh lookup of the same guest now gives the already-shared popup instead of sharing
        // again.
        check(add, guest);
        assertEquals("This device is already shared with " + guest + ".", popup(add.findViewById(R.id.idBtnShareLink)::performClick));

        main.resume();
        // Two rows: the mailed invitee at position 0 with its sending date, the registered guest
        // at 1; the asserts rely on this order.
        AppHost.waitFor(() -> guests().getAdapter().getCount() == 2);
        assertTrue(text(guest(0), R.id.idTvInvitationStatus).startsWith("Invitation sent on "));
        // The switch label holds a name line and then the guest's address.
        assertEquals("Test User\n" + guest, text(guest(1), R.id.idSwActiveUser));
        assertEquals("Accepted", text(guest(1), R.id.idTvInvitationStatus));

        // Removing the invitation (m2m revoke, web service 29) leaves the other guest.
        guest(0).findViewById(R.id.idIvDelete).performClick();
        assertEquals("The guest user has been removed.", popup(ShadowDialog.getLatestDialog().findViewById(R.id.idBtnYes)::performClick));
        // After the removal, position 0 holds the remaining, accepted guest.
        assertEquals("Accepted", text(guest(0), R.id.idTvInvitationStatus));
    }

    /** The rows of the guest's notification events (as web service 28 listed them). */
    private RecyclerView guestEvents() {
        // Each call opens a new notification dialog, read through the latest dialog.
        guest(0).findViewById(R.id.idIvNotificationSetting).performClick();
        AppHost.idle();
        // AppHost.idle above lets the dialog's list lay out before its rows are looked up.
        return ShadowDialog.getLatestDialog().findViewById(R.id.idRvNotificationSetting);
    }

    private static CompoundButton row(RecyclerView rows, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only
        // positions on screen can be used.
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.idCbStatus);
    }

    /** Taps the guest's access switch (m2m revoke, web service 29). */
    private void toggleAccess() throws Exception {
        assertEquals("Guest user status updated.", popup(guest(0).findViewById(R.id.idSwActiveUser)::performClick));
    }

    @Test
    public void guestRightsAreChangedAndTheGuestSeesTheDevice() throws Exception {
        openSharing(true);
        // One row: the guest shared in openSharing.
        AppHost.waitFor(() -> guests().getAdapter().getCount() == 1);

        // Which events the guest may be told about (web service 35): not "By guests" of door opened.
        RecyclerView rows = guestEvents();
        // Position 2 starts ticked; unticking it and confirming with idBtnYes sends the change.
        assertTrue(row(rows, 2).isChecked());
        row(rows, 2).performClick();
        assertEquals("Notification settings updated.", popup(ShadowDialog.getLatestDialog().findViewById(R.id.idBtnYes)::performClick));
        // Reloading makes the next reads come from what the service stored, not from the open
        // dialog.
        back();
        // The service keeps the headings of the ticked choices.
        List<String> stored = new ArrayList<>();
        for (NotificationSetting event : ((GuestUsers) guests().getAdapter().getItem(0)).getNotificationSettings())
            if (event.getStatus() == 1) stored.add(event.getTitle());
        // stored.toString() is the failure message, so a failing run shows the titles that came
        // back.
        assertTrue(stored.toString(), stored.containsAll(Arrays.asList("Door opened", "Door closed")));
        rows = guestEvents();
        // After the reload, position 2 is still unticked and position 1 still ticked, so only the
        // one change was stored.
        assertFalse(row(rows, 2).isChecked());
        assertTrue(row(rows, 1).isChecked());

        // The guest's history permission (web services 41 and 20), kept as the guest's meta.
        guest(0).findViewById(R.id.idIvGeneralSetting).performClick();
        // Built from the recorded intent, as the add-guest screen was.
        GuestUserSettingActivity settings = Robolectric.buildActivity(GuestUserSettingActivity.class,
                DeviceScreens.started(main.get(), GuestUserSettingActivity.class)).setup().get();
        settled();
        CheckBox history = settings.findViewById(R.id.idChkHistory);
        // A newly shared guest starts without history permission.
        assertFalse(history.isChecked());
        history.performClick();
        // Each tap is confirmed by the guest's meta turning "1", then back to "0"; waitFor covers
        // the delay of the service call.
        AppHost.waitFor(() -> "1".equals(meta("history" + deviceId)));
        history.performClick();
        AppHost.waitFor(() -> "0".equals(meta("history" + deviceId)));
        back();

        // Access off: the guest's commands are refused; on again: obeyed.
        String guestId = ((GuestUsers) guests().getAdapter().getItem(0)).getGuest_user_id();
        // try-with-resources closes both probes, one signed in as the owner and one as the guest,
        // even when an assertion fails.
        try (DeviceScreens.Probe owners = new DeviceScreens.Probe(owner, "secret12");
             DeviceScreens.Probe guests = new DeviceScreens.Probe(guest, "secret12")) {
            // Both queues are opened before the switch is tapped, so the replies to the toggle and
            // the commands are collected.
            BlockingQueue<String> m2m = owners.listen(deviceId + "m2m"), status = guests.listen(deviceId + "status");
            toggleAccess();
            // The revoke message is JSON naming the device and guest, followed by "#" and more
            // text that is not checked.
            assertTrue(next(m2m).startsWith("{\"revoke_device\":\"" + deviceId + "\",\"guest_user_id\":\"" + guestId + "\"}#"));
            // The same command "1*" + guestId is sent both times; only the status reply differs,
            // "10" while revoked and "1" once access is back.
            guests.command(deviceId, "1*" + guestId);
            assertEquals("10", next(status));
            back();
            // After the reload the switch shows off, so the revoked state came from the service.
            assertFalse(((CompoundButton) guest(0).findViewById(R.id.idSwActiveUser)).isChecked());
            toggleAccess();
            guests.command(deviceId, "1*" + guestId);
            assertEquals("1", next(status));
        }

        // The owner logs out; the guest signs in (web service 16): the shared device, no history.
        shadowOf(hub).clickMenuItem(R.string.menu_logout);
        // Logging out starts an activity; DeviceScreens.started then expects it to be the
        // registration screen.
        AppHost.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        DeviceScreens.started(hub, NewRegistrationProcessActivityActivity.class);
        Activity guestHub = AppHost.signIn(guest, "secret12");
        RecyclerView devices = guestHub.findViewById(R.id.deviceListView);
        // Two devices: the guest's own from register and the shared one, in no fixed order.
        AppHost.waitFor(() -> devices.getAdapter().getItemCount() == 2);
        MyAdapterRecyclerView list = (MyAdapterRecyclerView) devices.getAdapter();
        // The shared device's index: if item 0 is not shared, shared is 1, and the next line
        // checks that it is the owner's device.
        int shared = list.getItem(0).isIs_shared_device() ? 0 : 1;
        assertEquals(deviceId, list.getItem(shared).getId());
        MainActivity guestMain = DeviceScreens.openDevice(guestHub, shared).get();
        // openMenu gives null here: no door-history screen opens for the guest, whose history
        // permission was left at "0".
        assertNull(DeviceScreens.openMenu(guestMain, R.string.door_history));
        assertTrue(DeviceScreens.openMenu(guestMain, R.string.my_notifications) instanceof NotificationSettingDeviceWiseFragment);
    }

    /**
     * Set by editor() and read by save(), so editor() must run before each save() for the request
     * to match.
     */
    private ShadowActivity.IntentForResult editorRequest;

    /** Builds the schedule editor this screen started for a result. */
    private ScheduleAccessActivity editor(Activity manage) {
        // getNextStartedActivityForResult removes the request it returns, and gives null when none
        // is pending.
        editorRequest = shadowOf(manage).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ScheduleAccessActivity.class, editorRequest.intent).setup().get();
    }

    /** Saves in the editor (web service 30) and hands its result back. */
    private void save(Activity manage, ScheduleAccessActivity editor) throws Exception {
        editor.findViewById(R.id.idBtnSaveSchedule).performClick();
        // The editor finishes only once the save has gone through, so waiting on isFinishing
        // covers the service call.
        AppHost.waitFor(editor::isFinishing);
        // Delivers the editor's result code and intent to manage as the framework would, since
        // Robolectric does not do this between activities built by hand.
        shadowOf(manage).receiveResult(editorRequest.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppHost.idle();
    }

    private static RecyclerView schedules(Activity manage) {
        // Runs pending main-looper work, so the list has laid out before its rows are looked up.
        AppHost.idle();
        return manage.findViewById(R.id.idRvScheduledList);
    }

    private static View schedule(Activity manage) {
        // Only the first row is read; at each step the guest has at most one schedule.
        return schedules(manage).findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void guestSchedulesAreAddedChangedAndDeleted() throws Exception {
        // A spinner reports a selection at its next layout, as on a device (Robolectric's default:
        // at once, before the editor has restored the chosen days).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        openSharing(true);
        AppHost.waitFor(() -> guests().getAdapter().getCount() == 1);
        guest(0).findViewById(R.id.idTvScheduleAccess).performClick();
        // The intent is kept so the same screen can be built again later and loaded from the
        // service.
        Intent intent = DeviceScreens.started(main.get(), ManageScheduleAccessActivity.class);
        Activity manage = Robolectric.buildActivity(ManageScheduleAccessActivity.class, intent).setup().get();
        settled();
        assertEquals(View.VISIBLE, manage.findViewById(R.id.idTvNoContentFound).getVisibility());

        // Weekly, full day: refused until an interval and days are chosen.
        manage.findViewById(R.id.idBtnAddSchedule).performClick();
        ScheduleAccessActivity editor = editor(manage);
        // Choosing repeat without an interval gives the first refusal on save.
        editor.findViewById(R.id.idRbRepeat).performClick();
        AppHost.idle();
        View saveButton = editor.findViewById(R.id.idBtnSaveSchedule);
        assertEquals("Please select repeat interval", popup(saveButton::performClick));
        ((Spinner) editor.findViewById(R.id.idSpSelectInterval)).setSelection(2);
        // After interval position 2 the editor asks for days, and the saved row lists them.
        AppHost.idle();
        assertEquals("Please select repeat days", popup(saveButton::performClick));
        editor.findViewById(R.id.idCbMon).performClick();
        editor.findViewById(R.id.idCbWed).performClick();
        editor.findViewById(R.id.idRbFullDay).performClick();
        save(manage, editor);
        // The two days may come back in either order, so the pattern accepts both.
        assertTrue(text(schedule(manage), R.id.idTvAccessType).matches("Mon, Wed|Wed, Mon"));
        assertEquals("Full day access", text(schedule(manage), R.id.idTvAccessTime));

        // Edited from what was saved: daily, 09:00 to 17:30 (the device runs on UTC).
        schedule(manage).findViewById(R.id.idIvEdit).performClick();
        editor = editor(manage);
        AppHost.idle();
        // The editor restores Wed and full day from the saved schedule; the real spinner selection
        // keeps the restored days intact.
        assertTrue(((CompoundButton) editor.findViewById(R.id.idCbWed)).isChecked());
        assertTrue(((CompoundButton) editor.findViewById(R.id.idRbFullDay)).isChecked());
        ((Spinner) editor.findViewById(R.id.idSpSelectInterval)).setSelection(1);
        // Interval position 1 is the one the row later shows as "Daily".
        AppHost.idle();
        editor.findViewById(R.id.idRbSpecificTime).performClick();
        // 9:00 and 17:30 are picked; the row shows them in 12-hour form as 09:00 AM and 05:30 PM.
        pickTime(editor.findViewById(R.id.idTvStartTime), 9, 0);
        pickTime(editor.findViewById(R.id.idTvEndTime), 17, 30);
        save(manage, editor);
        assertEquals("Daily", text(schedule(manage), R.id.idTvAccessType));
        assertEquals("From 09:00 AM To 05:30 PM", text(schedule(manage), R.id.idTvAccessTime));

        // Switched off (web service 30); loaded again (33), the service has it so.
        schedule(manage).findViewById(R.id.idSwStatus).performClick();
        settled();
        // A new screen from the same intent loads from the service, so the values below are what
        // it stored.
        Activity again = Robolectric.buildActivity(ManageScheduleAccessActivity.class, intent).setup().get();
        AppHost.waitFor(() -> schedules(again).getAdapter().getItemCount() == 1);
        ScheduleAccess saved = ((ScheduleAccessAdapter) schedules(again).getAdapter()).getItem(0);
        // The service keeps the frequency as "daily" while the row shows "Daily".
        assertEquals("daily", saved.getFreq());
        assertEquals(0, saved.getStatus());
        // The stored values are seconds after midnight: 9 × 3600 = 32400 for 09:00 and 17 × 3600 +
        // 1800 = 63000 for 17:30.
        assertEquals(9 * 3600, saved.getStart_time_millis());
        assertEquals(17 * 3600 + 1800, saved.getEnd_time_millis());

        // Deleted (web service 32).
        schedule(again).findViewById(R.id.idIvDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.idBtnYes).performClick();
        // The empty-list text returning shows the deleted schedule is gone from the list.
        AppHost.waitFor(() -> again.findViewById(R.id.idTvNoContentFound).getVisibility() == View.VISIBLE);
    }
}
