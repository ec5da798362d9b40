/*
 * Receives a history query's data group, its result and any errors.
 */
package com.briratec.rest;

public interface HistoricalDataCallback {

    public void onResult(HistoryDataGroup data, RestResult res, RestError[] errors);
}
