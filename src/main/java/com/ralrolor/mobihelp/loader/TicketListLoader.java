package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.ralrolor.mobihelp.cache.TicketStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the recent tickets together with their unread note counts, and loads again when the
 * store reports changed tickets or notes.
 */
public class TicketListLoader extends CursorLoader {

    private Map ticketUpdates = new HashMap();

    private ForceLoadContentObserver observer;

    public TicketListLoader(Context context) {
        super(context);
    }

    /**
     * Unread note counts keyed by ticket id, read along with the last cursor. Tickets without
     * unread notes are absent.
     */
    public Map getTicketUpdates() {
        return ticketUpdates;
    }

    @Override
    public Cursor loadInBackground() {
        TicketStore store = new TicketStore(getContext());
        ticketUpdates = store.getUnreadCounts();
        Cursor cursor = store.getRecentTickets();
        cursor.getCount();
        return cursor;
    }

    @Override
    protected void onStartLoading() {
        if (observer == null) {
            observer = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(TicketStore.TICKETS_URI, true, observer);
            getContext().getContentResolver().registerContentObserver(TicketStore.NOTES_URI, true, observer);
        }
        super.onStartLoading();
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
