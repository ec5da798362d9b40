package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.ralrolor.mobihelp.cache.TicketStore;
import com.ralrolor.mobihelp.model.Conversation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads one ticket's conversation: the ticket itself as the first item, then its notes oldest
 * first. Loads again when the store reports changed notes or tickets.
 */
public class ConversationLoader extends AsyncTaskLoader<List> {

    private final String ticketId;

    private List items;

    private Conversation conversation;

    private Set uniqueIds = new HashSet();

    private ForceLoadContentObserver observer;

    public ConversationLoader(Context context, String ticketId) {
        super(context);
        this.ticketId = ticketId;
    }

    /**
     * The ticket as last loaded, or null when the store does not hold it.
     */
    public Conversation getConversation() {
        return conversation;
    }

    /**
     * The server ids of the notes the store holds, as last loaded. A note whose id is not among
     * them has not reached the server yet.
     */
    public Set getUniqueIds() {
        return uniqueIds;
    }

    @Override
    public List loadInBackground() {
        TicketStore store = new TicketStore(getContext());
        List result = new ArrayList();
        Conversation ticket = store.getTicket(ticketId);
        if (ticket != null) {
            result.add(ticket);
        }
        Cursor notes = store.getNotesCursor(ticketId);
        try {
            result.addAll(TicketStore.toNoteList(notes));
        } finally {
            notes.close();
        }
        uniqueIds = store.getNoteIds(ticketId);
        conversation = ticket;
        return result;
    }

    @Override
    public void deliverResult(List data) {
        items = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (observer == null) {
            observer = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(TicketStore.NOTES_URI, true, observer);
            getContext().getContentResolver().registerContentObserver(TicketStore.TICKETS_URI, true, observer);
        }
        if (items == null || takeContentChanged()) {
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
        items = null;
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
