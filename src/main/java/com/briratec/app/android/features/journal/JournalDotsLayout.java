package com.briratec.app.android.features.journal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A class used to display the months which bound the currently available
 * months. It works almost like its own {@link ViewPager}, because it
 * contains a horizontal list of the month abbreviations and a dot indicator
 * which is "attached" to a {@link ViewPager}.
 *
 * As that ViewPager moves around, it updates the dots and the month abbreviation texts.
 *
 * The top {@link TypefaceTextView} is the current year
 */
@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class JournalDotsLayout extends RelativeLayout {

	private final SimpleDateFormat shortMonthFormat;
	private final TypefaceTextView year;
	private final ImageView monthCircle1;
	private final TypefaceTextView monthText1;
	private final ImageView monthCircle2;
	private final TypefaceTextView monthText2;
	private final ImageView monthCircle3;
	private final TypefaceTextView monthText3;
	private final ImageView monthCircle4;
	private final TypefaceTextView monthText4;


	public JournalDotsLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	@SuppressLint("CutPasteId")
	public JournalDotsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The abbreviation follows the device locale, so month labels change with the system
		// language.
		this.shortMonthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
		inflate(context, R.layout.journal_dots_layout, this);
		this.year = (TypefaceTextView) findViewById(R.id.year);

		final View dot_1_LL = findViewById(R.id.dot_1);
		this.monthCircle1 = (ImageView) dot_1_LL.findViewById(R.id.month_circle);
		this.monthText1 = (TypefaceTextView) dot_1_LL.findViewById(R.id.month_text);

		final View dot_2_LL = findViewById(R.id.dot_2);
		this.monthCircle2 = (ImageView) dot_2_LL.findViewById(R.id.month_circle);
		this.monthText2 = (TypefaceTextView) dot_2_LL.findViewById(R.id.month_text);

		final View dot_3_LL = findViewById(R.id.dot_3);
		this.monthCircle3 = (ImageView) dot_3_LL.findViewById(R.id.month_circle);
		this.monthText3 = (TypefaceTextView) dot_3_LL.findViewById(R.id.month_text);

		final View dot_4_LL = findViewById(R.id.dot_4);
		this.monthCircle4 = (ImageView) dot_4_LL.findViewById(R.id.month_circle);
		this.monthText4 = (TypefaceTextView) dot_4_LL.findViewById(R.id.month_text);

		// Starting state before any page is selected: the current year, the first dot filled, and
		// the current month followed by the three months before it.
		final Calendar now = Calendar.getInstance();
		this.year.setText(String.valueOf(now.get(Calendar.YEAR)));
		fillCircle(this.monthCircle1);
		setMonthBarText(now.get(Calendar.MONTH));
	}


	// The color filter has to be cleared as well as the image, because fillCircle tints the filled
	// dot with the accent color.
	private void clearAllDots() {
		this.monthCircle1.setImageResource(R.drawable.journal_date_circle_transparent);
		this.monthCircle2.setImageResource(R.drawable.journal_date_circle_transparent);
		this.monthCircle3.setImageResource(R.drawable.journal_date_circle_transparent);
		this.monthCircle4.setImageResource(R.drawable.journal_date_circle_transparent);
		this.monthCircle1.clearColorFilter();
		this.monthCircle2.clearColorFilter();
		this.monthCircle3.clearColorFilter();
		this.monthCircle4.clearColorFilter();
	}


	/**
	 * Clears all dots and fills the given one in the theme accent color
	 * @param circle The circle we are filling in
     */
	private void fillCircle(ImageView circle) {
		// Clearing first means exactly one dot is filled after every call.
		clearAllDots();
		circle.setImageResource(R.drawable.journal_date_circle_filled);
		circle.setColorFilter(ViewUtils.getThemeAccentColor(this.getContext()));
	}


	private String getMonthString(Calendar cal) {
		return this.shortMonthFormat.format(cal.getTime());
	}


	// forMonth is a zero-based Calendar month. monthText1 gets the newest month and monthText4 the
	// oldest, three months earlier.
	private void setMonthBarText(int forMonth) {
		final Calendar cal = Calendar.getInstance();

		// the given month and the three months before it
		cal.set(Calendar.DAY_OF_MONTH, 1); // just so we don't get the weird scenario of changing the month changing the year
		// Example: on March 31, setting the month to February without day 1 would roll over into
		// early March.
		cal.set(Calendar.MONTH, forMonth);
		this.monthText1.setText(getMonthString(cal));

		// Going back from January moves into December of the previous year. Only the month name is
		// shown, so the year change has no effect here.
		cal.add(Calendar.MONTH, -1);
		this.monthText2.setText(getMonthString(cal));

		cal.add(Calendar.MONTH, -1);
		this.monthText3.setText(getMonthString(cal));

		cal.add(Calendar.MONTH, -1);
		this.monthText4.setText(getMonthString(cal));
	}


	/**
	 * This methods hooks this {@link JournalDotsLayout} into a {@link ViewPager}
	 * whose adapter is a {@link JournalMonthPagerAdapter}
	 * @param viewPager the pager whose page changes move the dots
     */
	public void attachViewPager(final ViewPager viewPager) {
		// The pager's adapter must already be a JournalMonthPagerAdapter when this is called. It
		// is read once here, so setting a different adapter later is not seen.
		final JournalMonthPagerAdapter journalCalendarPagerAdapter = (JournalMonthPagerAdapter) viewPager.getAdapter();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageSelected(final int position) {
				clearAllDots();
				final Calendar positionCal = journalCalendarPagerAdapter.calendarFromPosition(position);
				// This is the page's distance from the last page, grouped in fours. The last
				// page gives 0 and fills dot 1. The page before it gives 1 and fills dot 2.
				// Positions never exceed getCount() - 1, so the remainder is never negative.
				switch ((journalCalendarPagerAdapter.getCount() - 1 - position) % 4) {
					case 0:
						setMonthBarText(positionCal.get(Calendar.MONTH));
						fillCircle(monthCircle1);
						break;
					case 1:
						// Cases 1 and 2 keep the month labels that were set on the last case 0
						// or case 3 page.
						fillCircle(monthCircle2);
						break;
					case 2:
						fillCircle(monthCircle3);
						break;
					case 3:
						// The bar starts three months after this page, so this page's month
						// lands on the fourth label. Example: October (9) + 3 = 12, and 12 %
						// 12 = 0, which is January.
						setMonthBarText((positionCal.get(Calendar.MONTH) + 3) % 12);
						fillCircle(monthCircle4);
				}

				year.setText(String.valueOf(positionCal.get(Calendar.YEAR)));
			}
		});
	}
}
