package com.briratec.rest;

/**
 * Notifies of results from asynchronous REST calls.
 */
public interface DataCallback<T> {
    public void onResult(T d, RestResult r, RestError[] re);
}
