package com.ralrolor.mobihelp.activity;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the conversation of the clicked ticket.
 */
class ItemClickListener implements AdapterView.OnItemClickListener {
	final TicketListActivity activity;

	ItemClickListener(TicketListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The row id is the ticket id; the adapter's cursor sits on the clicked row.
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		activity.openConversation(id, c.getString(c.getColumnIndex("description")),
				c.getString(c.getColumnIndex("updated_at")));
	}
}
