package com.briratec.app.android.adapters;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.briratec.app.util.DateUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Pages count back in time from the moment the adapter is built. The last position (count - 1) is
 * the current month or week, and position 0 is the oldest.
 */
public abstract class TimePagerAdapter extends FragmentStatePagerAdapter {
  private final Calendar originalTime;
  private       int count;
  private Granularity granularity;
  private Context     context;

  public TimePagerAdapter(Context context, FragmentManager fm) {
    super(fm);
    this.context = context;
    // All positions are measured from this fixed instant, not from the time each page is shown.
    this.originalTime = Calendar.getInstance();
    // The pager starts with one year of monthly pages.
    count = 12;
    granularity = Granularity.MONTH;
  }

  /**
   * Pages are added at the old end. Because positions count back from the last page, every
   * existing position moves up by amount.
   */
  private void addOneYearOfMonths(int amount) {
    count += amount;
  }

  @Override public void restoreState(Parcelable state, ClassLoader loader) {
  }

  public Calendar calendarFromPosition(int position) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(originalTime.getTime());

    if (granularity == Granularity.MONTH) {
      // The offset is position - count + 1. With count 12, position 11 gives 0 (this month) and
      // position 0 gives -11.
      cal.add(Calendar.MONTH, 0 - (count - position) + 1);
    } else if (granularity == Granularity.WEEK) {
      cal.add(Calendar.WEEK_OF_YEAR, 0 - (count - position) + 1);
    }

    return cal;
  }

  @Override public int getCount() {
    return count;
  }

  protected Granularity getGranularity() {
    return granularity;
  }

  @Override public CharSequence getPageTitle(int position) {
    switch (granularity) {
      case WEEK:
        Calendar cal = calendarFromPosition(position);
        return DateUtil.getWeeklyLabel(context, cal, true);
      case MONTH:
      default:
        // Only month and year are copied from posCal, so this label does not depend on posCal's
        // day.
        Calendar titleCal = new GregorianCalendar();
        Calendar posCal = calendarFromPosition(position);
        // Avoid rolling into the next month when today's day does not exist in the target month
        titleCal.set(Calendar.DAY_OF_MONTH, 1);
        titleCal.set(Calendar.MONTH, posCal.get(Calendar.MONTH));
        titleCal.set(Calendar.YEAR, posCal.get(Calendar.YEAR));
        return DateUtil.getMonthWithPastYear(titleCal).toUpperCase(Locale.getDefault());
    }
  }

  /**
   * Adds another year of months to the adapter when the pager comes to rest near the first page.
   */
  public static abstract class MonthPageChangeListener implements ViewPager.OnPageChangeListener {
    private int lastPos = getViewPager().getCurrentItem();

    @Override public void onPageScrolled(int position, float positionOffset,
        int positionOffsetPixels) {
    }

    /**
     * When the pager settles on one of the two oldest pages, a year of months is added in front.
     * The pager then jumps, without animation, to the same month at its new position.
     */
    @Override public void onPageScrollStateChanged(int state) {
      int pos = lastPos;
      if (state == ViewPager.SCROLL_STATE_IDLE) {
        // Both callbacks come from the subclass and may return null while the view is being torn
        // down.
        if (pos <= 1 && getPagerAdapter() != null && getViewPager() != null) {
          getPagerAdapter().addOneYearOfMonths(12);
          getPagerAdapter().notifyDataSetChanged();
          int p = pos + 12; // Set to current Month this year.
          lastPos = p;
          getViewPager().setCurrentItem(p, false);
        }
      }
    }

    @Override public void onPageSelected(int position) {
      if (position != lastPos) {
        // A lower position is an earlier period, so it is logged as "previous".
        String label = position - lastPos < 0 ? "previous" : "next";
        // Steps is the distance back from the newest page. With 12 pages, position 9 gives 2.
        int steps = getPagerAdapter().getCount() - 1 - position;
        GoogleAnalyticsUtil.createGaLog(getCategory(), "swipe/tap navigate", label, steps);
        lastPos = position;
      }
    }

    protected abstract TimePagerAdapter getPagerAdapter();

    protected abstract ViewPager getViewPager();

    protected abstract String getCategory();
  }

  private int findPositionForCalendar(Calendar targetCalendar) {
    return findPositionForCalendarHelper(targetCalendar, 0, count - 1);
  }

  /**
   * Find out position of TargetCalendar within the range of (topPosition - bottomPosition)
   * Using binary search. Calls itself again until it finds its target.
   */
  private int findPositionForCalendarHelper(Calendar targetCalendar, int topPosition,
      int bottomPosition) {
    // Once the range is empty or a single page, the top bound is returned whether or not it
    // matches. A target outside the loaded range therefore gets a nearby edge position.
    if (bottomPosition <= topPosition) return topPosition;
    int pivotPosition = (topPosition + bottomPosition) / 2;
    Calendar currentCalendar = calendarFromPosition(pivotPosition);
    switch (granularity) {
      case MONTH:
        if (DateUtil.shareSamePeriod(targetCalendar, currentCalendar, Calendar.MONTH))
          return pivotPosition;
        break;
      case WEEK:
        if (DateUtil.shareSamePeriod(targetCalendar, currentCalendar, Calendar.WEEK_OF_YEAR))
          return pivotPosition;
        break;
    }
    // If target date is later than the pivot date, we will move topPosition past the pivot
    if (targetCalendar.getTimeInMillis() > currentCalendar.getTimeInMillis()) {
      topPosition = pivotPosition + 1;
    }
    // Otherwise, we will move bottomPosition before the pivot
    else {
      bottomPosition = pivotPosition - 1;
    }
    return findPositionForCalendarHelper(targetCalendar, topPosition, bottomPosition);
  }

  /**
   * @param toGranularity the granularity to set the view to
   * @return the position the new one was set to
   */
  public int setGranularity(Granularity toGranularity, int pos) {
    // The calendar must be read before the granularity changes, because calendarFromPosition
    // interprets the position by the current granularity.
    Calendar cal = calendarFromPosition(pos);
    granularity = toGranularity;
    // Count is not changed, so after a switch to WEEK the same number of pages now covers that
    // many weeks.
    return findPositionForCalendar(cal);
  }

  public enum Granularity {
    WEEK, MONTH
  }

}
