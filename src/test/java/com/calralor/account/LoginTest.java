/*
 * Registers and signs in, then checks that the hub opens and that the stored login user carries
 * the same email. A new launch then checks start routing. While the session is stored, the
 * launcher finishes and starts the hub. Once the refresh token under "rtkn" is cleared, a launch
 * shows the landing screen instead.
 */
package com.calralor.account;

import android.app.Activity;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.activities.UserSpecificFuctionsActivity;
import com.calralor.fragment.new_process.LandingScreenFragment;
import com.calralor.model.User;
import com.calralor.utility.SessionManagement;
import com.calralor.utility.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class LoginTest {
    @Test
    public void loginAcceptsTheEulaAndOpensTheHub() throws Exception {
        AppHost.start();
        String email = AppHost.newEmail();
        // The register reply must carry status 1 before sign-in is tried.
        assertEquals(1, AppHost.register(email, "secret12", AppHost.newDeviceMac(), 2).getStatus());
        Activity hub = AppHost.signIn(email, "secret12");
        assertTrue(hub instanceof UserSpecificFuctionsActivity);
        User user = Utils.getLoginUser();
        assertEquals(email, user.getEmail());
        // A new start goes on to the hub while the session is stored, and to the landing screen without its refresh token.
        Activity again = AppHost.launch();
        // A finishing launcher shows it handed straight on to another activity rather than staying
        // on its own screens.
        assertTrue(again.isFinishing());
        Account.started(again, UserSpecificFuctionsActivity.class);
        SessionManagement.setStringValue(again, "rtkn", null);
        assertTrue(Account.top(AppHost.launch()) instanceof LandingScreenFragment);
    }
}
