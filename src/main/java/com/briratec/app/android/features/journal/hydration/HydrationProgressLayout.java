/*
 * Compound widget that inflates hydration_progress_layout into itself under the journaling theme.
 * It shows one hydration amount three ways: a row of cups, a progress bar, and total and goal
 * text. Every constructor runs init, after which setProgress refreshes all three from the same
 * numbers.
 */
package com.briratec.app.android.features.journal.hydration;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.rest.User;

public class HydrationProgressLayout extends RelativeLayout {

    private HydrationProgressView hydrationProgressView;
    private ProgressBar progressBar;
    private TextView totalView;
    private TextView goalView;

    public HydrationProgressLayout(Context context) {
        super(context);
        init(context);
    }

    public HydrationProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HydrationProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Wrapping the context in AppTheme_Journaling and cloning the inflater makes the inflated
        // children resolve attributes from that theme rather than the host's.
        ContextThemeWrapper typedContext = new ContextThemeWrapper(context, R.style.AppTheme_Journaling);
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(typedContext);
        // With this as root, inflate attaches the children here and returns this, so the lookups
        // below search this view's own tree.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.hydration_progress_layout, this);
        hydrationProgressView = (HydrationProgressView) layout.findViewById(R.id.hydration_progress_view);
        progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
        totalView = (TextView) layout.findViewById(R.id.total);
        goalView = (TextView) layout.findViewById(R.id.goal);
    }

    public void setProgress(User.Units units, double progress, double goal) {
        hydrationProgressView.setProgress(progress, goal);
        // The bar works in whole units: goal and progress are truncated to int, and progress is
        // clamped to goal. For example, progress 70.4 with goal 64.7 gives max 64 and progress 64,
        // while the total text below still shows the unclamped 70.4.
        progressBar.setMax((int)goal);
        progressBar.setProgress((int)Math.min(progress, goal));
        totalView.setText(getContext().getString(R.string.total_volume, NumberFormatterUtil.getVolumeJournalString(getContext(), units, progress)));
        goalView.setText(getContext().getString(R.string.goal_volume, NumberFormatterUtil.getVolumeJournalString(getContext(), units, goal)));
    }

}
