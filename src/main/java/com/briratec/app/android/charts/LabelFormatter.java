/*
 * Turns a chart axis date and a data value into label text.
 */
package com.briratec.app.android.charts;

import java.util.Calendar;

public interface LabelFormatter {
    String formatXDate(Calendar ralativDate, int index, int divisor);

    String formatValue(double value);
}
