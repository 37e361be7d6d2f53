/*
 * Handles a two-button dialog: OK dismisses the dialog only if it exists and is still showing,
 * while cancel does nothing.
 */
package com.calralor.activities

import android.app.Dialog

import com.calralor.interfaces.OnDoubleButtonDialogClickListener

class DoorSettingReloadDialogListener : OnDoubleButtonDialogClickListener {
    override fun onOkClick(dialog: Dialog?) {
        if (dialog!=null && dialog.isShowing){
            dialog.dismiss()
        }
    }

    override fun onCancelClick(dialog: Dialog) {
    }
}
