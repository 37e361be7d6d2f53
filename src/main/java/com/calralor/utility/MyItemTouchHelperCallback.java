/*
 * Enables long-press dragging of RecyclerView rows up and down, with swiping turned off. Each time
 * a dragged row passes another, onMove reports the two adapter positions to the CallbackItemTouch
 * given to the constructor and returns true so the drag continues.
 */
package com.calralor.utility;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class MyItemTouchHelperCallback extends ItemTouchHelper.Callback
{

    CallbackItemTouch callback;

    public MyItemTouchHelperCallback(CallbackItemTouch callbackItemTouch)
    {
        callback = callbackItemTouch;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The flags are built for the drag action state only, so no swipe directions are set.
        return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.DOWN | ItemTouchHelper.UP);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        callback.itemTouchOnMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return false;
    }
}
