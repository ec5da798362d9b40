package com.ralrolor.mobihelp.activity;

import android.content.Intent;

/**
 * The feedback screen opened from a closed conversation to start a new one. Once the ticket is
 * submitted it goes back to the ticket list, closing the old conversation on the way.
 */
public class NewConversationActivity extends FeedbackActivity {

	@Override
	void onTicketSubmitted() {
		Intent intent = new Intent(this, TicketListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
