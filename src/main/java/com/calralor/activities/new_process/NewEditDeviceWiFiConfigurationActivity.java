package com.calralor.activities.new_process;

import androidx.fragment.app.Fragment;

import com.calralor.fragment.new_process.SStep3CheckPhoneSettingToConfigureDeviceFragment;

/**
 * Gives a device new Wi-Fi settings, starting at the phone setting checks.
 */
public class NewEditDeviceWiFiConfigurationActivity extends NewProcessHostActivity {

    @Override
    protected Fragment createFirstScreen() {
        return new SStep3CheckPhoneSettingToConfigureDeviceFragment();
    }
}
