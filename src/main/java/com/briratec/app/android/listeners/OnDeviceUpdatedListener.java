package com.briratec.app.android.listeners;

import com.briratec.app.util.PeripheralUtil;

/**
 * Told when the paired tracker model changes, so the view can show that device.
 */
public interface OnDeviceUpdatedListener {

    void onDeviceUpdated(PeripheralUtil.Device device);
}
