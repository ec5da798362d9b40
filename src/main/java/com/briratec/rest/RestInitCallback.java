/*
 * Callback run once REST initialization has a usable URL map.
 */
package com.briratec.rest;

public interface RestInitCallback {
    void onInit();
}
