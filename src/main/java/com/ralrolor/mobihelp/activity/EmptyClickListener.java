package com.ralrolor.mobihelp.activity;

import android.view.View;

/**
 * A tap on the empty ticket list opens the feedback screen.
 */
class EmptyClickListener implements View.OnClickListener {
	final TicketListActivity activity;

	EmptyClickListener(TicketListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openFeedbackScreen();
	}
}
