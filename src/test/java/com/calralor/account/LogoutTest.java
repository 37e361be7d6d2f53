/*
 * Signs in and waits for the device list to be stored in Realm, then keeps the refresh token and
 * logs out through the hub's menu. The test expects the launcher to start as a fresh task and the
 * stored user and both tokens to be cleared. The server must also answer the kept refresh token
 * with status 2 instead of a new token.
 */
package com.calralor.account;

import android.app.Activity;
import android.content.Intent;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.model.Device;
import com.calralor.utility.Utils;
import com.calralor.ws.helper.ApiClient;
import com.calralor.ws.helper.RestInterface;

import org.junit.Test;
import org.junit.runner.RunWith;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class LogoutTest {

    @Test
    public void logoutEndsTheSessionHereAndOnTheServer() throws Exception {
        AppHost.start();
        String email = AppHost.newEmail();
        AppHost.register(email, "secret12", AppHost.newDeviceMac(), 1);
        Activity hub = AppHost.signIn(email, "secret12");
        // The refresh token is read only after the hub's device fetch has stored rows, so that
        // fetch has completed before logout.
        AppHost.waitFor(() -> !Realm.getDefaultInstance().where(Device.class).findAll().isEmpty());
        String refreshToken = Utils.getRefreshToken(hub);

        shadowOf(hub).clickMenuItem(R.string.menu_logout);
        Intent landing = Account.started(hub, NewRegistrationProcessActivityActivity.class);
        // Masking with both flags checks that each is set, while other flags on the intent are
        // ignored. For example, NEW_TASK|CLEAR_TASK plus any extra flag still equals the mask.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, landing.getFlags() & newTask);
        assertNull(Utils.getLoginUser());
        assertNull(Utils.getToken(hub));
        assertNull(Utils.getRefreshToken(hub));
        // The server has let the session go: its refresh token no longer gets a new token.
        assertEquals(2, ApiClient.getClient().create(RestInterface.class).refreshToken(refreshToken).execute().body().getStatus());
    }
}
