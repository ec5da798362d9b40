/*
 * Defines the two journal choices of a floating action menu. Each pairs display attributes (title,
 * size, color, icon, enabled flag) with the add-log type and the title id of the screen it opens.
 * The display attributes are built with a nested builder into an immutable holder, and the enum's
 * getters read them back from it.
 */
package com.briratec.app.android.features.journal;

import com.briratec.app.android.R;
import com.briratec.app.android.fragments.AddJournalLogFragment;

public enum JournalFabMenuItem {

	/**
	 * Both constants are built with size 1 and enabled set to false.
	 */
	PARENT_LOG(new FabMenuItemUi.Builder().title(R.string.PARENT_LOG)
			.size(1)
			.color(R.color.parent_log_fab_menu)
			.iconId(R.drawable.parent_log_fab_menu)
			.enabled(false)
			.build(), AddJournalLogFragment.AddJournalLogType.ADD_PARENT_JOURNAL_TYPE, R.string.add_parent_journal_log_title),

	BABY_LOG(new FabMenuItemUi.Builder().title(R.string.BABY_LOG)
			.size(1)
			.color(R.color.baby_log_fab_menu)
			.iconId(R.drawable.baby_log_fab_menu)
			.enabled(false)
			.build(), AddJournalLogFragment.AddJournalLogType.ADD_BABY_JOURNAL_TYPE, R.string.add_baby_journal_log_title);

	/**
	 * Values are copied once from the builder in the constructor and never change afterwards.
	 */
	private static class FabMenuItemUi {

		private final int title;
		private final int size;
		private final int color;
		private final int iconId;
		private final boolean enabled;


		private FabMenuItemUi(Builder builder) {
			title = builder.title;
			size = builder.size;
			color = builder.color;
			iconId = builder.iconId;
			enabled = builder.enabled;

		}


		static class Builder {

			private int title;
			/**
			 * Defaults apply when a setter is not called: size 0, color journal_primary, title and
			 * iconId 0, and enabled false.
			 */
			private int size = 0;
			private int color = R.color.journal_primary;
			private int iconId;
			private boolean enabled;


			FabMenuItemUi build() {
				return new FabMenuItemUi(this);
			}


			Builder color(int color) {
				this.color = color;
				return this;
			}


			Builder enabled(boolean enabled) {
				this.enabled = enabled;
				return this;
			}


			Builder iconId(int iconId) {
				this.iconId = iconId;
				return this;
			}


			Builder size(int size) {
				this.size = size;
				return this;
			}


			Builder title(int title) {
				this.title = title;
				return this;
			}
		}
	}


	/**
	 * Assigned once in the constructor and only read afterwards.
	 */
	private FabMenuItemUi fabMenuItemUi;
	private AddJournalLogFragment.AddJournalLogType addJournalType;
	private int fragmentTitleId;


	JournalFabMenuItem(FabMenuItemUi fabMenuItemUi, AddJournalLogFragment.AddJournalLogType addJournalType, int fragmentTitleId) {
		this.fabMenuItemUi = fabMenuItemUi;
		this.addJournalType = addJournalType;
		this.fragmentTitleId = fragmentTitleId;
	}


	public AddJournalLogFragment.AddJournalLogType getAddJournalType() {
		return addJournalType;
	}


	public int getColorId() {
		return fabMenuItemUi.color;
	}


	public int getFragmentTitleId() {
		return fragmentTitleId;
	}


	public int getIconId() {
		return fabMenuItemUi.iconId;
	}


	public int getSize() {
		return fabMenuItemUi.size;
	}


	public int getTitleId() {
		return fabMenuItemUi.title;
	}


	public boolean isEnabled() {
		return fabMenuItemUi.enabled;
	}
}
