package com.calralor.share;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.fragment.NotificationSettingDeviceWiseFragment;
import com.calralor.model.Device;
import com.calralor.model.Meta;
import com.calralor.service.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.BlockingQueue;

import io.realm.Realm;

import static com.calralor.share.DeviceScreens.Probe.next;
import static com.calralor.share.DeviceScreens.pickTime;
import static com.calralor.share.DeviceScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A device's notification settings (My notifications), and the gate that reads them. */
@RunWith(HostRunner.class)
public class NotificationSettingsTest {

    private static String meta(String key) {
        Meta meta = Realm.getDefaultInstance().where(Meta.class).contains("meta_key", key).findFirst();
        return meta == null ? null : meta.getMeta_value();
    }

    private static boolean gate() {
        return NotificationService.isNotifyValid(RuntimeEnvironment.getApplication());
    }

    private static void tap(View view) {
        view.setPressed(true);
        view.performClick();
    }

    private static NumberPicker picker(View root) {
        if (root instanceof NumberPicker)
            return (NumberPicker) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            if (picker(((ViewGroup) root).getChildAt(i)) != null)
                return picker(((ViewGroup) root).getChildAt(i));
        return null;
    }

    /** The text of the first window row. */
    private static String row(LinearLayout list) {
        return ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** Sets the window in the open add/edit dialog to these minutes of the day and saves it. */
    private static void saveWindow(Dialog dialog, LinearLayout list, int from, int to) throws Exception {
        pickTime(dialog.findViewById(R.id.idRlStartTime), from / 60 % 24, from % 60);
        pickTime(dialog.findViewById(R.id.idRlEndTime), to / 60 % 24, to % 60);
        String expected = text(dialog.getWindow().getDecorView(), R.id.idTvStartTimeLabel) + " - "
                + text(dialog.getWindow().getDecorView(), R.id.idTvEndTimeLabel);
        dialog.findViewById(R.id.idBtnAddNewTimeSave).performClick();
        AppHost.waitFor(() -> list.getChildCount() > 0 && expected.equals(row(list)));
    }

    /** Opens the event list (web service 34). */
    private static Dialog events(View screen) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.idLLReceiveNotificationWhen).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.idRvNotificationSetting) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static CheckBox event(Dialog dialog, int position) {
        RecyclerView rows = dialog.findViewById(R.id.idRvNotificationSetting);
        rows.scrollToPosition(position);
        AppHost.idle();
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.idCbStatus);
    }

    @Test
    public void settingsAreSavedAndTheNotificationGateReadsThem() throws Exception {
        AppHost.start();
        String email = AppHost.newEmail();
        AppHost.register(email, "secret12", AppHost.newDeviceMac(), 2);
        NotificationSettingDeviceWiseFragment screen = (NotificationSettingDeviceWiseFragment) DeviceScreens.openMenu(
                DeviceScreens.openDevice(AppHost.signIn(email, "secret12"), 0).get(), R.string.my_notifications);
        String id = Realm.getDefaultInstance().where(Device.class).findFirst().getId();
        View view = screen.getView();
        LinearLayout list = view.findViewById(R.id.notification_list);
        DeviceScreens.settled();
        assertFalse("nothing stored", gate());

        // Master and custom switches (web service 20): only a tap sends them.
        View master = view.findViewById(R.id.chkNotification);
        tap(master);
        AppHost.waitFor(() -> "1".equals(meta("Notification_Status" + id)));
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnAddNewTime).getVisibility());
        assertTrue("on, no windows", gate());
        tap(view.findViewById(R.id.idChkCustomNotification));
        AppHost.waitFor(() -> "1".equals(meta("Notification_Custom_Status" + id)));

        // Door left open: minutes from a picker, stored negative "with close"; each reaches the
        // controller's setting topic.
        try (DeviceScreens.Probe probe = new DeviceScreens.Probe(email, "secret12")) {
            BlockingQueue<String> settings = probe.listen(id + "setting");
            view.findViewById(R.id.idChkDoorOpenXMinuteNotification).performClick();
            view.findViewById(R.id.idTvSelectMinuteForLeftOpenReminder).performClick();
            AlertDialog minutes = (AlertDialog) ShadowDialog.getLatestDialog();
            picker(minutes.getWindow().getDecorView()).setValue(15);
            minutes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.waitFor(() -> "15".equals(meta("Notification_Left_Open" + id)));
            view.findViewById(R.id.idChkDoorOpenXMinuteNotificationWithClose).performClick();
            AppHost.waitFor(() -> "-15".equals(meta("Notification_Left_Open" + id)));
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
        assertTrue(meta("Notification_Interval" + id).startsWith("36540,119100,"));

        // The gate at the (sandbox) time of day: inside a window running past midnight, then
        // outside; editing starts from what was stored.
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        ((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("10:09", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.idTvStartTime));
        saveWindow(ShadowDialog.getLatestDialog(), list, minute + 60, minute + 30);
        assertTrue("from in an hour to in half an hour", gate());
        ((ViewGroup) list.getChildAt(0)).getChildAt(2).performClick();
        saveWindow(ShadowDialog.getLatestDialog(), list, minute + 30, minute + 60);
        assertFalse("from in half an hour", gate());
        assertEquals(1, Realm.getDefaultInstance().where(Meta.class).contains("meta_key", "Notification_Interval").findAll().size());

        // Deleted (web service 21).
        ((ViewGroup) list.getChildAt(0)).getChildAt(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.idBtnYes).performClick();
        AppHost.waitFor(() -> list.getChildCount() == 0);
        assertEquals(null, meta("Notification_Interval"));
        assertTrue(gate());

        // Events (web services 34/35): "By guests" of "Door closed" unticked stays so.
        Dialog events = events(view);
        assertTrue(event(events, 6).isChecked());
        event(events, 6).performClick();
        events.findViewById(R.id.idBtnYes).performClick();
        assertEquals("Notification settings updated.", DeviceScreens.popupAfter(events));
        events = events(view);
        assertFalse(event(events, 6).isChecked());
        assertTrue(event(events, 5).isChecked());

        // Master off: nothing passes, and the user is told why.
        tap(master);
        AppHost.waitFor(() -> "0".equals(meta("Notification_Status" + id)));
        assertFalse(gate());
        assertEquals("Please allow notification from settings", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view.findViewById(R.id.btnAddNewTime).getVisibility());
    }
}
