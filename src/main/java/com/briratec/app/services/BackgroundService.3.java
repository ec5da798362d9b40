package com.briratec.app.services;
import android.app.Service;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.features.settings.BabySettingsListener;
import com.briratec.app.android.receivers.FitReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.offload.FileOffloader;
import com.briratec.sdk.PeripheralDelegate;

/**
 * An Android Service that is also each of these listener and receiver types, so it can be passed
 * wherever one is expected.
 */
public class BackgroundService extends Service implements PeripheralDelegate, HeartRateReceiver,
        DependencyInjector, FitReceiver, BabySettingsListener, FileOffloader.FileOffloadListener {

}
