package com.calralor.fragment.new_process;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.calralor.utility.Utils;

/**
 * The first field in a chain; two valid characters lock it and move focus to the field from
 * access$200.
 */
class SStep0CheckDeviceFirmwareVersion$10 implements TextWatcher {
    SStep0CheckDeviceFirmwareVersion fragment;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Characters allowed  A-F and 0-9
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The whole field is rematched, so one bad character clears everything typed in it.
        fragment.matcher = fragment.pattern.matcher(SStep0CheckDeviceFirmwareVersion.access$100(fragment).getText().toString());
        if (!fragment.matcher.matches()) {
            SStep0CheckDeviceFirmwareVersion.access$100(fragment).requestFocus();
            Utils.showSingleButtonPopupWindow(fragment.getActivity(), "Valid only A-F and 0-9");
            // setText runs this watcher again, so the pattern must accept an empty string or the
            // popup repeats.
            SStep0CheckDeviceFirmwareVersion.access$100(fragment).setText("");
            return;
        }
        // On exactly two characters, e.g. "A" then "AB", this field is locked and the view from
        // access$900 is shown.
        if (SStep0CheckDeviceFirmwareVersion.access$100(fragment).getText().length() == 2) {
            SStep0CheckDeviceFirmwareVersion.access$200(fragment).setEnabled(true);
            SStep0CheckDeviceFirmwareVersion.access$200(fragment).requestFocus();
            SStep0CheckDeviceFirmwareVersion.access$100(fragment).setEnabled(false);
            SStep0CheckDeviceFirmwareVersion.access$900(fragment).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
