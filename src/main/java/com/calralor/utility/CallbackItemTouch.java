/*
 * Declares one callback that receives an item's old and new positions.
 */
package com.calralor.utility;

public interface CallbackItemTouch {

    void itemTouchOnMove(int oldPosition, int newPosition);
}
