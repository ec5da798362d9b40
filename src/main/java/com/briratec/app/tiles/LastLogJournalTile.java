/*
 * Shows the most recent log entry of one journal type in a tile that can be expanded and collapsed
 * and that otherwise opens the journal history. A caller must create it through inflate, which
 * runs init. init picks one of two display strategies, restores the expanded state, builds the
 * animation and slide controller, registers the tile as a journal listener and starts loading the
 * last entry off the main thread. The strategy renders the loaded entry, or null, once the load
 * finishes. A date-range update reloads the entry, and detaching from the window unregisters the
 * listener and drops the animation.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.anim.SlidingToolbarController;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.android.features.journal.JournalTable;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.JournalUpdatedListener;
import com.briratec.app.android.features.journal.LogEntry;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * A tile representation of a Journal Entry. Displays
 * the time of the day and date of entry as well as the
 * value of the last entry.
 */
public class LastLogJournalTile extends Tile implements JournalUpdatedListener, Expandable {

    /**
     * Journals whose maximum value is above this threshold show the value on its own; those at or
     * below it use TILE_LAST_LOG_VALUE with lower text. For example, a maximum of 10 gets the
     * lower text, while 100 does not.
     */
    private static final int MAXIMUM_JOURNAL_MAX_VALUE = 10;
    private final int collapsedHeight;
    private final int expandedHeight;
    /**
     * The time is shown as hour:minute with an AM/PM marker, and the date in the medium style,
     * both in the default locale.
     */
    private final SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("h:mm aa", Locale.getDefault());
    private final DateFormat simpleDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    /**
     * Strategy for journals with a goal. With an entry, it fills the secondary view with the
     * entry's date and time, each wrapped in a fixed font colour. With no entry, it hides that
     * view. In both cases the lower text is the journal's maximum value truncated to an int.
     */
    private final DisplayController goalDisplay = logEntry -> {
        if(logEntry != null) {
            String dateTimeFormat = this.context.getString(R.string.TILE_LAST_LOG_TIME);
            Calendar calendar = Calendar.getInstance();
            // Entries store epoch seconds, so they are converted to milliseconds for Calendar.
            calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(logEntry.getEpochSeconds()));
            // the date and time are colored before being inserted into TILE_LAST_LOG_TIME
            String formattedDate = "<font color ='#506B83'>" + simpleDateFormat.format(calendar.getTime()) + "</font>";
            String formattedTime = "<font color ='#506B83'>" + simpleTimeFormat.format(calendar.getTime()) + "</font>";
            // Html.fromHtml turns the font tags into styled text; TILE_LAST_LOG_TIME takes the
            // date first and the time second.
            this.secondaryDataView.setText(Html.fromHtml(String.format(dateTimeFormat, formattedDate, formattedTime)));
            this.secondaryDataView.setVisibility(VISIBLE);
        } else {
            this.secondaryDataView.setVisibility(GONE);
        }

        setLastLogValueView(getLogValueText(logEntry), Integer.toString((int) this.journalType.getMaxValue()));

    };
    /**
     * Strategy for journals without a goal. It always hides the "last log" label and uses the time
     * elapsed from the entry up to now as the lower text. With no entry it shows no_logs_ever, not
     * the minimum value.
     */
    private final DisplayController noGoalDisplay = logEntry -> {
        this.lastLogLabel.setVisibility(GONE);

        if (logEntry != null) {
            String logValueText = getLogValueText(logEntry);
            long millis = TimeUnit.SECONDS.toMillis(logEntry.getEpochSeconds());
            String relativeTimeSpan = DateUtil.timeSinceFromMillis(this.context, millis, System.currentTimeMillis());

            setLastLogValueView(logValueText, relativeTimeSpan);
        } else {
            this.lastLogValueView.setText(R.string.no_logs_ever);
            this.secondaryDataView.setVisibility(GONE);
        }
    };
    private final SharedPreferences userPrefs;
    private TextView secondaryDataView;
    private TypefaceTextView lastLogValueView;
    private User user;
    private TileType tileType;
    private JournalType journalType;
    private Context context;
    private TileAnimation tileAnimation;
    private DisplayController displayController;
    private boolean isExpanded;
    private View lastLogLabel;
    private SlidingToolbarController secondaryDataViewTuckController;

    public LastLogJournalTile(Context context, AttributeSet attrs) {
        // Tile size and heights are read the same way as in the other tiles; the heights fall back
        // to the dimension resources scaled by density.
        super(
                context,
                attrs,
                readSizeAttribute(context, attrs)
        );
       userPrefs = SharedPreferencesUtil.getUserPrefs(context);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
        float collapsedSize = context.getResources().getDimension(R.dimen.tile_collapsed_size);
        float expandedSize = context.getResources().getDimension(R.dimen.tile_expanded_size);
        collapsedHeight = ta.getDimensionPixelSize(3, (int) ((collapsedSize
                * context.getResources().getDisplayMetrics().density)));
        expandedHeight = ta.getDimensionPixelSize(2, (int) ((expandedSize
                * context.getResources().getDisplayMetrics().density)));
        ta.recycle();

    }

    private static int readSizeAttribute(Context context, AttributeSet attrs) {
        TypedArray sizeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
        // The size defaults to the ordinal of Size.ANY when the attribute is absent.
        int size = sizeArray.getInteger(0, Size.ANY.ordinal());
        sizeArray.recycle();
        return size;
    }

    /**
     * context is set in init, so this must not run before init. Adding requires a
     * DependencyInjector and removing requires a BriratecMainActivity. Both key on the JournalType
     * stored under "serializable" in the tile type's bundle.
     */
    private void addOrRemoveJournalListener(boolean add) {
        // This cast runs on both paths, so the context must implement DependencyInjector even when
        // removing. Removing also casts it to BriratecMainActivity, and a context set in init is
        // needed either way.
        JournalManager journalManager = ((DependencyInjector) context).getJournalManager();
        if (add) {
            journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
        } else {
            ((BriratecMainActivity) context).getJournalManager().removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
        }
    }

    /**
     * A present entry goes through the journal's formatter with the user's display units, or,
     * without a formatter, is truncated to an int, so 7.8 gives "7". A null entry yields the
     * journal's minimum value.
     */
    private String getLogValueText(LogEntry logEntry) {
        String logValueText;
        if(logEntry != null) {
            if (journalType.getLogFormatter() != null) {
                logValueText = journalType.getLogFormatter().format(logEntry.getValue(), context, user.getProfile().getDisplayUnits());
            } else {
                logValueText = Integer.toString((int) logEntry.getValue());
            }
        } else {
            logValueText = Integer.toString((int) journalType.getMinValue());
        }
        return logValueText;
    }

    /**
     * Tile creation must go through this method, because init sets context, journalType and
     * displayController, which later calls depend on.
     */
    public static LastLogJournalTile inflate(Context context, ViewGroup rootView, TileType tileType, User user, DisplayType displayType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        LastLogJournalTile lastLogTile = (LastLogJournalTile) layoutInflater.inflate(
                R.layout.last_log_journal_tile,
                rootView,
                false);

        return lastLogTile.init(context, tileType, user, displayType);
    }

    /**
     * Order matters here: context must be set before addOrRemoveJournalListener, and journalType
     * and displayController before updateValue, whose result uses both.
     */
    private LastLogJournalTile init(Context context, TileType tileType, User user, DisplayType displayType) {
        this.tileType = tileType;
        setTileSaveType(this.tileType.getTileSaveType());
        this.user = user;
        this.context = context;

        // Any display type other than GOAL or NO_GOAL throws.
        switch (displayType) {
            case GOAL:
                displayController = goalDisplay;
                break;
            case NO_GOAL:
                displayController = noGoalDisplay;
                break;
            default:
                throw new IllegalArgumentException("Unknown display type: " + displayType + ".");

        }

        // Expanded state and the tracked flag are keyed on the tile type's name, so each journal
        // tile type keeps its own state.
        isExpanded = SharedPreferencesUtil.isTileExpanded(userPrefs, tileType.name());

        boolean isStateTracked =SharedPreferencesUtil.getTileStateTracked(
                getContext(), tileType.name() + "TileStateTracked");
        if(!isStateTracked) {
            SharedPreferencesUtil.setTileStateTracked(
                    getContext(), tileType.name() + "TileStateTracked");
        }

        tileType.configure(LastLogJournalTile.this);

        View extendArea = findViewById(R.id.tileToggleBtn);
        TextView typeView = (TextView) findViewById(R.id.tileTitle);
        secondaryDataView = (TextView) findViewById(R.id.tileReportedOn);
        lastLogLabel = findViewById(R.id.tileLastLog);
        lastLogValueView = (TypefaceTextView) findViewById(R.id.tileLastLogValue);

        // The journal type is derived from the tile type and drives value formatting, the min/max
        // values and which table is read.
        journalType = JournalType.fromTileType(tileType);

        // The animation and slide controller exist only when the layout has the toggle button;
        // without it, tileAnimation stays null.
        if (extendArea != null) {

            secondaryDataViewTuckController = new SlidingToolbarController(secondaryDataView,
                    R.id.lastLogContainer, 400, 400, false);

            tileAnimation = new TileAnimation
                    .Builder(collapsedHeight, expandedHeight, getRootView(), extendArea)
                    .setSecondaryProgressView(secondaryDataView)
                    .setTypeView(typeView)
                    .build(isExpanded);

            // Deferred with post until the current work on the UI thread is done, so that a
            // collapsed tile starts with the secondary view tucked away.
            post(() -> {
                if (!isExpanded) {
                    secondaryDataViewTuckController.close();
                }
            });
        }

        // Registers for journal updates before the first load so the tile reacts to later changes.
        addOrRemoveJournalListener(true);
        updateValue();
        return this;
    }

    private void setLastLogValueView(String formattedValue, String lowerTextView) {
        if (journalType.getMaxValue() > MAXIMUM_JOURNAL_MAX_VALUE) {
            lastLogValueView.setText(formattedValue);
        } else {
            lastLogValueView.setText(context.getString(R.string.TILE_LAST_LOG_VALUE, formattedValue, lowerTextView));
        }
    }

    private void updateValue() {
        // the last entry is read from the JournalTable off the main thread
        AsyncTask<Context, Void, LogEntry> asyncTask = new AsyncTask<Context, Void, LogEntry>() {
            @Override
            protected LogEntry doInBackground(Context... contexts) {
                // getLastEntry may return null when there is no entry; both display strategies
                // handle null.
                return JournalTable.getInstance(journalType).getLastEntry(contexts[0]);
            }

            @Override
            protected void onPostExecute(LogEntry logEntry) {
                displayController.update(logEntry);
                // The value view is made visible once the first load finishes, after the strategy
                // has set its text.
                lastLogValueView.setVisibility(VISIBLE);
            }
        };
        asyncTask.execute(getContext());
    }

    @Override
    public Bundle getBundle() {
        return tileType.getBundle();
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.JOURNAL_HISTORY;
    }

    @Override
    public void onAnimationEnd(boolean isExpanding) {
        // no-op
    }

    @Override
    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
        // Stored under the same key that init reads, so the state survives the next inflation.
        SharedPreferencesUtil.setIsTileExpanded(userPrefs, tileType.name(),isExpanded);
    }

    @Override
    public void onClick(final TilesFragment.FragmentLauncher fragmentLauncher, int x, int y) {
        View expandArea = findViewById(R.id.tileToggleBtn);
        // Only taps in the right third toggle the tile; at a width of 600, x must be greater than
        // 400. Both branches log an analytics click event named after the tile type.
        if (expandArea != null && x > (getMeasuredWidth() * 2) / 3) {
            GoogleAnalyticsUtil.createGaLog(context.getString(R.string.ga_category_button),
                    context.getString(R.string.ga_action_click),
                    context.getString(tileType.getName()) + " Tile - expand/collapse");
            if (secondaryDataViewTuckController != null) {
                // The secondary view slides the opposite way to the current state before the
                // animation fires, closing when expanded and opening when collapsed.
                if (tileAnimation.isExpanded()) {
                    secondaryDataViewTuckController.close();
                } else {
                    secondaryDataViewTuckController.open();
                }
            }
            tileAnimation.fire(this);
        } else {
            GoogleAnalyticsUtil.createGaLog(context.getString(R.string.ga_category_button),
                    context.getString(R.string.ga_action_click),
                    context.getString(tileType.getName()) + " Tile - launch fragment");
            // Falls through to Tile's handler, which receives this tile's JOURNAL_HISTORY fragment
            // type and the tile type's bundle.
            super.onClick(fragmentLauncher);
        }
    }

    @Override
    public void onDateRangeUpdate(int range, int duration) {
        // range and duration are ignored; any date-range change just reloads the last entry.
        updateValue();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters using the same JournalType key as registration, which requires the context
        // to be a BriratecMainActivity.
        addOrRemoveJournalListener(false);
        tileAnimation = null;
        if (secondaryDataViewTuckController != null) {
            secondaryDataViewTuckController = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // two steps in onMeasure, measure the container (which will return default dimension)
        // and then measure the children inside of the container.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.measureChildren(widthMeasureSpec, heightMeasureSpec);
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            // When the parent sets no height limit, the tile takes the measured height of its
            // first child.
            setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child is laid out at the top-left padding corner at its measured size, overlapping
        // the others.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(
                    this.getPaddingLeft(),
                    this.getPaddingTop(),
                    this.getPaddingLeft() + getChildAt(i).getMeasuredWidth(),
                    this.getPaddingTop() + getChildAt(i).getMeasuredHeight()
            );
        }
    }

    /**
     * An interface that is used to update the values shown on
     * the {@link com.briratec.app.tiles.LastLogJournalTile} depending on whether it
     * is an {@link JournalType} with goal or not
     */
    private interface DisplayController {
        /**
         * Called on the UI thread from onPostExecute with the last entry, which may be null.
         */
        void update(LogEntry logEntry);
    }

    /**
     * The caller of inflate picks the type; init maps GOAL to goalDisplay and NO_GOAL to
     * noGoalDisplay.
     */
    enum DisplayType {
        GOAL,
        NO_GOAL
    }
}
