/*
 * Compound view that inflates a year title above a ViewPager of months. A YearViewPagerAdapter
 * pages through the months, and page changes update the title. When the first page is reached, the
 * adapter is asked to add a year and the pager jumps back to page 3. The view also serves as the
 * adapter's YearViewPagerListener and forwards onTimeChanged to whatever listener was set.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.adapters.YearViewPagerAdapter;
import com.briratec.app.android.listeners.YearViewPagerListener;

import java.util.Calendar;

public class YearViewPager extends LinearLayout implements YearViewPagerListener {
    /**
     * Must be set through setListener before the adapter reports a time change, since
     * onTimeChanged calls it without a null check.
     */
    private YearViewPagerListener listener;

    private final TextView year;
    private final ViewPager months;

    public YearViewPager(Context context) {
        this(context, null);
    }

    public YearViewPager(Context context, AttributeSet attrs) {
        // Chained constructors fall back to the yearViewPagerStyle theme attribute as the default
        // style.
        this(context, attrs, R.attr.yearViewPagerStyle);
    }

    public YearViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.year_view_pager, this);
        year = (TextView)findViewById(R.id.year_view_pager_year);
        months = (ViewPager)findViewById(R.id.year_view_pager_months);

        final YearViewPagerAdapter adapter = new YearViewPagerAdapter(context, this);
        months.setAdapter(adapter);
        months.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Reaching page 0 extends the adapter and snaps back to page 3 without animation,
                // so the user can keep paging backward. The title is read for position 3, the page
                // now shown.
                if(position==0) {
                    adapter.addAdditionalYear();
                    months.setCurrentItem(3, false);
                    String title = adapter.getCurrentYearFromPosition(3);
                    setTitle(title);
                } else {
                    String title = adapter.getCurrentYearFromPosition(position);
                    setTitle(title);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Starts on page 3 so that there are pages to scroll back to before page 0 is hit.
        months.setCurrentItem(3, false);
    }

    private void setTitle(String title) {
        year.setText(title);
    }

    @Override
    public void onTimeChanged(Calendar calendar) {
        // Passes the adapter's callback straight through to the outside listener.
        listener.onTimeChanged(calendar);
    }

    public void setListener(YearViewPagerListener listener) {
        this.listener = listener;
    }

}
