/*
 * Shows sleep summaries as swipeable pages, one per week or month, with tabs that switch between
 * the two granularities and a button that opens the sleep edit screen. onCreateView inflates the
 * layout under the sleep theme and keeps references to the pager, tabs and button.
 * onActivityCreated then wires the adapter, the page change listener and the click handlers, so it
 * depends on onCreateView having run first. The inner adapter turns each page position into a UTC
 * start and end calendar and hands them to SleepSummaryViewFragment.
 */
package com.briratec.app.android.features.sleep;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.adapters.TimePagerAdapter;
import com.briratec.app.util.DateUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class SleepSummaryFragment extends Fragment
{

	private ViewPager viewPager;
	private SleepSummaryPagerAdapter pagerAdapter;
	private FloatingActionButton fab;
	private TabLayout tabLayout;
	private TimePagerAdapter.MonthPageChangeListener pageChangeListener;

	public static final String FRAGMENT_TAG = "SleepSummaryFragment";

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The listener reads pagerAdapter and pageChangeListener only when a tab is chosen, so it
		// can be registered before they are assigned below. Tab 0 means WEEK and any other tab
		// means MONTH.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				TimePagerAdapter.Granularity newGranularity = (tab.getPosition() == 0) ? TimePagerAdapter.Granularity.WEEK : TimePagerAdapter.Granularity.MONTH;
				// setGranularity maps the current page to the matching page under the new
				// granularity. The adapter is reattached so existing pages are rebuilt, and the
				// listener is called directly so it reacts to the jump as it would to a finished
				// swipe.
				int newPosition = pagerAdapter.setGranularity(newGranularity, viewPager.getCurrentItem());
				viewPager.setAdapter(pagerAdapter);
				viewPager.setCurrentItem(newPosition, false);
				pageChangeListener.onPageSelected(newPosition);
				pageChangeListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// set up view pager
		pagerAdapter = new SleepSummaryPagerAdapter(getContext(), getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// Opens on the last page.
		viewPager.setCurrentItem(pagerAdapter.getCount() - 1, false);
		pageChangeListener = new TimePagerAdapter.MonthPageChangeListener()
		{
			@Override
			protected ViewPager getViewPager()
			{
				return viewPager;
			}

			@Override
			protected String getCategory()
			{
				return "sleep view";
			}

			@Override
			protected TimePagerAdapter getPagerAdapter()
			{
				return pagerAdapter;
			}
		};
		viewPager.addOnPageChangeListener(pageChangeListener);

		// set up view pager tab strip
		PagerTabStrip pagerTabStrip = (PagerTabStrip) getView().findViewById(R.id.pager_tab_strip);
		pagerTabStrip.setDrawFullUnderline(false);
		pagerTabStrip.setTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.white));

		// set on click listener for fab (switch to the sleep edit screen)
		fab.setOnClickListener(v -> ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.SLEEP_EDIT, null));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Context themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme_Sleep);
		LayoutInflater themedInflater = inflater.cloneInContext(themedContext);
		View view = themedInflater.inflate(R.layout.sleep_summary_layout, container, false);

		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
		fab = (FloatingActionButton) view.findViewById(R.id.add_sleep);

		return view;
	}

	private class SleepSummaryPagerAdapter extends TimePagerAdapter
	{

		SleepSummaryPagerAdapter(Context context, FragmentManager fm)
		{
			super(context, fm);
			// Starts in WEEK mode on the last page, matching tab 0.
			setGranularity(Granularity.WEEK, getCount() - 1);
		}

		@Override
		public Fragment getItem(int pos)
		{
			TimeZone tz = TimeZone.getTimeZone("UTC");

			// Builds two separate calendars for the same position and then widens them to the
			// start and end of the period: DateUtil gets 5 for MONTH and 7 for WEEK.
			Calendar startCal = calendarFromPosition(pos);
			startCal.setTimeZone(tz);

			Calendar endCal = calendarFromPosition(pos);
			endCal.setTimeZone(tz);
			Granularity currentGranularity = getGranularity();

			if (currentGranularity == Granularity.MONTH) {
				DateUtil.setToStartOfPeriod(startCal, 5);
				DateUtil.setToEndOfPeriod(endCal, 5);
			}
			else if (currentGranularity == Granularity.WEEK) {
				DateUtil.setToStartOfPeriod(startCal, 7);
				DateUtil.setToEndOfPeriod(endCal, 7);
			}

			return SleepSummaryViewFragment.newInstance(startCal, endCal, currentGranularity);
		}
	}
}
