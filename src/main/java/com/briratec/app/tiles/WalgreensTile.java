/*
 * Container tile that swaps between two child layouts according to a sync Category: a points view
 * created once in the constructor, or an unsynced prompt inflated fresh on each switch.
 * changeCategory must run before getBundle or getFragmentType, because both switch on
 * currentCategory. Layout places every child at the top-left padding corner, and the static
 * customOnMeasureFix is shared with both child layout classes to size their weighted children.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.fragments.AppGalleryFragment;
import com.briratec.rest.ActivityData;

public class WalgreensTile extends Tile {
  /**
   * Kept for the tile's whole life, so setPoints can update it even while the unsynced layout is
   * showing.
   */
  private final WalgreensPointsTile pointsTile;
  /**
   * Null until the first changeCategory call.
   */
  private Category currentCategory;

  public WalgreensTile(Context context, AttributeSet attrs) {
    super(context, attrs, Size.ANY);

    // Passing this as root only supplies layout params; the view is attached later by
    // changeCategory.
    pointsTile = WalgreensPointsTile.inflate(context, WalgreensTile.this);
    this.setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_WALGREENS);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {

    // Children are not stacked; each is placed at the same padded corner at its measured size, and
    // after changeCategory there is only one child.
    for (int index = 0; index < getChildCount(); index++) {
      final View child = getChildAt(index);
      child.layout(getPaddingLeft(), getPaddingTop(),
          getPaddingLeft() + getChildAt(index).getMeasuredWidth(),
          getPaddingTop() + getChildAt(index).getMeasuredHeight());
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    measureChildren(widthMeasureSpec, heightMeasureSpec);

    // With an unbounded height the tile takes its first child's height, which needs changeCategory
    // to have added a child.
    if (View.MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
      setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
    }
  }

  public void changeCategory(Category category) {
    // Asking for the current category again does nothing, so repeated calls neither rebuild views
    // nor re-inflate the unsynced layout.
    if (this.currentCategory != null &&
        category.ordinal() == this.currentCategory.ordinal()) {
      return;
    }
    this.currentCategory = category;
    this.removeAllViews();

    switch (category) {
      case SYNCED:
        this.addView(this.pointsTile);
        break;
      case UNSYNCED:
        this.addView(
            WalgreensUnsyncedTile.inflate(getContext(), this));
        break;
    }

    // Needs layout params to exist already, so the tile must have been inflated with params or
    // added to a parent first.
    this.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    this.requestLayout();
  }

  @Override
  public Bundle getBundle() {
      switch (currentCategory) {
          case UNSYNCED:
              return AppGalleryFragment.getBundleForWalgreens(getContext(),
                      ((BriratecMainActivity) getContext()).getCurrentUser());
          default:
              return null;
      }
  }

  public void setPoints(ActivityData activityData) {
    pointsTile.setPoints(activityData);
  }

  @Override
  public BriratecMainActivity.FragmentType getFragmentType() {
    switch (currentCategory) {
      case UNSYNCED:
        return BriratecMainActivity.FragmentType.APP_LINK;
      default:
        return BriratecMainActivity.FragmentType.WALGREENS;
    }
  }

  /**
   * Example: weightSum 4, measured width 400 and child weight 1 give an exact width of 100. The
   * height spec is passed on unchanged, and children with weight 0 keep their first measurement.
   */
  static void customOnMeasureFix(LinearLayout root, int widthMeasureSpec,
                                 int heightMeasureSpec) {
    // Re-measure weighted children to their share of the parent's measured width
    for (int i = 0; i < root.getChildCount(); i++) {
      View child = root.getChildAt(i);
      LinearLayout.LayoutParams layoutParams =
          (LinearLayout.LayoutParams) child.getLayoutParams();
      final float weight = layoutParams.weight;

      if (weight > 0) {
        float totalWeight = root.getWeightSum();
        float totalSize = root.getMeasuredWidth();
        float childSize = weight * totalSize / totalWeight;

        int newSpec = MeasureSpec.makeMeasureSpec((int) childSize,
            MeasureSpec.EXACTLY);
        child.measure(newSpec, heightMeasureSpec);
      }
    }
  }

  public enum Category {
    UNSYNCED, SYNCED
  }
}
