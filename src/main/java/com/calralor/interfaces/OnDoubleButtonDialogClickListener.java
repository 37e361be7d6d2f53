/*
 * Two-button dialog callback; each handler receives the Dialog the click came from.
 */
package com.calralor.interfaces;

import android.app.Dialog;

public interface OnDoubleButtonDialogClickListener {
    void onOkClick(Dialog dialog);
    void onCancelClick(Dialog dialog);
}
