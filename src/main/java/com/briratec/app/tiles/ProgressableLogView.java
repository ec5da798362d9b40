/*
 * Fills a tile's dot row, check icon and motivator message from a progress value and a goal count.
 * `update` first binds the views and context to this instance. If the goal is met, it shows the
 * ribbon at once. If the goal is not met, `refreshProgressLogTile` reads today's journal entries
 * on a background `AsyncTask`, and `onPostExecute` chooses between a check mark and the motivator
 * message. The check view's tag, keyed by `R.id.tileCheck`, records which instance last updated
 * that view, so a late result is applied only by its owner. `update` must run before
 * `refreshProgressLogTile`, because the task reads the fields `update` sets.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.features.journal.JournalTable;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.LogEntry;

import java.util.Calendar;

class ProgressableLogView implements Progressable {
    /**
     * These four fields are set in `update` and read afterwards by the background task's callbacks
     * on the main thread.
     */
    private ImageView mCheck;
    private Context mContext;
    private TextView mMotivatorMessage;
    private TileType mTileType;

    ProgressableLogView() {
    }

    @Override
    public void update(Context context,
                       ViewGroup tileContainer,
                       TileType tileType,
                       float progress,
                       float firstStage,
                       float maxProgress) {
        LinearLayout dotAchievementContainer = (LinearLayout) tileContainer.findViewById(R.id.dots_container);
        TextView alternateGoalTextView = (TextView) tileContainer.findViewById(R.id.tileAlternateGoal);
        this.mMotivatorMessage = (TextView) tileContainer.findViewById(R.id.tileMotivatorMessage);
        this.mCheck = (ImageView) tileContainer.findViewById(R.id.tileCheck);
        this.mContext = context;
        this.mTileType = tileType;
        // TileType makes a new instance for every update, so the newest one marks the shared check
        // view as its own; a journal read still pending for an older instance is then dropped.
        this.mCheck.setTag(R.id.tileCheck, this);
        alternateGoalTextView.setVisibility(View.GONE);
        // A goal of zero or less leaves nothing to show, so every view is hidden and no journal
        // read starts.
        if (maxProgress <= 0.0f) {
            dotAchievementContainer.setVisibility(View.INVISIBLE);
            this.mCheck.setVisibility(View.INVISIBLE);
            this.mMotivatorMessage.setVisibility(View.INVISIBLE);
            return;
        }
        dotAchievementContainer.setVisibility(View.VISIBLE);
        // Dot i is filled when progress > i, hollow when only maxProgress > i, and gone beyond the
        // goal; e.g. progress 2 and goal 4 give two filled, two hollow and any further dots gone.
        // Every child is cast to ImageView, so the container must hold only image views.
        for (int index = 0; index < dotAchievementContainer.getChildCount(); index++) {
            View dot = dotAchievementContainer.getChildAt(index);
            dot.setVisibility(View.VISIBLE);
            if (progress > index && maxProgress > index) {
                ((ImageView) dot).setImageResource(R.drawable.radio_button_on);
            } else if (maxProgress > index) {
                ((ImageView) dot).setImageResource(R.drawable.radio_button_off);
            } else {
                dot.setVisibility(View.GONE);
            }
        }
        // Below the goal, the outcome depends on whether anything was logged today, which needs
        // the off-thread journal read.
        if (progress < maxProgress) {
            refreshProgressLogTile();
            return;
        }
        this.mCheck.setImageResource(R.drawable.icon_ribbon);
        this.mCheck.setVisibility(View.VISIBLE);
        this.mMotivatorMessage.setVisibility(View.INVISIBLE);
    }

    private void refreshProgressLogTile() {
        new AsyncTask<Context, Void, LogEntry[]>() {
            @Override
            protected LogEntry[] doInBackground(Context... contexts) {
                Calendar today = Calendar.getInstance();
                today.setTimeInMillis(System.currentTimeMillis());
                // The journal kind comes from the tile type's bundle under "serializable"; if that
                // value isn't a JournalType, the cast throws inside the background task.
                return JournalTable.getInstance((JournalType) ProgressableLogView.this.mTileType.getBundle().getSerializable("serializable")).getEntriesForDay(contexts[0], today);
            }

            @Override
            protected void onPostExecute(LogEntry[] objects) {
                // Another instance has since claimed the check view, so this result would
                // overwrite newer state.
                if (ProgressableLogView.this.mCheck.getTag(R.id.tileCheck) != ProgressableLogView.this) {
                    return;
                }
                // Any entry for today earns the check mark; with none, the motivator message is
                // shown instead.
                if (objects.length > 0) {
                    ProgressableLogView.this.mCheck.setImageResource(R.drawable.icon_check);
                    ProgressableLogView.this.mCheck.setVisibility(View.VISIBLE);
                    ProgressableLogView.this.mMotivatorMessage.setVisibility(View.INVISIBLE);
                    return;
                }
                ProgressableLogView.this.mCheck.setVisibility(View.INVISIBLE);
                ProgressableLogView.this.mMotivatorMessage.setVisibility(View.VISIBLE);
                String motivatorMessage = ProgressableLogView.this.mTileType.getMotivatorMessage(ProgressableLogView.this.mContext);
                // A null message leaves whatever text the view already holds.
                if (motivatorMessage != null) {
                    ProgressableLogView.this.mMotivatorMessage.setText(motivatorMessage);
                }
            }
        }.execute(new Context[]{this.mContext});
    }
}
