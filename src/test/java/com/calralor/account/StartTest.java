/*
 * Walks the launcher's fragment screens. The path goes from landing through the invitation
 * question and its instructions to login, then back step by step. It also visits the new-user
 * screen and uses its back button. Login is checked for an opaque, clickable root, since it is
 * added over landing. The buy-now test checks that the button starts nothing while no app can
 * resolve a VIEW intent for the shop address. Once such an app exists, the button starts exactly
 * that intent.
 */
package com.calralor.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.fragment.new_process.InvitedUserFragment;
import com.calralor.fragment.new_process.InvitedUserInstructionFragment;
import com.calralor.fragment.new_process.LandingScreenFragment;
import com.calralor.fragment.new_process.LoginFragment;
import com.calralor.fragment.new_process.NewUserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import static com.calralor.account.Account.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class StartTest {

    /**
     * Acts on whichever fragment is on top now, so each step clicks within the screen the previous
     * click produced.
     */
    private static void click(Activity launcher, int id) {
        top(launcher).getView().findViewById(id).performClick();
    }

    @Test
    public void landingLeadsToInvitationNewUserAndLogin() throws Exception {
        AppHost.start();
        Activity launcher = AppHost.launch();
        assertTrue(top(launcher) instanceof LandingScreenFragment);

        click(launcher, R.id.idBtnInvitedUser);
        assertTrue(top(launcher) instanceof InvitedUserFragment);
        // Yes moves forward at each question. The later No presses are used to step back.
        click(launcher, R.id.idBtnYes);
        assertTrue(top(launcher) instanceof InvitedUserInstructionFragment);
        click(launcher, R.id.idBtnYes);
        assertTrue(top(launcher) instanceof LoginFragment);
        // Each screen's way back returns to the one before, down to the landing screen.
        click(launcher, R.id.img_back);
        assertTrue(top(launcher) instanceof InvitedUserInstructionFragment);
        click(launcher, R.id.idBtnNo);
        assertTrue(top(launcher) instanceof InvitedUserFragment);
        click(launcher, R.id.idBtnNo);
        assertTrue(top(launcher) instanceof LandingScreenFragment);

        click(launcher, R.id.idBtnNewUser);
        assertTrue(top(launcher) instanceof NewUserFragment);
        click(launcher, R.id.img_back);
        assertTrue(top(launcher) instanceof LandingScreenFragment);

        // Login is added over the landing screen: it must hide it and take the touches meant for it.
        click(launcher, R.id.idLLGoToLogin);
        View login = top(launcher).getView();
        // A clickable root swallows touches meant for landing, and an opaque background hides it.
        // Without either, landing's buttons would show through or react.
        assertTrue(login.isClickable() && login.getBackground().getOpacity() == PixelFormat.OPAQUE);
    }

    @Test
    public void buyNowOpensTheShopInABrowserOnlyIfOneIsInstalled() throws Exception {
        AppHost.start();
        Activity launcher = AppHost.launch();
        click(launcher, R.id.idBtnNewUser);
        Fragment newUser = top(launcher);
        View buyNow = newUser.getView().findViewById(R.id.idBtnBuyNow);
        buyNow.performClick();
        // No resolver is registered yet, so the click must start no activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());

        Uri shop = Uri.parse("https://shop.example/products/garage-controller");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Registering a browser for this exact VIEW intent makes the package manager report that
        // one is installed. The next click must then start the same action and data.
        shadowOf(launcher.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, shop), browser);
        buyNow.performClick();
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(shop, view.getData());
    }
}
