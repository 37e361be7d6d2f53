/*
 * Checks that a sign-in saves the credential and that a later visit fills it in. After logging
 * out, opening login must fill the email and password from the credential picker. The picker
 * activity is built from the intent the login screen started. Its result goes back to the launcher
 * under the request code of the launcher's last intent-sender request. The filled form must then
 * lead on to the hub.
 */
package com.calralor.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.UserSpecificFuctionsActivity;
import com.calralor.utility.SessionManagement;
import com.google.android.gms.auth.api.credentials.CredentialPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static com.calralor.account.Account.top;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
public class SmartLockTest {

    @Test
    public void loginSavesTheCredentialAndALaterVisitFillsItIn() throws Exception {
        AppHost.start();
        String email = AppHost.newEmail();
        AppHost.register(email, "secret12", AppHost.newDeviceMac(), 1);
        // A later visit after logging out.
        SessionManagement.logOut(AppHost.signIn(email, "secret12"));
        Activity launcher = AppHost.launch();
        launcher.findViewById(R.id.idLLGoToLogin).performClick();
        // The login screen asks Smart Lock, whose picker offers the saved credential.
        Intent pick = Account.started(launcher, CredentialPickerActivity.class);
        // setup runs the picker through its lifecycle so that its result code and result intent
        // are set.
        ShadowActivity picker = shadowOf(Robolectric.buildActivity(CredentialPickerActivity.class, pick).setup().get());
        ShadowActivity.IntentSenderRequest request = shadowOf(launcher).getLastIntentSenderRequest();
        // This delivers the picker's result to the launcher, which in turn passes it to the login
        // screen that asked.
        shadowOf(launcher).callOnActivityResult(request.requestCode, picker.getResultCode(), picker.getResultIntent());

        View login = top(launcher).getView();
        assertEquals(email, ((EditText) login.findViewById(R.id.idEtEmailAddress)).getText().toString());
        assertEquals("secret12", ((EditText) login.findViewById(R.id.idEtPassword)).getText().toString());
        // The filled fields must carry on into the hub activity.
        Account.started(launcher, UserSpecificFuctionsActivity.class);
    }
}
