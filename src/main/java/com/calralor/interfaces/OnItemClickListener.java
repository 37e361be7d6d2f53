/*
 * Item click callback receiving the clicked View, a long value and the position.
 */
package com.calralor.interfaces;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, long l, int pos);
}
