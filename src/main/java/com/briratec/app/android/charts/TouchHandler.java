/*
 * Turns raw touch events on a chart into a selected entry and an x position for a popup marker.
 * The chart view passes each MotionEvent and its plot bounds to handleTouchEvent, which maps
 * coordinates to an entry through the supplied EntryIndexInterface. While drawing, the view later
 * asks shouldDraw and getTouchXPos. Default shows the popup when a tap starts and ends on the same
 * entry. Cramped does the same, and a caller can also switch on forceDraw so that a drag keeps
 * moving the marker with the finger.
 */
package com.briratec.app.android.charts;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public interface TouchHandler {
    boolean handleTouchEvent(View view, MotionEvent event, RectF chartBounds);

    boolean shouldDraw();

    float getTouchXPos();

    /**
     * Maps a touch point inside the chart bounds to an entry index; the handlers treat -1 as no
     * selection.
     */
    static interface EntryIndexInterface {
        int getEntryIndex(float motionEventX, float motionEventY, RectF chartBounds);
    }

    static class Cramped implements TouchHandler {

        /**
         * Set by forceDraw() and cleared on UP or CANCEL. While it is true, drags move the marker
         * and shouldDraw returns true.
         */
        private boolean forceDraw;
        private boolean drawPopup;

        private float xTouchPos;

        private int selectedEntryIndex;

        private EntryIndexInterface entryIndexInterface;

        public Cramped(EntryIndexInterface entryIndexInterface) {
            forceDraw = false;
            drawPopup = false;
            // -1 means no position is set.
            xTouchPos = -1;
            selectedEntryIndex = -1;

            this.entryIndexInterface = entryIndexInterface;
        }

        public void forceDraw() {
            forceDraw = true;
        }

        @Override
        public float getTouchXPos() {
            return xTouchPos;
        }

        @Override
        public boolean handleTouchEvent(View view, MotionEvent event, RectF chartBounds) {
            switch (event.getAction()) {
                // A new press hides any open popup and records which entry it started on, so that
                // UP can check it ends on the same entry.
                case MotionEvent.ACTION_DOWN:
                    drawPopup = false;

                    if (chartBounds.contains((int) event.getX(), (int) event.getY())) {
                        selectedEntryIndex = entryIndexInterface
                                .getEntryIndex(event.getX(), event.getY(), chartBounds);
                        xTouchPos = (int) event.getX();
                    } else {
                        selectedEntryIndex = -1;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    forceDraw = false;

                    // Lets the parent intercept touches again.
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    // A tap counts only when UP maps to the same entry as DOWN. Lifting over a
                    // different entry, or after a press outside the bounds, hides the popup and
                    // clears the position.
                    if (selectedEntryIndex != -1 && selectedEntryIndex == entryIndexInterface
                            .getEntryIndex(event.getX(), event.getY(), chartBounds)) {
                        xTouchPos = (int) event.getX();
                        drawPopup = true;
                        view.performClick();
                    } else {
                        drawPopup = false;
                        xTouchPos = -1;
                    }
                    view.invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (forceDraw) {
                        xTouchPos = (int) event.getX();

                        // Clamps the marker to the plot. For example, with bounds left 16 and
                        // right 300, a finger at x 320 gives 300.
                        if (xTouchPos < chartBounds.left) {
                            xTouchPos = chartBounds.left;
                        } else if (xTouchPos > chartBounds.right) {
                            xTouchPos = chartBounds.right;
                        }
                        selectedEntryIndex = entryIndexInterface
                                .getEntryIndex(event.getX(), event.getY(), chartBounds);
                        view.invalidate();
                    }

                    break;
                case MotionEvent.ACTION_CANCEL:
                    forceDraw = false;
                    xTouchPos = -1;
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            // Returns false for every action.
            return false;
        }

        @Override
        public boolean shouldDraw() {
            return (drawPopup ? true : forceDraw);
        }

    }

    /**
     * default implementation
     */
    public static class Default implements TouchHandler {

        private boolean drawPopup;
        private float xTouchPos;
        private int selectedEntryIndex;

        private EntryIndexInterface entryIndexInterface;

        public Default(EntryIndexInterface entryIndexInterface) {
            drawPopup = false;
            xTouchPos = -1;
            selectedEntryIndex = -1;
            this.entryIndexInterface = entryIndexInterface;
        }

        @Override
        public boolean shouldDraw() {
            return drawPopup;
        }

        @Override
        public float getTouchXPos() {
            return xTouchPos;
        }

        @Override
        public boolean handleTouchEvent(View view, MotionEvent event, RectF chartBounds) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Unlike Cramped, a press inside the bounds leaves an existing popup showing
                    // until UP decides.
                    if (chartBounds.contains(event.getX(), event.getY())) {
                        selectedEntryIndex = entryIndexInterface
                                .getEntryIndex(event.getX(), event.getY(), chartBounds);
                    } else {
                        drawPopup = false;
                        selectedEntryIndex = -1;
                    }

                    // Returns true only when the press landed on an entry; every other path
                    // returns false.
                    if (selectedEntryIndex >= 0) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (selectedEntryIndex != -1 && selectedEntryIndex == entryIndexInterface
                            .getEntryIndex(event.getX(), event.getY(), chartBounds)) {
                        // xTouchPos is updated only on a successful tap and is never reset to -1,
                        // so it keeps the last tapped position even after the popup hides.
                        xTouchPos = (int) event.getX();
                        drawPopup = true;
                        view.performClick();
                    } else {
                        drawPopup = false;
                    }
                    view.invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    selectedEntryIndex = -1;
                    drawPopup = false;
                    view.invalidate();
                    break;
            }
            return false;
        }
    }

}
