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
import com.calralor.utility.MyAdapterRecyclerView;
import com.calralor.utility.SessionManagement;
import com.calralor.ws.WebserviceConnector;
import com.calralor.ws.helper.ResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(HostRunner.class)
public class SharedDoorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aDisabledGuestIsRefusedAndARevokedOneLeavesTheDevice() throws Exception {
        AppHost.start();
        String owner = AppHost.newEmail(), guest = AppHost.newEmail();
        int guestId = AppHost.register(guest, "secret12", AppHost.newDeviceMac(), 1).getUsers().get(0).getId();
        ResponseHandler owned = AppHost.register(owner, "secret12", AppHost.newDeviceMac(), 2);
        String deviceId = owned.getDevices().get(0).getId();
        // The owner shares the controller (web service 26), then disables the guest (29).
        SessionManagement.setStringValue(app, "tkn", owned.getToken());
        SessionManagement.setStringValue(app, "rtkn", owned.getRefresh_token());
        Attributes share = new Attributes();
        share.setEmail(guest);
        share.setCurrent_user_email(owner);
        share.setDeviceId(deviceId);
        assertEquals(1, call("app_add_share_device", share).getStatus());
        Attributes disable = new Attributes();
        disable.setAction("update");
        disable.setDeviceId(deviceId);
        disable.setGuest_user_id(String.valueOf(guestId));
        disable.setStatus(0);
        assertEquals(1, call("app_crud_guest_user", disable).getStatus());

        android.app.Activity hub = AppHost.signIn(guest, "secret12");
        RecyclerView list = hub.findViewById(R.id.deviceListView);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        Doors doors = Doors.enter(hub, guest, ((MyAdapterRecyclerView) list.getAdapter()).getItem(0).isIs_shared_device() ? 0 : 1);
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

    private ResponseHandler call(String service, Attributes attributes) throws Exception {
        return new WebserviceConnector("https://service.example/garage_app_ws/WebPortalService.php?Service=" + service, app)
                .execute(ResponseHandler.class, attributes, 2);
    }
}
