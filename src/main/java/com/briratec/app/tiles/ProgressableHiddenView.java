/*
 * Progressable that draws nothing: update hides both progress views of the tile and ignores the
 * tile type and all progress values.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;

class ProgressableHiddenView implements Progressable {

    @Override
    public void update(Context context,
                       ViewGroup tileView,
                       TileType tileType,
                       float progress,
                       float progressSecondary,
                       float progressGoal) {
        // Hide progress views for this tile
        View activityProgress = tileView.findViewById(R.id.tileActivityProgress);
        View secondaryProgress = tileView.findViewById(R.id.tileSecondaryProgress);
        // GONE, unlike INVISIBLE, also frees the views' layout space. Both views must exist in the
        // tile's layout.
        activityProgress.setVisibility(View.GONE);
        secondaryProgress.setVisibility(View.GONE);
    }
}
