/*
 * Shows the user's support tickets in a list fed by a cursor loader. onCreate stops early if
 * settings mark the app disabled, and sends users with no conversations straight to the feedback
 * screen. Otherwise it wires the adapter and click listeners and schedules a ticket sync. Each
 * onResume restarts loader 1, and its cursor flows through onLoadFinished into onTicketsLoaded.
 * That method toggles the list against the empty view and swaps the cursor into the adapter.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.TicketListAdapter;
import com.ralrolor.mobihelp.loader.TicketListLoader;
import com.ralrolor.mobihelp.util.MobihelpSettings;

public class TicketListActivity extends BaseActionBarActivity
implements LoaderManager.LoaderCallbacks<Cursor> {

	private ListView listView;
	private View emptyView;
	private TicketListAdapter ticketAdapter;
	private MobihelpSettings settings;
	/**
	 * Both listeners are built with a reference to this activity during field initialization,
	 * before onCreate has run.
	 */
	AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);
	View.OnClickListener emptyClickListener = new EmptyClickListener(this);

	final void openFeedbackScreen() {
		Intent intent = new Intent(TicketListActivity.this,
				FeedbackActivity.class);
		startActivity(intent);
	}

	/**
	 * The view lookups can return null if the layout lacks that id, so visibility changes are
	 * skipped rather than failing.
	 */
	private void setListVisibility(int visibility) {
		if (getListView() != null) {
			getListView().setVisibility(visibility);
		}
	}

	private void setEmptyVisibility(int visibility) {
		if (getEmptyView() != null) {
			getEmptyView().setVisibility(visibility);
		}
	}

	/**
	 * Exactly one of list and empty view ends up visible: true shows the list, false shows the
	 * empty view.
	 */
	private void setListShown(boolean shown) {
		if (!shown) {
			setListVisibility(View.GONE);
			setEmptyVisibility(View.VISIBLE);
		} else {
			setListVisibility(View.VISIBLE);
			setEmptyVisibility(View.GONE);
		}
	}

	public void openConversation(long id, String desc, String time) {
		Intent intent = new Intent(TicketListActivity.this,
				ConversationActivity.class);
		// The numeric id travels as a decimal string, so for id 42 the extra is "42".
		intent.putExtra("ticket_id", Long.toString(id));
		intent.putExtra("ticket_desc", desc);
		intent.putExtra("tickt_time", time);
		startActivity(intent);
	}

	/**
	 * A null cursor leaves visibility unchanged, a cursor with 0 rows shows the empty view, and
	 * one with 3 rows shows the list. Ticket updates are copied from the loader before the cursor
	 * swap, so the adapter has them when it rebinds rows.
	 */
	public void onTicketsLoaded(Loader<Cursor> loader, Cursor c) {
		if (c != null) {
			if (c.getCount() != 0) {
				setListShown(true);
			} else {
				setListShown(false);
			}
		}
		if ((ticketAdapter != null)
				&& ticketAdapter instanceof TicketListAdapter) {
			if (loader instanceof TicketListLoader) {
				ticketAdapter
				.setTicketUpdates(((TicketListLoader) loader).getTicketUpdates());
			}
		}
		ticketAdapter.swapCursor(c);
	}

	/**
	 * Looked up once and cached in the field, so later calls skip findViewById.
	 */
	protected View getEmptyView() {
		if (emptyView == null) {
			emptyView = findViewById(R.id.empty);
		}
		return emptyView;
	}

	protected ListView getListView() {
		if (listView == null) {
			listView = (ListView) findViewById(R.id.list);
		}
		return listView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new MobihelpSettings(this);

		// finish() does not return from onCreate. The rest of the setup is skipped by returning
		// here.
		if (settings.isAppDisabled()) {
			com.ralrolor.mobihelp.util.MobihelpUtils
			.showAppDisabledMessage(TicketListActivity.this);
			finish();
			return;
		}
		// The feedback screen is opened but setup continues, so this list is in place when the
		// user navigates back.
		if (!settings.hasConversations()) {
			openFeedbackScreen();
		}
		setContentView(R.layout.mobihelp_activity_ticket_list);
		// Guards against the activity having been finished during the steps above.
		if (isFinishing()) {
			return;
		}
		com.ralrolor.mobihelp.util.MobihelpUtils.setActivityTitle(this, R.string.mobihelp_activity_title_tickets_list);
		com.ralrolor.mobihelp.util.MobihelpUtils.setupActionBar(this);

		// This needs to create a CursorAdapter.
		ticketAdapter = new TicketListAdapter(TicketListActivity.this, null, 0,
				null);

		if (getListView() != null) {
			getListView().setAdapter(ticketAdapter);
			getListView().setOnItemClickListener(itemClickListener);
		}
		if (getEmptyView() != null) {
			// Kept hidden until the first load decides between list and empty view.
			getEmptyView().setVisibility(View.GONE);
			getEmptyView().setOnClickListener(emptyClickListener);
		}
		com.ralrolor.mobihelp.util.MobihelpUtils.registerActivity(this);
		com.ralrolor.mobihelp.util.MobihelpUtils.scheduleTicketSync(getApplicationContext());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored, so any loader id gets a fresh TicketListLoader.
		return new TicketListLoader(TicketListActivity.this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mobihelp_ticket_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	// This is called when a previously created loader has finished
	// loading
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Set the new data in the adapter.
		onTicketsLoaded(loader, data);
	}

	// This is called when a previously created loader is reset, making
	// the data unavailable
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		if (ticketAdapter != null) {
			// Detaching the cursor keeps the adapter from reading rows after the loader closes it.
			ticketAdapter.swapCursor(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mobihelp_menu_item_contact_us) {
			openFeedbackScreen();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarting rather than initializing discards the previous loader's data, so returning
		// from a conversation or the feedback screen reloads the tickets.
		getSupportLoaderManager().restartLoader(1, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
