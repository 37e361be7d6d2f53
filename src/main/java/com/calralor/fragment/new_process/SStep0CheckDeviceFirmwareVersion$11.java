package com.calralor.fragment.new_process;

import android.view.KeyEvent;
import android.view.View;

class SStep0CheckDeviceFirmwareVersion$11 implements View.OnKeyListener {
    SStep0CheckDeviceFirmwareVersion fragment;
    /**
     * Backspace on an empty field moves the focus to the previous edit text
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Backspace in an empty second field reverses that step: the first field is re-enabled and
        // focused, and access$900's view is hidden.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                && SStep0CheckDeviceFirmwareVersion.access$200(fragment).getText().length() == 0) {
            SStep0CheckDeviceFirmwareVersion.access$100(fragment).setEnabled(true);
            SStep0CheckDeviceFirmwareVersion.access$100(fragment).requestFocus();
            SStep0CheckDeviceFirmwareVersion.access$200(fragment).setEnabled(false);
            SStep0CheckDeviceFirmwareVersion.access$900(fragment).setVisibility(View.GONE);
        }
        // Returning false lets the key event still reach the field.
        return false;
    }
}
