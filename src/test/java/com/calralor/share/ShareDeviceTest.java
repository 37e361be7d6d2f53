package com.calralor.share;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.AddGuestUserActivity;
import com.calralor.activities.GuestUserSettingActivity;
import com.calralor.activities.MainActivity;
import com.calralor.activities.ManageScheduleAccessActivity;
import com.calralor.activities.ScheduleAccessActivity;
import com.calralor.adapter.ScheduleAccessAdapter;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.fragment.NotificationSettingDeviceWiseFragment;
import com.calralor.fragment.ShareDeviceFragment;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.model.ScheduleAccess;
import com.calralor.model.User;
import com.calralor.utility.MyAdapterRecyclerView;
import com.calralor.utility.Utils;
import com.calralor.ws.WebserviceConnector;
import com.calralor.ws.helper.ResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a device from its floating menu: guests, their rights, and what a guest then sees. */
@RunWith(HostRunner.class)
public class ShareDeviceTest {

    private Activity hub;
    private ActivityController<MainActivity> main;
    private ShareDeviceFragment screen;
    private String deviceId;

    /**
     * Signs the owner in and opens the device's sharing screen (guest list, web service 28),
     * having shared the device with these guests first (web service 26, as the add screen does).
     */
    private void openSharing(String owner, String... sharedWith) throws Exception {
        hub = AppHost.signIn(owner, "secret12");
        main = DeviceScreens.openDevice(hub, 0);
        deviceId = Realm.getDefaultInstance().where(Device.class).findFirst().getId();
        for (String guest : sharedWith) {
            Attributes attributes = new Attributes();
            attributes.setEmail(guest);
            attributes.setDeviceId(deviceId);
            attributes.setCurrent_user_email(owner);
            assertEquals(1, new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=app_add_share_device",
                    hub).execute(ResponseHandler.class, attributes, 2).getStatus());
        }
        screen = (ShareDeviceFragment) DeviceScreens.openMenu(main.get(), R.string.share_device);
        AppHost.waitFor(() -> !com.calralor.utility.Utility.progressDialog.isShowing());
    }

    private ListView guests() {
        return screen.getView().findViewById(R.id.guestUserListView);
    }

    /** The guest row at this position, as the list draws it. */
    private View guest(int position) {
        return guests().getAdapter().getView(position, null, guests());
    }

    /** Comes back to the sharing screen from another activity: it reloads the guests. */
    private void back() throws Exception {
        main.pause().resume();
        AppHost.waitFor(() -> !com.calralor.utility.Utility.progressDialog.isShowing());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String mail() throws Exception {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("standin.mail"))), StandardCharsets.UTF_8);
    }

    /** Types an address in the add-guest screen and looks it up (web service 27). */
    private static void check(AddGuestUserActivity add, String email) throws Exception {
        ((EditText) add.findViewById(R.id.idEtGuestEmail)).setText(email);
        add.findViewById(R.id.idIvFindGuestUser).performClick();
        AppHost.waitFor(() -> add.findViewById(R.id.idBtnShareLink).getVisibility() == View.VISIBLE);
    }

    @Test
    public void guestsAreInvitedByMailAndListed() throws Exception {
        AppHost.start();
        String owner = AppHost.newEmail(), guest = AppHost.newEmail(), invitee = AppHost.newEmail();
        AppHost.register(owner, "secret12", AppHost.newDeviceMac(), 1);
        AppHost.register(guest, "secret12", AppHost.newDeviceMac(), 1);
        openSharing(owner);
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.idTvNoContentFound).getVisibility());

        screen.getView().findViewById(R.id.idIvMenuOne).performClick();
        Intent intent = DeviceScreens.started(main.get(), AddGuestUserActivity.class);
        AddGuestUserActivity add = Robolectric.buildActivity(AddGuestUserActivity.class, intent).setup().get();
        main.pause();

        // Not with oneself: refused before asking the service.
        ((EditText) add.findViewById(R.id.idEtGuestEmail)).setText(owner);
        add.findViewById(R.id.idIvFindGuestUser).performClick();
        assertEquals(add.getString(R.string.usr_another_address), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.idTvMessage));
        ShadowDialog.getLatestDialog().dismiss();

        // Someone without an account: confirm, then an invitation goes out by mail.
        check(add, invitee);
        assertEquals("(Not registered)", text(add.getWindow().getDecorView(), R.id.idTvUserStaus));
        add.findViewById(R.id.idBtnShareLink).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Share this device with " + invitee + "?", text(confirm.getWindow().getDecorView(), R.id.idTvMessage));
        confirm.findViewById(R.id.idBtnYes).performClick();
        AppHost.waitFor(() -> add.findViewById(R.id.idIvSuccessfullyShared).getVisibility() == View.VISIBLE);
        assertTrue(mail().contains("To: " + invitee));

        // An account holder: shared at once; a second time is refused.
        check(add, guest);
        assertEquals("(Registered)", text(add.getWindow().getDecorView(), R.id.idTvUserStaus));
        add.findViewById(R.id.idBtnShareLink).performClick();
        AppHost.waitFor(() -> add.findViewById(R.id.idIvSuccessfullyShared).getVisibility() == View.VISIBLE);
        assertTrue(mail().contains("To: " + guest));
        check(add, guest);
        Dialog before = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.idBtnShareLink).performClick();
        assertEquals("This device is already shared with " + guest + ".", DeviceScreens.popupAfter(before));

        main.resume();
        AppHost.waitFor(() -> guests().getAdapter().getCount() == 2);
        assertEquals(View.GONE, screen.getView().findViewById(R.id.idTvNoContentFound).getVisibility());
        assertTrue(text(guest(0), R.id.idTvInvitationStatus).startsWith("Invitation sent on "));
        assertEquals("Test User\n" + guest, text(guest(1), R.id.idSwActiveUser));
        assertEquals("Accepted", text(guest(1), R.id.idTvInvitationStatus));
        assertTrue(((Switch) guest(1).findViewById(R.id.idSwActiveUser)).isChecked());

        // Removing the invitation (m2m revoke, web service 29) leaves the other guest.
        guest(0).findViewById(R.id.idIvDelete).performClick();
        before = ShadowDialog.getLatestDialog();
        before.findViewById(R.id.idBtnYes).performClick();
        assertEquals("The guest user has been removed.", DeviceScreens.popupAfter(before));
        assertEquals(1, guests().getAdapter().getCount());
        assertEquals("Test User\n" + guest, text(guest(0), R.id.idSwActiveUser));
    }

    /** Opens a guest's notification events (the list of web service 28) and returns its rows. */
    private RecyclerView guestEvents() {
        guest(0).findViewById(R.id.idIvNotificationSetting).performClick();
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.idRvNotificationSetting);
        AppHost.idle();
        return rows;
    }

    private static CheckBox row(RecyclerView rows, int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.idCbStatus);
    }

    @Test
    public void guestRightsAreChangedAndTheGuestSeesTheDevice() throws Exception {
        AppHost.start();
        String owner = AppHost.newEmail(), guest = AppHost.newEmail();
        AppHost.register(owner, "secret12", AppHost.newDeviceMac(), 1);
        AppHost.register(guest, "secret12", AppHost.newDeviceMac(), 1);
        openSharing(owner, guest);
        AppHost.waitFor(() -> guests().getAdapter().getCount() == 1);

        // Which events the guest may be told about (web service 35): not "By guests" of door opened.
        RecyclerView rows = guestEvents();
        assertTrue(row(rows, 2).isChecked());
        row(rows, 2).performClick();
        Dialog events = ShadowDialog.getLatestDialog();
        events.findViewById(R.id.idBtnYes).performClick();
        assertEquals("Notification settings updated.", DeviceScreens.popupAfter(events));
        back();
        rows = guestEvents();
        assertFalse(row(rows, 2).isChecked());
        assertTrue(row(rows, 1).isChecked());
        ShadowDialog.getLatestDialog().dismiss();

        // The guest's history permission (web services 41 and 20), kept as the guest's meta.
        guest(0).findViewById(R.id.idIvGeneralSetting).performClick();
        GuestUserSettingActivity settings = Robolectric.buildActivity(GuestUserSettingActivity.class,
                DeviceScreens.started(main.get(), GuestUserSettingActivity.class)).setup().get();
        AppHost.waitFor(() -> !com.calralor.utility.Utility.progressDialog.isShowing());
        CheckBox history = settings.findViewById(R.id.idChkHistory);
        assertFalse(history.isChecked());
        history.performClick();
        AppHost.waitFor(() -> "1".equals(historyMeta()));
        history.performClick();
        AppHost.waitFor(() -> "0".equals(historyMeta()));
        settings.finish();
        back();

        // Disabled (m2m revoke, web service 29), the guest's commands are refused; enabled, obeyed.
        int guestId = Integer.parseInt(((com.calralor.model.GuestUsers) guests().getAdapter().getItem(0)).getGuest_user_id());
        try (DeviceScreens.Probe owners = new DeviceScreens.Probe(owner, "secret12");
             DeviceScreens.Probe guests = new DeviceScreens.Probe(guest, "secret12")) {
            BlockingQueue<String> m2m = new LinkedBlockingQueue<>(), status = new LinkedBlockingQueue<>();
            owners.subscribe(deviceId + "m2m", m2m);
            guests.subscribe(deviceId + "status", status);
            Dialog before = ShadowDialog.getLatestDialog();
            guest(0).findViewById(R.id.idSwActiveUser).performClick();
            assertEquals("Guest user status updated.", DeviceScreens.popupAfter(before));
            assertTrue(m2m.poll(10, TimeUnit.SECONDS).startsWith("{\"revoke_device\":\"" + deviceId + "\",\"guest_user_id\":\"" + guestId + "\"}#"));
            guests.command(deviceId, "1*" + guestId);
            assertEquals("10", status.poll(10, TimeUnit.SECONDS));
            back();
            assertFalse(((Switch) guest(0).findViewById(R.id.idSwActiveUser)).isChecked());
            before = ShadowDialog.getLatestDialog();
            guest(0).findViewById(R.id.idSwActiveUser).performClick();
            DeviceScreens.popupAfter(before);
            guests.command(deviceId, "1*" + guestId);
            assertEquals("1", status.poll(10, TimeUnit.SECONDS));
        }

        // The owner logs out; the guest signs in (web service 16) and finds the shared device,
        // without its history.
        shadowOf(hub).clickMenuItem(R.string.menu_logout);
        AppHost.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
        DeviceScreens.started(hub, NewRegistrationProcessActivityActivity.class);
        Activity guestHub = AppHost.signIn(guest, "secret12");
        RecyclerView devices = guestHub.findViewById(R.id.deviceListView);
        AppHost.waitFor(() -> devices.getAdapter().getItemCount() == 2);
        int shared = ((MyAdapterRecyclerView) devices.getAdapter()).getItem(0).isIs_shared_device() ? 0 : 1;
        assertEquals(deviceId, ((MyAdapterRecyclerView) devices.getAdapter()).getItem(shared).getId());
        MainActivity guestMain = DeviceScreens.openDevice(guestHub, shared).get();
        assertEquals(guest, Utils.getLoginUser().getEmail());
        assertNull(DeviceScreens.openMenu(guestMain, R.string.door_history));
        assertTrue(DeviceScreens.openMenu(guestMain, R.string.my_notifications) instanceof NotificationSettingDeviceWiseFragment);
    }

    /** Follows the editor that this screen started for a result, and hands its result back. */
    private static ScheduleAccessActivity editor(Activity manage) {
        ShadowActivity.IntentForResult started = shadowOf(manage).getNextStartedActivityForResult();
        editorRequest = started;
        return Robolectric.buildActivity(ScheduleAccessActivity.class, started.intent).setup().get();
    }

    private static ShadowActivity.IntentForResult editorRequest;

    private static void save(Activity manage, ScheduleAccessActivity editor) throws Exception {
        editor.findViewById(R.id.idBtnSaveSchedule).performClick();
        AppHost.waitFor(editor::isFinishing);
        shadowOf(manage).receiveResult(editorRequest.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppHost.idle();
    }

    private static String savePopup(ScheduleAccessActivity editor) {
        editor.findViewById(R.id.idBtnSaveSchedule).performClick();
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.idTvMessage);
    }

    private static void pickTime(View field, int hour, int minute) {
        field.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View schedule(Activity manage, int position) {
        RecyclerView list = manage.findViewById(R.id.idRvScheduledList);
        AppHost.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ScheduleAccess scheduleItem(Activity manage, int position) {
        return ((ScheduleAccessAdapter) ((RecyclerView) manage.findViewById(R.id.idRvScheduledList)).getAdapter()).getItem(position);
    }

    @Test
    public void guestSchedulesAreAddedChangedAndDeleted() throws Exception {
        // A spinner tells its listener of a new selection at its next layout, as on a device (by
        // default Robolectric tells it at once, before the editor has restored the chosen days).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        AppHost.start();
        String owner = AppHost.newEmail(), guest = AppHost.newEmail();
        AppHost.register(owner, "secret12", AppHost.newDeviceMac(), 1);
        AppHost.register(guest, "secret12", AppHost.newDeviceMac(), 1);
        openSharing(owner, guest);
        AppHost.waitFor(() -> guests().getAdapter().getCount() == 1);
        guest(0).findViewById(R.id.idTvScheduleAccess).performClick();
        Intent manageIntent = DeviceScreens.started(main.get(), ManageScheduleAccessActivity.class);
        Activity manage = Robolectric.buildActivity(ManageScheduleAccessActivity.class, manageIntent).setup().get();
        AppHost.waitFor(() -> !com.calralor.utility.Utility.progressDialog.isShowing());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.idTvNoContentFound).getVisibility());

        // A weekly full-day schedule; the editor refuses it until an interval and days are chosen.
        manage.findViewById(R.id.idBtnAddSchedule).performClick();
        ScheduleAccessActivity editor = editor(manage);
        editor.findViewById(R.id.idRbRepeat).performClick();
        AppHost.idle();
        assertEquals(editor.getString(R.string.please_select_repeat_interval), savePopup(editor));
        ((Spinner) editor.findViewById(R.id.idSpSelectInterval)).setSelection(2);
        AppHost.idle();
        assertEquals(editor.getString(R.string.please_select_repeat_days), savePopup(editor));
        editor.findViewById(R.id.idCbMon).performClick();
        editor.findViewById(R.id.idCbWed).performClick();
        editor.findViewById(R.id.idRbFullDay).performClick();
        save(manage, editor);
        assertEquals(View.GONE, manage.findViewById(R.id.idTvNoContentFound).getVisibility());
        assertEquals("weekly", scheduleItem(manage, 0).getFreq());
        assertTrue(text(schedule(manage, 0), R.id.idTvAccessType).matches("(Mon, Wed|Wed, Mon)"));
        assertEquals("Full day access", text(schedule(manage, 0), R.id.idTvAccessTime));

        // Edited: the editor shows what was saved; made daily from 09:00 to 17:30 (the device runs on UTC).
        schedule(manage, 0).findViewById(R.id.idIvEdit).performClick();
        editor = editor(manage);
        AppHost.idle();
        assertTrue(((CheckBox) editor.findViewById(R.id.idCbWed)).isChecked());
        assertTrue(((RadioButton) editor.findViewById(R.id.idRbFullDay)).isChecked());
        ((Spinner) editor.findViewById(R.id.idSpSelectInterval)).setSelection(1);
        AppHost.idle();
        editor.findViewById(R.id.idRbSpecificTime).performClick();
        pickTime(editor.findViewById(R.id.idTvStartTime), 9, 0);
        pickTime(editor.findViewById(R.id.idTvEndTime), 17, 30);
        save(manage, editor);
        assertEquals("Daily", text(schedule(manage, 0), R.id.idTvAccessType));
        assertEquals("From 09:00 AM To 05:30 PM", text(schedule(manage, 0), R.id.idTvAccessTime));

        // Switched off (web service 30); the service has it so when the list is loaded again (33).
        schedule(manage, 0).findViewById(R.id.idSwStatus).performClick();
        AppHost.waitFor(() -> !com.calralor.utility.Utility.progressDialog.isShowing());
        Activity again = Robolectric.buildActivity(ManageScheduleAccessActivity.class, manageIntent).setup().get();
        AppHost.waitFor(() -> ((RecyclerView) again.findViewById(R.id.idRvScheduledList)).getAdapter().getItemCount() == 1);
        ScheduleAccess saved = scheduleItem(again, 0);
        assertEquals("daily", saved.getFreq());
        assertEquals(0, saved.getStatus());
        assertEquals(9 * 3600, saved.getStart_time_millis());
        assertEquals(17 * 3600 + 1800, saved.getEnd_time_millis());
        assertFalse(((Switch) schedule(again, 0).findViewById(R.id.idSwStatus)).isChecked());

        // Deleted (web service 32).
        schedule(again, 0).findViewById(R.id.idIvDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.idBtnYes).performClick();
        AppHost.waitFor(() -> again.findViewById(R.id.idTvNoContentFound).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) again.findViewById(R.id.idRvScheduledList)).getAdapter().getItemCount());
    }

    private String historyMeta() {
        com.calralor.model.Meta meta = Realm.getDefaultInstance().where(com.calralor.model.Meta.class).equalTo("meta_key", "history" + deviceId).findFirst();
        return meta == null ? null : meta.getMeta_value();
    }
}
