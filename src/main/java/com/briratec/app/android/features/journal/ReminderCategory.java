/*
 * Groups journal types into two reminder categories, each with a name string and a fixed list of
 * types.
 */
package com.briratec.app.android.features.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ReminderCategory {

	PARENT("parent", new ArrayList<>(Arrays.asList(JournalType.DIET, JournalType.EXERCISE,
											JournalType.HYDRATION, JournalType.MEDICATION,
											JournalType.WEIGHT))),
	BABY("baby", new ArrayList<>(Arrays.asList(JournalType.BOTTLE_FEEDING, JournalType.NURSING,
										JournalType.BREAST_PUMPING, JournalType.NAPS)));

	private final String categoryName;
	private final List<JournalType> journalTypes;

	ReminderCategory(String categoryName, ArrayList<JournalType> journalTypes) {
		this.categoryName = categoryName;
		// Wrapped unmodifiable so callers of getJournalTypes cannot change the list held by the
		// shared enum constant.
		this.journalTypes = Collections.unmodifiableList(journalTypes);
	}

	public String getCategoryName() {
		return categoryName;
	}

	public List<JournalType> getJournalTypes() {
		return journalTypes;
	}
}
