package com.calralor.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to reorder the rows of a RecyclerView. A touch-down on a row's handle view picks the row
 * up; it is drawn over the list under the finger (the row itself is dimmed), and on release the
 * listener gets its old and new adapter positions.
 */
public class DragSortRecycler extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    public interface OnItemMovedListener {
        void onItemMoved(int from, int to);
    }

    public interface OnDragStateChangedListener {
        void onDragStart();

        void onDragStop();
    }

    private int viewHandleId;
    private OnItemMovedListener moveListener;
    private OnDragStateChangedListener dragStateChangedListener;

    /**
     * Adapter position of the dragged row, -1 when nothing is dragged.
     */
    private int draggedPosition = -1;
    private View draggedView;
    /**
     * How far the finger has moved the row from where it lies.
     */
    private float dragOffsetY;
    private float lastY;
    /**
     * Where the floating copy of the row lies on screen, and its image taken at pick-up.
     */
    private float floatingTop;
    private int draggedLeft;
    private Bitmap draggedImage;

    public void setViewHandleId(int viewHandleId) {
        this.viewHandleId = viewHandleId;
    }

    public void setOnItemMovedListener(OnItemMovedListener moveListener) {
        this.moveListener = moveListener;
    }

    public void setOnDragStateChangedListener(OnDragStateChangedListener dragStateChangedListener) {
        this.dragStateChangedListener = dragStateChangedListener;
    }

    /**
     * Keeps the dragged row under the finger while the list scrolls.
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (draggedPosition != -1) {
                    dragOffsetY += dy;
                }
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return draggedPosition != -1;
        }
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        View handle = row == null ? null : row.findViewById(viewHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        rv.offsetDescendantRectToMyCoords(handle, handleRect);
        if (!handleRect.contains((int) e.getX(), (int) e.getY())) {
            return false;
        }
        draggedPosition = rv.getChildAdapterPosition(row);
        draggedView = row;
        draggedImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(draggedImage));
        draggedLeft = row.getLeft();
        floatingTop = row.getTop();
        draggedView.setAlpha(0.3f);
        dragOffsetY = 0;
        lastY = e.getY();
        if (dragStateChangedListener != null) {
            dragStateChangedListener.onDragStart();
        }
        return true;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragOffsetY += e.getY() - lastY;
                floatingTop += e.getY() - lastY;
                lastY = e.getY();
                // Near the top or bottom edge the list scrolls along.
                int edge = rv.getHeight() / 8;
                if (e.getY() < edge) {
                    rv.scrollBy(0, -edge / 4);
                } else if (e.getY() > rv.getHeight() - edge) {
                    rv.scrollBy(0, edge / 4);
                }
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = draggedPosition;
                int to = e.getActionMasked() == MotionEvent.ACTION_UP ? dropPosition(rv) : from;
                draggedView.setAlpha(1f);
                draggedView = null;
                draggedImage = null;
                draggedPosition = -1;
                rv.invalidate();
                if (dragStateChangedListener != null) {
                    dragStateChangedListener.onDragStop();
                }
                if (from != to && moveListener != null) {
                    moveListener.onItemMoved(from, to);
                }
                break;
        }
    }

    /**
     * The furthest row whose middle the dragged row's middle has passed.
     */
    private int dropPosition(RecyclerView rv) {
        if (draggedImage == null) {
            return draggedPosition;
        }
        float middle = floatingTop + draggedImage.getHeight() / 2f;
        int to = draggedPosition;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            int position = rv.getChildAdapterPosition(child);
            float childMiddle = child.getTop() + child.getHeight() / 2f;
            if (position > to && middle > childMiddle || position != RecyclerView.NO_POSITION && position < to && middle < childMiddle) {
                to = position;
            }
        }
        return to;
    }

    private View draggedViewIn(RecyclerView rv) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(draggedPosition);
        return holder == null ? null : holder.itemView;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (draggedPosition == -1 || draggedImage == null) {
            return;
        }
        c.drawBitmap(draggedImage, draggedLeft, floatingTop, null);
    }
}
