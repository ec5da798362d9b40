/*
 * Linear layout that WalgreensTile shows for the SYNCED category, displaying the points computed
 * from one ActivityData. It is built from a layout resource, and after the normal measure pass it
 * resizes its weighted children with WalgreensTile.customOnMeasureFix.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.WalgreensUtil;
import com.briratec.rest.ActivityData;

public class WalgreensPointsTile extends LinearLayout {

  public WalgreensPointsTile(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Returned unattached (attachToRoot is false), so the caller adds it; the cast needs this class
   * to be the layout's root element.
   */
  public static WalgreensPointsTile inflate(Context context, ViewGroup root) {
    return (WalgreensPointsTile) LayoutInflater.from(context).inflate(R.layout
        .balance_rewards_layout_linked, root, false);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    WalgreensTile.customOnMeasureFix(this, widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * The view is looked up on every call, so the layout must contain points_earned_today.
   */
  public void setPoints(ActivityData activityData) {
    TextView pointsEarnedToday = (TextView) findViewById(R.id.points_earned_today);
    pointsEarnedToday.setText(String.valueOf(WalgreensUtil.getPointsForActivity(activityData)));

  }
}
