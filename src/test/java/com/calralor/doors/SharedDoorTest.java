package com.calralor.doors;

import android.app.Application;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.model.Attributes;
import com.calralor.model.Device;
import com.calralor.model.ScheduleAccess;
import com.calralor.utility.MyAdapterRecyclerView;
import com.calralor.utility.SessionManagement;
import com.calralor.ws.WebserviceConnector;
import com.calralor.ws.helper.ResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

import java.time.LocalTime;
import java.time.ZoneOffset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(HostRunner.class)
public class SharedDoorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String guest, deviceId;
    private int guestId;

    /** A guest and an owner whose two-door controller the owner shares with the guest (web service 26). */
    private void shareWithGuest() throws Exception {
        AppHost.start();
        String owner = AppHost.newEmail();
        guest = AppHost.newEmail();
        guestId = AppHost.register(guest, "secret12", AppHost.newDeviceMac(), 1).getUsers().get(0).getId();
        ResponseHandler owned = AppHost.register(owner, "secret12", AppHost.newDeviceMac(), 2);
        deviceId = owned.getDevices().get(0).getId();
        SessionManagement.setStringValue(app, "tkn", owned.getToken());
        SessionManagement.setStringValue(app, "rtkn", owned.getRefresh_token());
        Attributes share = new Attributes();
        share.setEmail(guest);
        share.setCurrent_user_email(owner);
        share.setDeviceId(deviceId);
        assertEquals(1, call("app_add_share_device", share).getStatus());
    }

    @Test
    public void aDisabledGuestIsRefusedAndARevokedOneLeavesTheDevice() throws Exception {
        shareWithGuest();
        // The owner disables the guest (web service 29).
        Attributes disable = new Attributes();
        disable.setAction("update");
        disable.setDeviceId(deviceId);
        disable.setGuest_user_id(String.valueOf(guestId));
        disable.setStatus(0);
        assertEquals(1, call("app_crud_guest_user", disable).getStatus());

        Doors doors = enterAsGuest();
        assertEquals(deviceId, doors.device.getId());
        // One page per device: the one opened, then the guest's own.
        assertEquals(2, ((ViewPager) doors.main.findViewById(R.id.idVpDevices)).getAdapter().getCount());

        // The controller answers 10: the grid says permission denied.
        doors.door(0).performClick();
        AppHost.waitFor(() -> doors.watcher.saw(deviceId + "status", "10") && !doors.grid.doorStatusLoading.isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.idTvMessage);
        assertEquals(app.getString(R.string.permission_denied), message.getText().toString());
        assertFalse(doors.garage(1).isOpen());

        // The owner revokes the guest (m2m): the device leaves the guest's phone.
        doors.watcher.publish(deviceId + "m2m", "{\"revoke_device\":\"" + deviceId + "\",\"guest_user_id\":\"" + guestId + "\"}#1");
        AppHost.waitFor(() -> doors.main.isFinishing());
        assertNull(Realm.getDefaultInstance().where(Device.class).equalTo("id", deviceId).findFirst());
    }

    @Test
    public void aGuestOutsideTheScheduleIsRefusedAndWithinItOpens() throws Exception {
        shareWithGuest();
        // The owner's only schedule for the guest (web service 33): daily, from 3 to 4 hours from now (UTC).
        int now = LocalTime.now(ZoneOffset.UTC).toSecondOfDay();
        Attributes schedule = new Attributes();
        schedule.setAction("insert");
        schedule.setDeviceId(deviceId);
        schedule.setGuest_user_id(String.valueOf(guestId));
        schedule.setFreq("daily");
        schedule.setStart_time_millis((now + 3 * 3600) % 86400);
        schedule.setEnd_time_millis((now + 4 * 3600) % 86400);
        schedule.setStatus(1);
        assertEquals(1, call("app_crud_access_schedule", schedule).getStatus());

        Doors doors = enterAsGuest();

        // Outside it, a tap and close all are refused with the schedule message.
        doors.door(0).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.idTvMessage);
        assertEquals(app.getString(R.string.msg_no_schedule_access), message.getText().toString());
        doors.grid.getView().findViewById(R.id.idBtnCloseAll).performClick();

        // The schedule as the next load (web service 16) brings it: from an hour ago to an hour from now.
        Realm realm = Realm.getDefaultInstance();
        ScheduleAccess access = realm.where(ScheduleAccess.class).equalTo("device_id", deviceId).findFirst();
        realm.beginTransaction();
        access.setStart_time_millis((now + 23 * 3600) % 86400);
        access.setEnd_time_millis((now + 3600) % 86400);
        realm.commitTransaction();
        doors.door(0).performClick();
        AppHost.waitFor(() -> doors.garage(1).isOpen() && !doors.grid.doorStatusLoading.isShowing());
        // Only the command sent within the schedule reached the controller.
        AppHost.waitFor(() -> doors.watcher.saw(deviceId + "command", "1\\*" + guestId + "#\\d+"));
        assertEquals(1, doors.watcher.seen.stream().filter(m -> m.matches(deviceId + "command .*\\*" + guestId + "#\\d+")).count());
    }

    /** The guest signs in and opens the shared controller from the hub, next to the guest's own. */
    private Doors enterAsGuest() throws Exception {
        android.app.Activity hub = AppHost.signIn(guest, "secret12");
        RecyclerView list = hub.findViewById(R.id.deviceListView);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        return Doors.enter(hub, guest, ((MyAdapterRecyclerView) list.getAdapter()).getItem(0).isIs_shared_device() ? 0 : 1);
    }

    private ResponseHandler call(String service, Attributes attributes) throws Exception {
        return new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=" + service, app)
                .execute(ResponseHandler.class, attributes, 2);
    }
}
