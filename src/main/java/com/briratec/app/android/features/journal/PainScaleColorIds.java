/*
 * Eleven colour resource ids indexed by value 0 to 10: green from 0 to 3, yellow at 4, orange from
 * 5 to 8 and red at 9 and 10, the same order as AnxietyScaleColorIds.
 */
package com.briratec.app.android.features.journal;

import com.briratec.app.android.R;

import java.util.ArrayList;

final class PainScaleColorIds extends ArrayList<Integer> {
    PainScaleColorIds() {
        add(Integer.valueOf(R.color.zero_green));
        add(Integer.valueOf(R.color.one_green));
        add(Integer.valueOf(R.color.two_green));
        add(Integer.valueOf(R.color.three_green));
        add(Integer.valueOf(R.color.four_yellow));
        add(Integer.valueOf(R.color.five_orange));
        add(Integer.valueOf(R.color.six_orange));
        add(Integer.valueOf(R.color.seven_orange));
        add(Integer.valueOf(R.color.eight_orange));
        add(Integer.valueOf(R.color.nine_red));
        add(Integer.valueOf(R.color.ten_red));
    }
}
