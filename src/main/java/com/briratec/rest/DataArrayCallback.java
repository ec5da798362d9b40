package com.briratec.rest;

/**
 * Notifies of results from asynchronous REST calls returning arrays.
 */
public interface DataArrayCallback<T> {
    public void onResult(T[] d, RestResult r, RestError[] re, boolean isCompleteDataSet);
}
