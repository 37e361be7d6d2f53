/*
 * Starts the hardware set-up at the required tools and parts screen, and the shared host handles
 * the later steps and back.
 */
package com.calralor.activities.new_process;

import androidx.fragment.app.Fragment;

import com.calralor.fragment.new_process.HStep1RequiredToolsAndPartsFragment;

/**
 * Guides the hardware installation after the software set-up.
 */
public class HardwareSetUpProcessActivityActivity extends NewProcessHostActivity {

    @Override
    protected Fragment createFirstScreen() {
        return new HStep1RequiredToolsAndPartsFragment();
    }
}
