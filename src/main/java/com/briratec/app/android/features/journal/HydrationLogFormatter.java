/*
 * Formats and converts hydration values by passing them, with the user's units, to
 * NumberFormatterUtil's volume helpers. JournalType shares one instance among hydration, bottle
 * feeding and breast pumping.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;

import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.rest.User;

final class HydrationLogFormatter implements LogFormatter {
    @Override // com.briratec.app.android.features.journal.LogFormatter
    public String format(double value, Context context, User.Units units) {
        return NumberFormatterUtil.getVolumeJournalString(context, units, value);
    }

    @Override // com.briratec.app.android.features.journal.LogFormatter
    public double convert(double value, User.Units units) {
        return NumberFormatterUtil.getConvertedVolume(value, units);
    }
}
