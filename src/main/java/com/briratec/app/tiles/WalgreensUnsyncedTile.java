/*
 * Linear layout that WalgreensTile shows for the UNSYNCED category; it is inflated from a layout
 * resource and, after the standard measure pass, resizes weighted children through
 * WalgreensTile.customOnMeasureFix.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.briratec.app.android.R;

public class WalgreensUnsyncedTile extends LinearLayout {


  public WalgreensUnsyncedTile(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Returned unattached, so the caller must add it.
   */
  public static WalgreensUnsyncedTile inflate(Context context, ViewGroup root) {
    return (WalgreensUnsyncedTile) LayoutInflater.from(context).inflate(R.layout
            .balance_rewards_layout,
        root, false);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    WalgreensTile.customOnMeasureFix(this, widthMeasureSpec, heightMeasureSpec);
  }
}
