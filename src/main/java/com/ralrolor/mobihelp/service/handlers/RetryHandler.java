package com.ralrolor.mobihelp.service.handlers;

import android.database.Cursor;
import android.util.Log;

import com.ralrolor.mobihelp.cache.RetryMessageStore;
import com.ralrolor.mobihelp.service.RequestException;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.ServiceRequest;

/**
 * Handler to process {@code RetryRequest}: replays the stored requests, oldest first. A request
 * that runs (or can't be read back) is removed; the first one that fails again stops the replay
 * and it and the rest stay for the next retry.
 */
public class RetryHandler extends BaseRequestHandler {

	@Override
	public void execute(ServiceRequest request) {
		final RetryMessageStore messageStore = new RetryMessageStore(getContext());
		final Cursor cursor = messageStore.getRetryMessages();
		try {
			while (cursor.moveToNext()) {
				final int retryId = cursor.getInt(cursor.getColumnIndex("_id"));
				final Object stored = ServiceUtils.getObject(cursor.getString(cursor.getColumnIndex("message")));
				final RequestHandler handler = stored instanceof ServiceRequest
						? createHandler(getContext(), getIntent(), (ServiceRequest) stored, getSettings()) : null;
				if (handler == null) {
					Log.d("MOBIHELP", "Dropping unreadable retry message " + retryId);
					messageStore.deleteMessage(retryId);
					continue;
				}
				try {
					handler.init();
					handler.execute((ServiceRequest) stored);
					messageStore.deleteMessage(retryId);
				} catch (RequestException e) {
					Log.d("MOBIHELP", "Retry postponed: " + e.getMessage());
					break;
				}
			}
		} finally {
			cursor.close();
		}
	}
}
