/*
 * Drives the password reset from the launcher to the mail and back. The test registers an account,
 * opens login, chooses forgot password and submits the email on the reset screen. It then waits
 * for the app's confirmation dialog and checks that its message names the address. It also checks
 * that the newest captured mail to that address carries a reset link. Dismissing the dialog must
 * leave the login screen on top again.
 */
package com.calralor.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.fragment.new_process.ForgetPasswordFragment;
import com.calralor.fragment.new_process.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import static com.calralor.account.Account.top;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class ForgotPasswordTest {

    @Test
    public void resetMailIsSentAndOkReturnsToLogin() throws Exception {
        AppHost.start();
        String email = AppHost.newEmail();
        AppHost.register(email, "secret12", AppHost.newDeviceMac(), 1);
        Activity launcher = AppHost.launch();
        launcher.findViewById(R.id.idLLGoToLogin).performClick();
        top(launcher).getView().findViewById(R.id.idBtnForgetPassword).performClick();
        View screen = top(launcher).getView();
        assertTrue(top(launcher) instanceof ForgetPasswordFragment);

        ((EditText) screen.findViewById(R.id.idEtEmailAddress)).setText(email);
        screen.findViewById(R.id.idBtnLogin).performClick();
        // The reply arrives asynchronously, so the test polls until a dialog with a message view
        // exists. Checking for any dialog alone could catch one that lacks that view.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.idTvMessage) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) popup.findViewById(R.id.idTvMessage)).getText().toString().contains(email));
        // The outgoing mail is read as text from the file whose path a system property holds.
        String mail = new String(Files.readAllBytes(Paths.get(System.getProperty("standin.mail"))));
        // The file can hold many messages. Cutting from the last "To:" header for this address up
        // to the next "----" isolates the newest mail to it, so a link in an older mail or one
        // sent to another account cannot pass.
        assertTrue(mail.substring(mail.lastIndexOf("To: " + email)).split("----")[0].contains("reset_password?token="));

        // Dismissing the confirmation must pop the reset screen and leave login on top.
        popup.findViewById(R.id.idBtnDismiss).performClick();
        assertTrue(top(launcher) instanceof LoginFragment);
    }
}
