package com.briratec.app.android.behaviors;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.briratec.app.android.R;

/**
 * Swipe to delete for a RecyclerView: rows whose view holder is a {@link SwipeableViewHolder} can
 * be swiped away left or right, with the deleted colour showing behind them, and the listener is
 * told which holder went. Other rows, such as headers, do not move. Nothing is dragged.
 */
public class ItemTouchDeleteHelper extends ItemTouchHelper {

    /**
     * Marks the view holders whose rows may be swiped away.
     */
    public interface SwipeableViewHolder {
    }

    public interface OnDeleteListener {
        /**
         * The swiped row is gone from view; the listener removes its item from the adapter.
         */
        void onDelete(RecyclerView.ViewHolder viewHolder);
    }

    public ItemTouchDeleteHelper(Context context, OnDeleteListener listener) {
        super(new DeleteCallback(context, listener));
    }

    private static class DeleteCallback extends ItemTouchHelper.SimpleCallback {
        private final OnDeleteListener listener;
        private final Paint backgroundPaint = new Paint();

        DeleteCallback(Context context, OnDeleteListener listener) {
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            this.listener = listener;
            backgroundPaint.setColor(ContextCompat.getColor(context, R.color.alarm_deleted));
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (!(viewHolder instanceof SwipeableViewHolder)) {
                return 0;
            }
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            listener.onDelete(viewHolder);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The uncovered strip beside the moving row is filled with the deleted colour.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
                View itemView = viewHolder.itemView;
                if (dX > 0) {
                    c.drawRect(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + dX, itemView.getBottom(), backgroundPaint);
                } else {
                    c.drawRect(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), backgroundPaint);
                }
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
