/*
 * Builds the tabbed history screen for one journal type. onCreateView reads the type from the
 * arguments and fills one shared Bundle with a calendar, the type and a chart type. It then adds
 * one tab for each entry in the type's tab set, skipping charts, and logs tab changes to Google
 * Analytics. The static tables typeTabs and startingTabs are filled once at class load and decide
 * which tabs appear and which one is shown first. onOptionClicked later rewrites that Bundle and
 * passes the chosen option to every child fragment that listens for it.
 */
package com.briratec.app.android.features.journal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.briratec.app.android.R;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.android.customviews.ChartPopupMenu;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.rest.Goal;

import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JournalHistoryFragment extends Fragment implements
    ChartPopupMenu.OptionClickListener {
  public static final String FRAGMENT_TAG = "fragment_JOURNAL_HISTORY";

  /**
   * Key under which the tab Bundle carries the Calendar created in onCreateView.
   */
  private static final String BUNDLE_CALENDAR = "calendar";

  /**
   * Compared with the tab host's current tab in the change listener; onOptionClicked also selects
   * tab 1 directly.
   */
  private static final int LOG_TAB_INDEX = 0;
  private static final int CHART_OR_CALENDAR_TAB_INDEX = 1;

  //Tabs shown in the history for each JournalType
  private static final Map<JournalType, EnumSet<Tab>> typeTabs = new HashMap<>();

  /**
   * First tab for each journal type; its position within the type's EnumSet, in enum order,
   * becomes the tab host's current tab.
   */
  private static final Map<JournalType, Tab> startingTabs = new HashMap<>();

  /**
   * One Bundle built in onCreateView and handed to every added tab; each loop pass and
   * onOptionClicked overwrite its keys, so it must exist before onOptionClicked runs.
   */
  private Bundle tabBundle;

  /**
   * The keys for setting HistoryView arguments in a Bundle
   */
  enum HistoryView {
    ICON,
    CALENDAR,
    SUMMARY_TILE,
    ALARM_TILE,
    DATA_LIST;

    /**
     * Key under which onCreateView stores an EnumSet of these values, chosen for each tab.
     */
    public static final String BUNDLE_KEY = "HistoryView";
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The type may be null; the charts-only path below then takes chart_type from the arguments
    // instead.
    final JournalType type = (JournalType) getArguments().getSerializable("serializable");
    ContextThemeWrapper journalingTheme = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Journaling);

    // Inflate local fragment within Journaling Theme
    View view = inflater.cloneInContext(journalingTheme).inflate(R.layout.journal_history_layout, container, false);
    final FragmentTabHost tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);

    // Must run before addTab; tab fragments go into the child fragment manager and are shown in
    // the tabcontent container.
    tabHost.setup(journalingTheme, getChildFragmentManager(), android.R.id.tabcontent);

    tabBundle = new Bundle();
    tabBundle.putSerializable(BUNDLE_CALENDAR, Calendar.getInstance());
    tabBundle.putSerializable("serializable", type);

    if (type != null) {
      tabBundle.putSerializable("chart_type", type.getChartActivityType());
    } else {
      tabBundle.putSerializable("chart_type",
                                getArguments().getSerializable("chart_type"));
    }

    int tabCount = 0;
    // With no type the set is just CHARTS, which the loop skips, so no tab is added.
    final EnumSet<Tab> tabTypes = (type != null) ? typeTabs.get(type) : EnumSet.of(Tab.CHARTS);
    final Tab currentTab = (type != null) ? startingTabs.get(type) : Tab.CHARTS;

    // EnumSet iterates in declaration order (LOG, CALENDAR, CHARTS), so tabs follow that order and
    // not the order the sets were built in.
    for (Tab tabType : tabTypes) {
      switch (tabType) {
        case LOG:
          // HistoryView and GA_NAME_KEY are overwritten on each pass, so after the loop the Bundle
          // holds the values of the last tab added.
          tabBundle.putSerializable(HistoryView.BUNDLE_KEY,
              EnumSet.of(HistoryView.ICON, HistoryView.DATA_LIST));
          if (type != null) {
            tabBundle.putString("GA_NAME_KEY",
                                type.getKey() + " - Log View");
          }
          break;
        case CALENDAR:
          tabBundle.putSerializable(HistoryView.BUNDLE_KEY,
              EnumSet.of(HistoryView.CALENDAR, HistoryView.SUMMARY_TILE, HistoryView.ALARM_TILE, HistoryView.DATA_LIST));
          if (type != null) {
            tabBundle.putString("GA_NAME_KEY",
                                type.getKey() + " - Calendar / Log View");
          }
          break;
        case CHARTS:
          // The charts tab is not added to the tab host
          continue;
      }

      TabHost.TabSpec tab = tabHost.newTabSpec(tabType.name());
      tab.setIndicator(getString(tabType.stringId));
      tabHost.addTab(tab, tabType.fragmentClass, tabBundle);

      ++tabCount;
    }
    if(tabTypes.contains(Tab.CHARTS)) {
    }

    // Example: HYDRATION has {CALENDAR, CHARTS}; only CALENDAR is added, tabCount ends at 1 and
    // the bar is hidden.
    if(tabCount <= 1) {
      //Hide the tab bar if only one tab exists
      view.findViewById(android.R.id.tabs).setVisibility(View.GONE);
    }

    // Index of the starting tab within the type's set; for PAIN, {LOG, CHARTS} puts LOG at index
    // 0.
    tabHost.setCurrentTab(Arrays.asList(tabTypes.toArray(new Tab[tabTypes.size()])).indexOf(currentTab));

    tabHost.setOnTabChangedListener(tabId -> {
      // Logs only when a journal type is known, tagging the event with the type's goal category.
      if (LOG_TAB_INDEX == tabHost.getCurrentTab() && type != null) {
        GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.LOGS,
              GoogleAnalyticsUtil.SELECT, GoogleAnalyticsUtil.LOGS + "-" + Goal.Category.getSafeConstant(type.getCategoryType()));
      } else if (CHART_OR_CALENDAR_TAB_INDEX == tabHost.getCurrentTab() && type != null) {
        GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.LOGS,
              GoogleAnalyticsUtil.SELECT, GoogleAnalyticsUtil.CALENDAR + "-" + Goal.Category.getSafeConstant(type.getCategoryType()));
      }
    });

    return view;
  }

  @Override
  public void onOptionClicked(final ChartPopupMenu.Option option) {
    // A null field in the option leaves the earlier Bundle value in place.
    if(option.getChartActivityType() != null) {
      tabBundle.putSerializable("chart_type", option.getChartActivityType());
    }
    if(option.getJournalType() != null) {
      tabBundle.putSerializable("serializable", option.getJournalType());
    }
    if (getView() != null) {
      // An option without a journal type selects tab 1 and hides the tab bar; an option with a
      // type shows the bar again.
      if(option.getJournalType() == null) {
        FragmentTabHost tabHost = (FragmentTabHost) getView().findViewById(android.R.id.tabhost);
        tabHost.setCurrentTab(CHART_OR_CALENDAR_TAB_INDEX);
        getView().findViewById(android.R.id.tabs).setVisibility(View.GONE);
      } else {
        getView().findViewById(android.R.id.tabs).setVisibility(View.VISIBLE);
      }
    }
    List<Fragment> childFragments =
        getChildFragmentManager().getFragments();
    // Only child fragments that implement the listener receive the option; the others are left
    // alone.
    for(Fragment fragment : childFragments) {
      if(fragment instanceof ChartPopupMenu.OptionClickListener) {
        ((ChartPopupMenu.OptionClickListener) fragment)
            .onOptionClicked(option);
      }
    }
  }

  static {
    // Raw sets shared by every type with the same layout; the maps hold these same instances, not
    // copies.
    final EnumSet tabLog = EnumSet.of(Tab.LOG);
    final EnumSet tabLogAndCharts = EnumSet.of(Tab.LOG, Tab.CHARTS);
    final EnumSet tabCalendar = EnumSet.of(Tab.CALENDAR);
    final EnumSet tabCalendarAndCharts = EnumSet.of(Tab.CALENDAR, Tab.CHARTS);

    // Any JournalType not listed reaches default and throws, which fails class initialization, so
    // every new enum constant needs a case here.
    for (JournalType type : JournalType.values()) {
      //This ensures that all new Journal types added need to be assigned a layout style
      switch (type) {
        case BLOOD_SUGAR:
        case CHORES:
        case DIET:
        case EXERCISE:
        case GLUTEN:
        case MEDICATION:
        case MEDITATION:
        case PERSONAL_1:
        case PERSONAL_2:
        case SUGAR_AVOIDANCE:
        case WALK_PET:
          typeTabs.put(type, tabCalendar);
          startingTabs.put(type, Tab.CALENDAR);
          break;
        case ANXIETY:
        case FATIGUE:
        case GLOBAL_ASSESSMENT_OF_RA:
        case MORNING_STIFFNESS:
        case PAIN:
        case SLEEP_QUALITY:
          typeTabs.put(type, tabLogAndCharts);
          startingTabs.put(type, Tab.LOG);
          break;
        case BOTTLE_FEEDING:
        case BREAST_PUMPING:
        case CHILD_WEIGHT:
        case DIAPER:
        case FETAL_MOVEMENT:
        case NAPS:
        case NURSING:
          typeTabs.put(type, tabLog);
          startingTabs.put(type, Tab.LOG);
          break;
        case HYDRATION:
        case WEIGHT:
          typeTabs.put(type, tabCalendarAndCharts);
          startingTabs.put(type, Tab.CALENDAR);
          break;
        default:
          throw new IllegalArgumentException("Undefined history layout for journal type " + type + ".");
      }
    }
  }

  /**
   * Gives each tab's label resource and the fragment class the tab host creates; LOG and CALENDAR
   * share JournalCalendarFragment and differ only by the HistoryView set in the Bundle.
   */
  private enum Tab {
    LOG(R.string.TAB_LOG, JournalCalendarFragment.class),
    CALENDAR(R.string.TAB_CALENDAR, JournalCalendarFragment.class),
    CHARTS(R.string.TAB_CHARTS, ChartFragment.class);

    private final int stringId;
    private final Class<? extends Fragment> fragmentClass;

    Tab(int stringId, Class<? extends Fragment> fragmentClass) {
      this.stringId = stringId;
      this.fragmentClass = fragmentClass;
    }
  }
}
