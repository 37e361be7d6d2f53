package com.calralor.activities.new_process;

import androidx.fragment.app.Fragment;

import com.calralor.fragment.new_process.LandingScreenFragment;

/**
 * The launcher: sign-in, invitation and sign-up with the first device, starting at the landing
 * screen.
 */
public class NewRegistrationProcessActivityActivity extends NewProcessHostActivity {

    @Override
    protected Fragment createFirstScreen() {
        return new LandingScreenFragment();
    }
}
