/*
 * Eleven colour resource ids indexed by value 0 to 10, in the reverse order of PainScaleColorIds:
 * red at 0 and 1, orange from 2 to 5, yellow at 6 and green from 7 to 10, so a higher value gets a
 * greener colour.
 */
package com.briratec.app.android.features.journal;

import com.briratec.app.android.R;

import java.util.ArrayList;

final class SleepQualityScaleColorIds extends ArrayList<Integer> {
    SleepQualityScaleColorIds() {
        add(Integer.valueOf(R.color.ten_red));
        add(Integer.valueOf(R.color.nine_red));
        add(Integer.valueOf(R.color.eight_orange));
        add(Integer.valueOf(R.color.seven_orange));
        add(Integer.valueOf(R.color.six_orange));
        add(Integer.valueOf(R.color.five_orange));
        add(Integer.valueOf(R.color.four_yellow));
        add(Integer.valueOf(R.color.three_green));
        add(Integer.valueOf(R.color.two_green));
        add(Integer.valueOf(R.color.one_green));
        add(Integer.valueOf(R.color.zero_green));
    }
}
