package com.ralrolor.mobihelp.activity;

/**
 * Runnable to move the web view. Moves by 1 pixel for every execution.
 * 
 */
class ScrollRunnable implements Runnable {
    final SolutionArticleActivity activity;

    ScrollRunnable(SolutionArticleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Each run moves the view down one pixel, so continuous scrolling needs the runnable
        // posted repeatedly.
        activity.webView.scrollBy(0, 1);
    }

}
