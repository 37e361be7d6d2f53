package com.calralor.activities.new_process;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.calralor.activities.UserSpecificFuctionsActivity;
import com.calralor.fragment.new_process.LandingScreenFragment;
import com.calralor.utility.Utils;

/**
 * The launcher: sign-in, invitation and sign-up with the first device, starting at the landing
 * screen.
 */
public class NewRegistrationProcessActivityActivity extends NewProcessHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored user with a refresh token is still signed in: go on to the hub.
        if (Utils.getLoginUser() != null && Utils.getRefreshToken(this) != null) {
            startActivity(new Intent(this, UserSpecificFuctionsActivity.class));
            finish();
        }
    }

    @Override
    protected Fragment createFirstScreen() {
        return new LandingScreenFragment();
    }
}
