/*
 * Receives a login result; the two-argument form forwards the call with errors set to null.
 */
package com.briratec.rest;

public interface UserLoginCallback {
    public void onResult(User user, RestResult restResult, RestError[] errors);

    default void onResult(User user, RestResult restResult) {
        onResult(user, restResult, null);
    }
}
