package com.calralor.activities.new_process;

import androidx.fragment.app.Fragment;

import com.calralor.fragment.new_process.SStep11LearnDeviceLocationFragment;

/**
 * Learns or takes a device's address; the address step returns RESULT_OK with home_address,
 * home_lati and home_longi to the caller.
 */
public class NewDeviceAddressConfigurationActivity extends NewProcessHostActivity {

    @Override
    protected Fragment createFirstScreen() {
        return new SStep11LearnDeviceLocationFragment();
    }
}
