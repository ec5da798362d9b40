/*
 * Callback that receives a Calendar when the selected time changes.
 */
package com.briratec.app.android.listeners;

import java.util.Calendar;

public interface YearViewPagerListener {
  void onTimeChanged(Calendar calendar);
}
