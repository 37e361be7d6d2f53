package com.calralor.activities.new_process;

import androidx.fragment.app.Fragment;

import com.calralor.fragment.new_process.SStep2LetGetStartedSoftwareSetUpFragment;

/**
 * Links one more device to the signed-in account.
 */
public class NewLinkDeviceRegistrationProcessActivity extends NewProcessHostActivity {

    /**
     * The device id as typed or scanned in step 0, and the same id in the form used in the
     * device's MQTT topics (set in step 16_2).
     */
    public static String MAC_ID = "";
    public static String REFROMAT_MAC_ID = "";

    @Override
    protected Fragment createFirstScreen() {
        return new SStep2LetGetStartedSoftwareSetUpFragment();
    }
}
