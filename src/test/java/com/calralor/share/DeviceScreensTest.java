package com.calralor.share;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.MainActivity;
import com.calralor.fragment.HistoryFragment;
import com.calralor.fragment.UpdateVersionFragment;
import com.calralor.model.Device;
import com.calralor.utility.Utils;
import com.calralor.ws.helper.SingletonMQTTObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.BlockingQueue;

import io.realm.Realm;

import static com.calralor.share.DeviceScreens.Probe.next;
import static com.calralor.share.DeviceScreens.pickTime;
import static com.calralor.share.DeviceScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** History, night mode and firmware update of a device, each from its floating menu. */
@RunWith(HostRunner.class)
public class DeviceScreensTest {

    private String email;
    private String deviceId;
    private MainActivity main;

    private DeviceScreens.Probe signInAndOpen() throws Exception {
        AppHost.start();
        email = AppHost.newEmail();
        AppHost.register(email, "secret12", AppHost.newDeviceMac(), 2);
        main = DeviceScreens.openDevice(AppHost.signIn(email, "secret12"), 0).get();
        deviceId = Realm.getDefaultInstance().where(Device.class).findFirst().getId();
        AppHost.waitFor(() -> SingletonMQTTObject.getInstance(RuntimeEnvironment.getApplication()).client.isConnected());
        return new DeviceScreens.Probe(email, "secret12");
    }

    private Device device() {
        return Realm.getDefaultInstance().where(Device.class).equalTo("id", deviceId).findFirst();
    }

    @Test
    public void historyListsTheControllersDoorEventsUnderTheirDay() throws Exception {
        try (DeviceScreens.Probe probe = signInAndOpen()) {
            BlockingQueue<String> status = probe.listen(deviceId + "status");
            for (String door : new String[]{"1", "2", "-1"}) {
                probe.command(deviceId, door + "*" + Utils.getLoginUser().getId());
                assertEquals(door, next(status));
            }
        }
        Fragment screen = DeviceScreens.openMenu(main, R.string.door_history);
        assertTrue(screen instanceof HistoryFragment);
        RecyclerView list = screen.getView().findViewById(R.id.idRvHistory);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(new Date(Instant.now().toEpochMilli())),
                text(list.findViewHolderForAdapterPosition(0).itemView, R.id.history_header));
        String[] expected = {"Door 1 closed", "Door 2 opened", "Door 1 opened"};
        for (int i = 0; i < expected.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i + 1).itemView;
            assertEquals(expected[i], text(row, R.id.history_message));
            assertEquals("Test", text(row, R.id.history_username));
        }
    }

    @Test
    public void nightModeIsSavedAndSentToTheController() throws Exception {
        try (DeviceScreens.Probe probe = signInAndOpen()) {
            View view = DeviceScreens.openMenu(main, R.string.active_night_mode).getView();
            BlockingQueue<String> settings = probe.listen(deviceId + "setting");
            assertEquals(View.GONE, view.findViewById(R.id.idLlTimeContainer).getVisibility());
            view.findViewById(R.id.idSwActiveNightMode).performClick();
            pickTime(view.findViewById(R.id.idEtEnterTime), 22, 30);
            pickTime(view.findViewById(R.id.idEtExitTime), 6, 15);
            assertEquals("10:30 PM", text(view, R.id.idEtEnterTime));
            Dialog before = ShadowDialog.getLatestDialog();
            view.findViewById(R.id.idBtnSave).performClick();
            assertEquals("Night mode is on.", DeviceScreens.popupAfter(before));
            assertEquals(1, device().getIsNmode());
            assertEquals(22, device().getEnter_hours());
            assertEquals(15, device().getExit_minutes());
            // The device runs on UTC: 22:30 and 06:15 are 81000 and 22500 seconds.
            assertEquals("1#81000#22500#0", probe.details(deviceId).get("night_mode").getAsString());
            assertTrue(next(settings).startsWith("{\"device_details\":{\"is_nightmode_enable\":1,"
                    + "\"nightmode_entertime\":81000,\"nightmode_exittime\":22500}}#"));

            view.findViewById(R.id.idSwActiveNightMode).performClick();
            before = ShadowDialog.getLatestDialog();
            view.findViewById(R.id.idBtnSave).performClick();
            assertEquals("Night mode is off.", DeviceScreens.popupAfter(before));
            assertEquals(0, device().getIsNmode());
            assertEquals("0", probe.details(deviceId).get("night_mode").getAsString());
        }
    }

    @Test
    public void firmwareListOffersNewerVersionsAndUpdatesTheController() throws Exception {
        try (DeviceScreens.Probe probe = signInAndOpen()) {
            Fragment screen = DeviceScreens.openMenu(main, R.string.firmware_update);
            assertTrue(screen instanceof UpdateVersionFragment);
            ListView versions = screen.getView().findViewById(R.id.idLvVersions);
            AppHost.waitFor(() -> versions.getAdapter() != null);
            assertEquals(2, versions.getAdapter().getCount());
            View newest = versions.getAdapter().getView(1, null, versions);
            assertEquals("v9.10", text(newest, R.id.idTvFirmwareName));
            Dialog before = ShadowDialog.getLatestDialog();
            newest.findViewById(R.id.idTvUpdateNow).performClick();
            assertEquals("The firmware update has started.", DeviceScreens.popupAfter(before));
            AppHost.waitFor(() -> probe.details(deviceId).get("fw_version").getAsString().equals("9.1"));
        }
        // Opened again: nothing newer, the service says so.
        Dialog before = ShadowDialog.getLatestDialog();
        DeviceScreens.openMenu(main, R.string.firmware_update);
        assertEquals("Your controller already has the latest firmware.", DeviceScreens.popupAfter(before));
    }
}
