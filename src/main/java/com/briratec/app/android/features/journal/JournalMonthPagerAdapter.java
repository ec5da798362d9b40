/*
 * Abstract TimePagerAdapter base for journal month paging that keeps the JournalType its pages
 * show, for use by subclasses.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.briratec.app.android.adapters.TimePagerAdapter;

abstract class JournalMonthPagerAdapter extends TimePagerAdapter {

	JournalType logJournalType;

	JournalMonthPagerAdapter(Context context, FragmentManager fm, JournalType logJournalType) {
		super(context, fm);
		this.logJournalType = logJournalType;
	}
}
