package com.calralor.fragment.new_process;

import android.view.KeyEvent;
import android.view.View;

class SStep0CheckDeviceFirmwareVersion$15 implements View.OnKeyListener {
    SStep0CheckDeviceFirmwareVersion fragment;
    /**
     * Backspace on an empty field moves the focus to the previous edit text
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Backspace in an empty fourth field re-enables and focuses the third field and hides the
        // view from access$1100.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                && SStep0CheckDeviceFirmwareVersion.access$400(fragment).getText().length() == 0) {
            SStep0CheckDeviceFirmwareVersion.access$300(fragment).setEnabled(true);
            SStep0CheckDeviceFirmwareVersion.access$300(fragment).requestFocus();
            SStep0CheckDeviceFirmwareVersion.access$400(fragment).setEnabled(false);
            SStep0CheckDeviceFirmwareVersion.access$1100(fragment).setVisibility(View.GONE);
        }
        // Returning false lets the key event still reach the field.
        return false;
    }
}
