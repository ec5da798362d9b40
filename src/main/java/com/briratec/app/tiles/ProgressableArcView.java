/*
 * Draws tile progress as DecoView arcs. update clears both arc views, then draws a background arc
 * and any progress on the primary view. The secondary view is shown only once progress reaches the
 * goal. Every call rebuilds all series from scratch, so nothing carries over between calls.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.hookedonplay.decoviewlib.DecoView;
import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.briratec.app.android.R;
import com.briratec.app.constants.AndroidConstants;

/**
 * A progressable tile view which uses the DecoView library.
 */
class ProgressableArcView implements Progressable {

    /**
     * Passed to configureAngles as the arc's total angle and its rotation.
     */
    private static final int TOTAL_ANGLE = 250;
    private static final int ROTATE_ANGLE = 0;

    private void configureActivityProgress(DecoView decoView, TileType tileType,
                                           float progress, float goal) {

        final Context context = decoView.getContext();
        final Resources res = decoView.getResources();

        // A goal of 0 or less becomes 1, so the arc range is never empty. For example, goal 0
        // gives the range 0..1.
        float progressGoal = (goal > 0) ? goal : 1;

        // Background arc
        SeriesItem backgroundArcItem;
        backgroundArcItem = new SeriesItem.Builder(ContextCompat.getColor(context, R.color.tile_arc_background))
                .setRange(0, progressGoal, progressGoal)
                .setLineWidth(res.getDimension(R.dimen.tile_arc_line_width))
                .build();
        decoView.addSeries(backgroundArcItem);
        // Applied after the first series is added.
        decoView.configureAngles(TOTAL_ANGLE, ROTATE_ANGLE);

        // Activity progress arc
        if (progress > 0) {
            SeriesItem item1 = new SeriesItem.Builder(ContextCompat.getColor(context, tileType.getHalfCircleColor()))
                    .setRange(0, progressGoal, Math.min(progressGoal, progress))
                    .setLineWidth(res.getDimension(R.dimen.tile_arc_line_width))
                    .setShowPointWhenEmpty(true)
                    .build();
            decoView.addSeries(item1);
        }
    }

    private void configureSecondaryProgress(DecoView decoView, TileType tileType,
                                            float progress, float goal) {

        // Together these two tests hold only for a goal above EPSILON.
        if ((0 - goal) < AndroidConstants.EPSILON &&
                Math.abs(0 - goal) > AndroidConstants.EPSILON) {

            final Context context = decoView.getContext();
            final Resources res = decoView.getResources();
            // Callers pass a goal no smaller than progress, so the min is the progress itself.
            // Progress 12000 with secondary 15000 fills 12000 of 15000.
            SeriesItem item1 = new SeriesItem.Builder(ContextCompat.getColor(context, tileType.getExceededGoalColor()))
                    .setRange(0, goal, Math.min(goal, progress))
                    .setLineWidth(res.getDimension(R.dimen.tile_arc_line_width))
                    .setShowPointWhenEmpty(true)
                    .build();
            decoView.configureAngles(TOTAL_ANGLE, ROTATE_ANGLE);
            decoView.addSeries(item1);
        }
    }

    @Override
    public void update(Context context,
                       ViewGroup tileView,
                       TileType tileType,
                       float progress,
                       float progressSecondary,
                       float progressGoal) {

        DecoView activityProgressView = (DecoView) tileView.findViewById(R.id.tileActivityProgress);
        DecoView secondaryProgressView = (DecoView) tileView.findViewById(R.id.tileSecondaryProgress);

        // Restart decoViews (this removes any previous series)
        activityProgressView.deleteAll();
        secondaryProgressView.deleteAll();

        // Configure activity progress
        activityProgressView.setVisibility(View.VISIBLE);

        // Configure secondary progress
        if (progress >= progressGoal) {
            secondaryProgressView.setVisibility(View.VISIBLE);
            // A secondary value of -1 leaves the secondary view visible but empty.
            if (progressSecondary != -1) {
                configureSecondaryProgress(secondaryProgressView,
                        tileType, progress, Math.max(progressSecondary, progress));
            }
        } else {
            secondaryProgressView.setVisibility(View.GONE);
        }

        // Configure and render changes
        configureActivityProgress(activityProgressView, tileType, progress, progressGoal);
    }

}
