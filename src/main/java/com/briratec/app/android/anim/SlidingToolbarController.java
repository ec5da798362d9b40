package com.briratec.app.android.anim;

import android.view.View;
import android.view.ViewParent;

/**
 * Slides a bar in and out from behind an anchor view: close() moves the bar up until its bottom
 * meets the anchor's bottom, so it is tucked behind the anchor, and open() moves it back to its
 * place. The anchor is looked up by id from the bar's parents.
 */
public class SlidingToolbarController {

    private final View view;
    private final int anchorId;
    private final int openDuration;
    private final int closeDuration;
    /**
     * When set, a closed bar is also GONE, so the views below move up into its space; otherwise
     * it keeps its space and is only tucked away.
     */
    private final boolean hideWhenClosed;
    private boolean closed;

    public SlidingToolbarController(View view, int anchorId, int openDuration, int closeDuration, boolean hideWhenClosed) {
        this.view = view;
        this.anchorId = anchorId;
        this.openDuration = openDuration;
        this.closeDuration = closeDuration;
        this.hideWhenClosed = hideWhenClosed;
    }

    public void close() {
        closed = true;
        view.animate().cancel();
        view.animate()
            .translationY(getTuckDistance())
            .setDuration(closeDuration)
            .withEndAction(() -> {
                if (closed && hideWhenClosed) {
                    view.setVisibility(View.GONE);
                }
            })
            .start();
    }

    public void open() {
        closed = false;
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.animate()
            .translationY(0)
            .setDuration(openDuration)
            .start();
    }

    private View findAnchor() {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View anchor = ((View) parent).findViewById(anchorId);
            if (anchor != null) {
                return anchor;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * The (negative) translation that lines the bar's bottom up with the anchor's bottom. Without
     * an anchor the bar moves up by its own height.
     */
    private float getTuckDistance() {
        View anchor = findAnchor();
        if (anchor == null) {
            return -view.getHeight();
        }
        int[] viewLocation = new int[2];
        int[] anchorLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        anchor.getLocationInWindow(anchorLocation);
        float viewBottom = viewLocation[1] - view.getTranslationY() + view.getHeight();
        float anchorBottom = anchorLocation[1] + anchor.getHeight();
        return Math.min(0, anchorBottom - viewBottom);
    }
}
