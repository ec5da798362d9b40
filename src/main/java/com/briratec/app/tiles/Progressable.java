/*
 * Contract for drawing a tile's progress from its type, current, secondary and goal values into
 * the progress views inside the tile's view group.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A progressable tile has a progress view.
 */
public interface Progressable {
    public void update(Context context,
                       ViewGroup tileView,
                       TileType tileType,
                       float progress,
                       float progressSecondary,
                       float progressGoal);
}
