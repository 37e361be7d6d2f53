/*
 * Click callback passing a position, a boolean flag and the clicked View.
 */
package com.calralor.interfaces;

import android.view.View;

public interface OnClickListener {
    void onClick(int pos, boolean b, View view);
}
