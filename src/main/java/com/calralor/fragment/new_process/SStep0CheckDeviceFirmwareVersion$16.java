package com.calralor.fragment.new_process;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.calralor.utility.Utils;

/**
 * Fourth link in the chain: two valid characters lock this field and move focus to the field from
 * access$500.
 */
class SStep0CheckDeviceFirmwareVersion$16 implements TextWatcher {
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
        fragment.matcher = fragment.pattern.matcher(SStep0CheckDeviceFirmwareVersion.access$400(fragment).getText().toString());
        if (!fragment.matcher.matches()) {
            SStep0CheckDeviceFirmwareVersion.access$400(fragment).requestFocus();
            Utils.showSingleButtonPopupWindow(fragment.getActivity(), "Valid only A-F and 0-9");
            // setText runs this watcher again, so the pattern must accept an empty string or the
            // popup repeats.
            SStep0CheckDeviceFirmwareVersion.access$400(fragment).setText("");
            return;
        }
        // On exactly two characters, e.g. "9" then "9E", this field is locked and the view from
        // access$1200 is shown.
        if (SStep0CheckDeviceFirmwareVersion.access$400(fragment).getText().length() == 2) {
            SStep0CheckDeviceFirmwareVersion.access$500(fragment).setEnabled(true);
            SStep0CheckDeviceFirmwareVersion.access$500(fragment).requestFocus();
            SStep0CheckDeviceFirmwareVersion.access$400(fragment).setEnabled(false);
            SStep0CheckDeviceFirmwareVersion.access$1200(fragment).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
