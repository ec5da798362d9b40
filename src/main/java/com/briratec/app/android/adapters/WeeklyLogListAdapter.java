/*
 * Feeds a RecyclerView with a mixed list of Header objects and ListItem groups of log entries,
 * choosing the row type from each object's class and the layout by indexing layoutIds with that
 * type. Header rows bind two strings directly. Data rows are built from Components that each find
 * their view once in onCreate and fill it on every bindData, held together by a ComponentHolder. A
 * data row shows the day of its last entry and a summary from the item's own function and
 * formatter, marks hydration totals that reach the user's goal, and on click opens a journal
 * screen in the main activity.
 */
package com.briratec.app.android.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.LogEntry;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An adapter that modularizes creating and binding to the ViewHolders,
 * allowing much more flexibility in their layout and data types.
 */
public class WeeklyLogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public static final int HEADER = 0;
  public static final int DATA   = 1;
  private List<Object> dataList;
  protected final int[] layoutIds;

  public WeeklyLogListAdapter(List<Object> data, int[] layoutIds) {
    this.dataList = data;
    // Index 0 must be the header layout and index 1 the data layout, because onCreateViewHolder
    // indexes this array with HEADER and DATA; that is why at least two ids are required.
    this.layoutIds = Arrays.copyOf(layoutIds, layoutIds.length);
    if (layoutIds.length <= 1) {
      throw new IllegalArgumentException("'layoutIds' must be non-null and handle all " + "types.");
    }
  }

  @Override public int getItemCount() {
    return dataList.size();
  }

  /**
   * Only Header and ListItem objects may be in the list; any other object fails here, before a
   * holder is created or bound for it.
   */
  @Override public int getItemViewType(int position) {
    if (dataList.get(position) instanceof Header) {
      return HEADER;
    }
    if (dataList.get(position) instanceof ListItem) {
      return DATA;
    }
    throw new IllegalArgumentException("Object of unhandled class in data list: "
        + dataList.get(position)
        + ".");
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    Object data = dataList.get(position);
    // The casts rely on onCreateViewHolder having made a HeaderHolder for HEADER and a
    // ComponentHolder for DATA.
    if (getItemViewType(position) == HEADER) {
      ((HeaderHolder) holder).bindData((Header) data);
    } else if (getItemViewType(position) == DATA) {
      //noinspection unchecked
      ((ComponentHolder) holder).bindData((ListItem) data);
    } else {
      throw new IllegalArgumentException("Unhandled viewtype "
          + getItemViewType(position)
          + ".");
    }
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater =
        (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(layoutIds[viewType], parent, false);
    if (viewType == HEADER) {
      return new HeaderHolder(v);
    } else if (viewType == DATA) {
      //noinspection unchecked
      return new ComponentHolder.Builder<ListItem<LogEntry>>(v).add(new TextComponent<>(
          R.id.log_time, input -> {
        // The day label comes from the last entry of the group; epoch seconds are multiplied by
        // 1000L because Date takes milliseconds, and the long literal keeps the product in long
        // arithmetic.
        LogEntry logEntry = input.getData().get(input.getData().size() - 1);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(logEntry.getEpochSeconds() * 1000L));
        return DateUtil.getShortDayName(cal);
      })).add(new TextComponent<ListItem<LogEntry>>(R.id.value, inputData -> {
        // The shown value is whatever the item's SummaryFunction computes over all its entries,
        // turned into text by the item's own formatter.
        double entry = inputData.getSummaryFunc().getSummary(inputData.getData());
        return inputData.summaryFormatter.format(entry);
      }) {

        private ImageView goalCheck;
        private View      view;

        // super.bindData writes the summary text first; the rest adds goal and click behaviour to
        // the same row.
        @Override public void bindData(ListItem<LogEntry> inputData) {
          super.bindData(inputData);
          // Hidden on every bind because rows are reused; it becomes visible again only when the
          // current group reaches its goal.
          goalCheck.setVisibility(View.INVISIBLE);
          double totalValue = 0;
          for (LogEntry log : inputData.getData()) {
            totalValue += log.getValue();
          }
          // An empty group gets neither a goal check nor a new click listener.
          if (!inputData.getData().isEmpty()) {
            final JournalType type = inputData.getData().get(0).getType();
            // Only hydration is compared with a goal: the sum of all entry values against the
            // current user's goal for that category, so entries of 500 and 1500 against a goal of
            // 2000 show the check because 2000 >= 2000.
            if (type == JournalType.HYDRATION) {
              BriratecMainActivity activity =
                  ((BriratecMainActivity) ViewUtils.scanForActivity(goalCheck.getContext()));
              double goal = activity.getCurrentUser().getGoal(type.getCategoryType());
              if (totalValue >= goal) {
                goalCheck.setVisibility(View.VISIBLE);
              }
            }
            // Taken from the first entry of the group and later passed as the day to open in the
            // day view.
            final long toMillis =
                TimeUnit.SECONDS.toMillis(inputData.getData().get(0).getEpochSeconds());
            view.setOnClickListener(v -> {
              BriratecMainActivity act =
                  ((BriratecMainActivity) ViewUtils.scanForActivity(view.getContext()));
              BriratecMainActivity.FragmentType dest;
              Bundle args = new Bundle();
              // Sleep quality and morning stiffness open the single-entry screen for the last
              // entry's row id; every other type opens the day view for the group's day. Both
              // screens also receive the journal type.
              if (type == JournalType.SLEEP_QUALITY || type == JournalType.MORNING_STIFFNESS) {
                dest = BriratecMainActivity.FragmentType.JOURNAL_ENTRY;
                long rowId = inputData.getData().get(inputData.getData().size() - 1).getId();
                args.putLong("bundle_row_id", rowId);
              } else {
                dest = BriratecMainActivity.FragmentType.JOURNAL_DAY_VIEW;
                args.putLong("arg_calendar_millis", toMillis);
              }
              args.putSerializable("serializable", type);
              act.switchToFragment(dest, args);
            });
          }
        }

        // Runs once from the ComponentHolder constructor, before any bindData, so the goal check
        // and row view are ready when binding starts.
        @Override public void onCreate(View v) {
          super.onCreate(v);
          goalCheck = (ImageView) v.findViewById(R.id.goal_check);
          view = v;
        }
      }).build();
    } else {
      throw new IllegalArgumentException("Invalid viewtype " + viewType + ".");
    }
  }

  /**
   * Replaces the list and redraws every row; the given list is used as it is, not copied.
   */
  public void refresh(List<Object> dataList) {
    this.dataList = dataList;
    notifyDataSetChanged();
  }

  /**
   * Turns a row's data into the text a TextComponent shows.
   */
  public interface DataWindow<U> {
    String getDataString(U datasource);
  }

  /**
   * onCreate runs once per holder with its item view; bindData then runs for each item shown in
   * that holder.
   */
  public interface Component<U> {
    void onCreate(View v);

    void bindData(U datasource);
  }

  public static class HeaderHolder extends RecyclerView.ViewHolder {
    private final TextView leftText;
    private final TextView rightText;

    public HeaderHolder(View v) {
      super(v);
      leftText = (TextView) v.findViewById(R.id.date);
      rightText = (TextView) v.findViewById(R.id.value);
    }

    public void bindData(Header dataList) {
      leftText.setText(dataList.leftText);
      rightText.setText(dataList.rightText);
    }
  }

  public static class Header {
    private final String leftText;
    private final String rightText;

    public Header(String leftText, String rightText) {
      this.leftText = leftText;
      this.rightText = rightText;
    }
  }

  /**
   * Composition based approach: creation and binding are delegated to its components.
   */
  public static class ComponentHolder<U> extends RecyclerView.ViewHolder {
    private final List<Component<U>> components;

    /**
     * Components are set up in the order they were added, all against the same item view.
     */
    private ComponentHolder(View v, List<Component<U>> components) {
      super(v);
      this.components = components;
      for (Component component : components) {
        component.onCreate(v);
      }
    }

    /**
     * Every component binds the same data object, in the order they were added.
     */
    public void bindData(U datasource) {
      for (Component<U> component : components) {
        component.bindData(datasource);
      }
    }

    public static class Builder<V> {
      private final View             v;
      private       List<Component<V>> components;

      public Builder(View v) {
        this.v = v;
        components = new ArrayList<>();
      }

      public Builder add(Component<V> component) {
        components.add(component);
        return this;
      }

      public ComponentHolder<V> build() {
        return new ComponentHolder<>(v, components);
      }
    }
  }

  public interface DoubleFormatter {
    String format(double value);
  }

  /**
   * One data row: a group of entries plus the function and formatter used to show their summary.
   */
  public static class ListItem<U> {
    private final List<U> data;
    private final SummaryFunction<U> summaryFunc;
    private final DoubleFormatter summaryFormatter;

    public ListItem(List<U> data, SummaryFunction<U> summaryFunc, DoubleFormatter formatter) {
      this.data = data;
      this.summaryFunc = summaryFunc;
      this.summaryFormatter = formatter;
    }

    List<U> getData() {
      return data;
    }

    public SummaryFunction<U> getSummaryFunc() {
      return summaryFunc;
    }
  }

  public interface SummaryFunction<U> {
    double getSummary(List<U> data);
  }

  public static class TextComponent<U> implements Component<U> {
    private final int             textViewId;
    private final DataWindow<U> textResolver;
    private       TextView        textView;

    public TextComponent(int textViewId, DataWindow<U> textResolver) {
      this.textViewId = textViewId;
      this.textResolver = textResolver;
    }

    /**
     * Relies on onCreate having already found the text view.
     */
    @Override public void bindData(U datasource) {
      textView.setText(textResolver.getDataString(datasource));
    }

    @Override public void onCreate(View v) {
      textView = (TextView) v.findViewById(textViewId);
    }
  }
}
