/*
 * Click callback carrying a position, an int mode, a boolean state and the View.
 */
package com.calralor.interfaces;

import android.view.View;

public interface OnDoorClickListener {
    void onClick(int pos, int mode, boolean state, View view);
}
