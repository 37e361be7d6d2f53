package com.calralor.activities.new_process;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calralor.R;
import com.calralor.interfaces.OnDoubleButtonDialogClickListener;
import com.calralor.utility.Utils;

/**
 * Common part of the sign-in and set-up hosts: shows the first screen in idLlFragmentContainer,
 * where the step fragments add the next ones, and asks before leaving the process.
 */
public abstract class NewProcessHostActivity extends AppCompatActivity {

    /**
     * The screen shown when the activity starts.
     */
    protected abstract Fragment createFirstScreen();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_process);
        // After a re-creation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            Fragment firstScreen = createFirstScreen();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.idLlFragmentContainer, firstScreen, firstScreen.getClass().getName())
                    .commit();
        }
    }

    /**
     * Finishes the activity after a yes in a confirmation dialog (every caller passes true).
     */
    public void exitConfirmation(boolean confirm) {
        Utils.showDoubleButtonPopupWindowWithClickEvent(this, getString(R.string.exit_process_confirmation), new OnDoubleButtonDialogClickListener() {
            @Override
            public void onOkClick(Dialog dialog) {
                finish();
            }

            @Override
            public void onCancelClick(Dialog dialog) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Back goes to the previous step; on the first screen it asks before leaving.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            exitConfirmation(true);
        }
    }
}
