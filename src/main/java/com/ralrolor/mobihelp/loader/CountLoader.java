/*
 * Counts unread notes with one background query and keeps the number, querying again only when
 * none is held, which is on the first start or after a reset.
 */
package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.ralrolor.mobihelp.cache.TicketStore;

/**
 * Counts the unread notes of all tickets, for the badge on the conversations entry.
 */
public class CountLoader extends AsyncTaskLoader<Integer> {

    private Integer count;

    public CountLoader(Context context) {
        super(context);
    }

    @Override
    public Integer loadInBackground() {
        Cursor c = new TicketStore(getContext()).getUnreadCountCursor();
        try {
            // The count sits in the cursor's first column; an empty cursor yields 0 instead of
            // failing.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public void deliverResult(Integer data) {
        count = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // No content observer is registered, so a held count is not refreshed until onReset sets
        // it back to null.
        if (count == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        count = null;
    }
}
