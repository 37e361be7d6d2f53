package com.calralor.activities.new_process;

import androidx.fragment.app.Fragment;

import com.calralor.fragment.new_process.SensorONOFFFragment;

/**
 * Asks for a sensor power cycle before its update; the screen reads the caller's "UUID" extra.
 */
public class NewSensorSettingUpdateActivity extends NewProcessHostActivity {

    @Override
    protected Fragment createFirstScreen() {
        return new SensorONOFFFragment();
    }
}
