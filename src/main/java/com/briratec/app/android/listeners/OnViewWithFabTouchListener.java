/*
 * Shows or hides a floating action button as the finger drags vertically over a view, comparing
 * each move with the previous touch y. It returns false, so it never consumes the event.
 */
package com.briratec.app.android.listeners;

import android.annotation.SuppressLint;
import android.support.design.widget.FloatingActionButton;
import android.view.MotionEvent;
import android.view.View;

public class OnViewWithFabTouchListener implements View.OnTouchListener {

  private static final float THRESHOLD = 5.0f;

  private FloatingActionButton fab;

  private float pressY;

  public OnViewWithFabTouchListener(FloatingActionButton fab) {
    this.fab = fab;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN:
        pressY = motionEvent.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        // A finger moving down more than 5 pixels shows the button, and moving up hides it.
        float dy = motionEvent.getY() - pressY;
        if (dy > THRESHOLD) {
          fab.show();
        } else if (dy < -THRESHOLD) {
          fab.hide();
        }
        // Resetting pressY makes each move compare only with the last event; control then falls
        // into the cases below, which only break.
        pressY = motionEvent.getY();
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        break;
    }
    return false;
  }
}
