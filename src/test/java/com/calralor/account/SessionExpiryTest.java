/*
 * Uses the hub's device list menu action as the web call that meets a stale session. Each case
 * starts from a freshly signed-in hub whose devices are stored. The tests then change the access
 * token ("tkn") or refresh token ("rtkn") in session storage before the call. Either the token is
 * refreshed and the device list comes back, or the launcher starts as a new task. In the launcher
 * case the user and refresh token are cleared except when no refresh token existed.
 */
package com.calralor.account;

import android.app.Activity;
import android.content.Intent;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.new_process.NewRegistrationProcessActivityActivity;
import com.calralor.model.Device;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The hub's device list (web service 16) as the call that meets an expired or ended session. */
@RunWith(HostRunner.class)
public class SessionExpiryTest {

    /**
     * Returns only once devices are stored, so each test begins after sign-in's device fetch has
     * succeeded.
     */
    private static Activity signedInHub() throws Exception {
        AppHost.start();
        String email = AppHost.newEmail();
        AppHost.register(email, "secret12", AppHost.newDeviceMac(), 1);
        Activity hub = AppHost.signIn(email, "secret12");
        AppHost.waitFor(() -> !devices().isEmpty());
        return hub;
    }

    /**
     * Queries the default Realm on every call, so the waitFor lambdas see rows written since their
     * last check.
     */
    private static java.util.List<Device> devices() {
        return Realm.getDefaultInstance().where(Device.class).findAll();
    }

    private static void assertLauncherStarted(Activity hub) throws Exception {
        Intent landing = Account.started(hub, NewRegistrationProcessActivityActivity.class);
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, landing.getFlags() & newTask);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallGoesOn() throws Exception {
        Activity hub = signedInHub();
        String expired = Account.token(-60);
        SessionManagement.setStringValue(hub, "tkn", expired);
        // Deleting the stored devices means their return can only come from the call made with the
        // refreshed token.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.delete(Device.class);
        realm.commitTransaction();

        shadowOf(hub).clickMenuItem(R.string.menu_devices);
        AppHost.waitFor(() -> !devices().isEmpty());
        // The stored token must differ from the expired one and be unexpired, which shows a
        // refresh replaced it.
        assertFalse(expired.equals(Utils.getToken(hub)));
        assertFalse(Utils.isTokenExpired(hub));
    }

    @Test
    public void withoutARefreshTokenTheLauncherIsStarted() throws Exception {
        Activity hub = signedInHub();
        // Only the refresh token is removed. The launcher starts, but unlike the refused and
        // status-2 cases the login user is kept.
        SessionManagement.setStringValue(hub, "rtkn", null);
        shadowOf(hub).clickMenuItem(R.string.menu_devices);
        assertLauncherStarted(hub);
        assertNotNull(Utils.getLoginUser());
    }

    @Test
    public void aRefusedRefreshLogsOut() throws Exception {
        Activity hub = signedInHub();
        SessionManagement.setStringValue(hub, "tkn", Account.token(-60));
        // An expired access token forces a refresh attempt, and this refresh token is one the
        // server has not issued, so the refresh is refused.
        SessionManagement.setStringValue(hub, "rtkn", "0123456789abcdef");
        shadowOf(hub).clickMenuItem(R.string.menu_devices);
        assertLauncherStarted(hub);
        assertNull(Utils.getLoginUser());
        assertNull(Utils.getRefreshToken(hub));
    }

    @Test
    public void aReplyWithStatus2LogsOut() throws Exception {
        Activity hub = signedInHub();
        // Not expired, so it is sent as it is; the server knows no such session.
        SessionManagement.setStringValue(hub, "tkn", Account.token(600));
        shadowOf(hub).clickMenuItem(R.string.menu_devices);
        assertLauncherStarted(hub);
        assertNull(Utils.getLoginUser());
        assertNull(Utils.getRefreshToken(hub));
    }
}
