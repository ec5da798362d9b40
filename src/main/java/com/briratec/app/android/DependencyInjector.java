/*
 * Declares the shared components an activity hands to its fragments: pairing, charts, journal, URL
 * resolution and feedback; the sign-in activity supplies only the URL resolver.
 */
package com.briratec.app.android;

import com.briratec.app.android.charts.ChartUtil;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.android.pairing.PairingManager;
import com.briratec.app.feedback.Feedback;
import com.briratec.rest.AppUrlResolver;

/**
 * Simple dependency injection interface supplying shared app components.
 */
public interface DependencyInjector {

    PairingManager getPairingManager();

    ChartUtil getChartUtil();

    JournalManager getJournalManager();

    AppUrlResolver getUrlResolver();

    Feedback getFeedback();

}
