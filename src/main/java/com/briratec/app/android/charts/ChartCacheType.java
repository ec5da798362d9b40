package com.briratec.app.android.charts;

/**
 * The chart data strings that ChartCacheManager keeps, one per three-month chart request: the
 * activity data of get_charts and the sleep data of get_sleep. The constant name is the key.
 */
enum ChartCacheType {
    ACTIVITY_DATA,
    SLEEP_DATA
}
