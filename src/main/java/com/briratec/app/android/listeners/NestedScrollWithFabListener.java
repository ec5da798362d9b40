/*
 * Hides the floating action button when the scroll view moves down by more than SCROLL_TOLERANCE
 * pixels in one callback and shows it when it moves up by more. Smaller moves leave it as it is.
 */
package com.briratec.app.android.listeners;

import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;

public class NestedScrollWithFabListener implements NestedScrollView.OnScrollChangeListener {

  private static final int SCROLL_TOLERANCE = 5;

  private FloatingActionButton fab;

  public NestedScrollWithFabListener(FloatingActionButton fab) {
    this.fab = fab;
  }

  @Override
  public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
      // For example, old 100 and new 103 give 3, which is within the tolerance, so the button is
      // left unchanged.
      int scrollDiff = scrollY - oldScrollY;

      if (scrollDiff > SCROLL_TOLERANCE) {
          fab.hide();
      } else if (scrollDiff < -1 * SCROLL_TOLERANCE) {
          fab.show();
      }
  }
}
