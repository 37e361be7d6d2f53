package com.calralor.fragment.new_process;

import android.view.KeyEvent;
import android.view.View;

class SStep0CheckDeviceFirmwareVersion$17 implements View.OnKeyListener {
    SStep0CheckDeviceFirmwareVersion fragment;
    /**
     * Backspace on an empty field moves the focus to the previous edit text
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Backspace in an empty fifth field re-enables and focuses the fourth field and hides the
        // view from access$1200.
        if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                && SStep0CheckDeviceFirmwareVersion.access$500(fragment).getText().length() == 0) {
            SStep0CheckDeviceFirmwareVersion.access$400(fragment).setEnabled(true);
            SStep0CheckDeviceFirmwareVersion.access$400(fragment).requestFocus();
            SStep0CheckDeviceFirmwareVersion.access$500(fragment).setEnabled(false);
            SStep0CheckDeviceFirmwareVersion.access$1200(fragment).setVisibility(View.GONE);
        }
        // Returning false lets the key event still reach the field.
        return false;
    }
}
