/*
 * Shows a month picker as pages of four months, three pages per year, with the current year on the
 * last three pages. Each page is inflated as a radio group whose buttons carry short month names
 * and are tagged with their Calendar month number. One shared Calendar, mCalendar, holds the
 * selected month across all pages: a page checks the button matching it, and picking a button
 * updates it and hands it to the listener.
 */
package com.briratec.app.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.listeners.YearViewPagerListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class YearViewPagerAdapter extends PagerAdapter {
  private final static SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yyyy", Locale.getDefault());
  private final static SimpleDateFormat MONTH_FORMAT =
      new SimpleDateFormat("MMM", Locale.getDefault());
  private final YearViewPagerListener listener;
  private final Context               context;
  /**
   * Starts at the current time, so the current month is checked until another month is picked.
   */
  private final Calendar              mCalendar = Calendar.getInstance();
  private       int yearCount;

  public YearViewPagerAdapter(Context context, YearViewPagerListener listener) {
    this.context = context;
    this.listener = listener;
    // Two years are shown at first: last year and the current year.
    yearCount = 2;
  }

  /**
   * Positions count back from the current year, which stays on the last three pages, so the new
   * year appears in front and each existing position now shows a year one earlier.
   */
  public void addAdditionalYear() {
    yearCount++;
    notifyDataSetChanged();
  }

  @Override public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override public int getCount() {
    // Three pages of four months per year, so 2 years give 6 pages.
    return yearCount * 3;
  }

  public String getCurrentYearFromPosition(int position) {
    Calendar calendar = Calendar.getInstance();
    // position / 3 is the year index from the oldest; with yearCount 2, positions 0 to 2 give an
    // offset of -1 (last year) and positions 3 to 5 give 0 (this year).
    calendar.add(Calendar.YEAR, 0 - (yearCount - position / 3 - 1));
    return YEAR_FORMAT.format(calendar.getTime());
  }

  @Override public Object instantiateItem(ViewGroup container, int position) {
    ViewGroup root =
        (ViewGroup) LayoutInflater.from(context).inflate(R.layout.four_months_radio_group,
            container, false);
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.YEAR, 0 - (yearCount - position / 3 - 1));
    // position % 3 picks this page's row of months, so the three pages of a year show months 0-3,
    // 4-7 and 8-11.
    FourMonthRow.from(position % 3).configure(root, calendar.get(Calendar.YEAR), mCalendar);
    ((RadioGroup) root).setOnCheckedChangeListener((group, checkedId) -> {
      // Avoid rolling into the next month when the kept day does not exist in the picked month
      mCalendar.set(Calendar.DAY_OF_MONTH, 1);
      mCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
      // The tag was set by setMonth to the zero-based Calendar month number of that button.
      int monthNumber = (int) group.findViewById(checkedId).getTag();
      mCalendar.set(Calendar.MONTH, monthNumber);
      // The listener receives the shared calendar itself, which later picks change again.
      listener.onTimeChanged(mCalendar);
    });

    container.addView(root);
    // The inflated view is both added to the pager and returned as the page key that
    // isViewFromObject compares against.
    return root;
  }

  @Override public boolean isViewFromObject(View view, Object object) {
    return view.equals(object);
  }

  private enum FourMonthRow {
    FIRST(0, 1, 2, 3), SECOND(4, 5, 6, 7), THIRD(8, 9, 10, 11);

    private final int monthOne, monthTwo, monthThree, monthFour;

    FourMonthRow(int m1, int m2, int m3, int m4) {
      monthOne = m1;
      monthTwo = m2;
      monthThree = m3;
      monthFour = m4;
    }

    public static FourMonthRow from(int position) {
      if (position < 0 || position > FourMonthRow.values().length) throw new IllegalArgumentException(
          "Not a valid rowNumber: " + position);
      return FourMonthRow.values()[position];
    }

    private void setMonth(ViewGroup root, int rb, int monthNumber, int currentYear,
        Calendar mCalendar) {
      RadioButton radioButton = (RadioButton) root.findViewById(rb);
      radioButton.setTag(monthNumber);
      Calendar month = Calendar.getInstance();
      // Avoid rolling into the next month when today's day does not exist in that month
      month.set(Calendar.DAY_OF_MONTH, 1);
      month.set(Calendar.MONTH, monthNumber);
      radioButton.setText(
          MONTH_FORMAT.format(month.getTime()).toUpperCase(Locale.getDefault()));

      // Only the button for the selected month within the page's own year is checked.
      if (monthNumber == mCalendar.get(Calendar.MONTH) && currentYear == mCalendar.get(
          Calendar.YEAR)) {
        radioButton.setChecked(true);
      }
    }

    public void configure(ViewGroup view, int year, Calendar mCalendar) {
      setMonth(view, R.id.month_one, monthOne, year, mCalendar);
      setMonth(view, R.id.month_two, monthTwo, year, mCalendar);
      setMonth(view, R.id.month_three, monthThree, year, mCalendar);
      setMonth(view, R.id.month_four, monthFour, year, mCalendar);
    }
  }
}
