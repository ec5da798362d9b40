package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

/**
 * The ticket list over the recent-tickets cursor: each row shows the ticket's description (the
 * user's first message) and when it was last updated; a ticket with unread notes is in bold.
 */
public class TicketListAdapter extends CursorAdapter {

    private Map ticketUpdates;

    public TicketListAdapter(Context context, Cursor c, int flags, Map ticketUpdates) {
        super(context, c, flags);
        this.ticketUpdates = ticketUpdates;
    }

    /**
     * Unread note counts keyed by ticket id; tickets without unread notes are absent.
     */
    public void setTicketUpdates(Map ticketUpdates) {
        this.ticketUpdates = ticketUpdates;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String ticketId = cursor.getString(cursor.getColumnIndex("_id"));
        boolean unread = ticketUpdates != null && ticketUpdates.containsKey(ticketId);
        TextView description = (TextView) view.findViewById(android.R.id.text1);
        description.setText(cursor.getString(cursor.getColumnIndex("description")));
        description.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(cursor.getColumnIndex("updated_at")));
    }
}
