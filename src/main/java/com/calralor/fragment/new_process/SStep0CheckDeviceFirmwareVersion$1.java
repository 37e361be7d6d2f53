package com.calralor.fragment.new_process;

import android.view.View;

/**
 * When a device id field gets the focus, scrolls the page (after the keyboard has opened) so that
 * the "Not Found" button below the fields stays in view.
 */
class SStep0CheckDeviceFirmwareVersion$1 implements View.OnFocusChangeListener {
    SStep0CheckDeviceFirmwareVersion fragment;
    /**
     * The fragment's root view, which holds the "Not Found" button.
     */
    View newUserFragment;

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            SStep0CheckDeviceFirmwareVersion$1$1 scroll = new SStep0CheckDeviceFirmwareVersion$1$1();
            scroll.parent = this;
            SStep0CheckDeviceFirmwareVersion.access$600(fragment).postDelayed(scroll, 300);
        }
    }
}
