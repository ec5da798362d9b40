/*
 * Declares a single callback that receives a start and an end int bound.
 */
package com.briratec.app.android.features.journal;

public interface JournalUpdatedListener {
    void onDateRangeUpdate(int rangeStart, int rangeEnd);
}
