package com.calralor.fragment.new_process;

import com.calralor.R;

class SStep0CheckDeviceFirmwareVersion$1$1 implements Runnable {
    SStep0CheckDeviceFirmwareVersion$1 parent;
    /**
     * Scrolls down to the bottom of the "Not Found" button
     */
    @Override
    public void run() {
        // getBottom is relative to the button's parent, not to the scrolled content.
        SStep0CheckDeviceFirmwareVersion.access$600(this.parent.fragment).smoothScrollTo(0, this.parent.newUserFragment.findViewById(R.id.idBtnNotFound).getBottom());
    }
}
