/*
 * Eleven drawable ids indexed by value 0 to 10. Only even values have a face image; odd indices
 * hold -1 in place of a resource id, so a lookup must treat -1 as no image.
 */
package com.briratec.app.android.features.journal;

import com.briratec.app.android.R;

import java.util.ArrayList;

final class PainFaceDrawableIds extends ArrayList<Integer> {
    PainFaceDrawableIds() {
        add(Integer.valueOf(R.drawable.pain_face_0));
        add(Integer.valueOf(-1));
        add(Integer.valueOf(R.drawable.pain_face_2));
        add(Integer.valueOf(-1));
        add(Integer.valueOf(R.drawable.pain_face_4));
        add(Integer.valueOf(-1));
        add(Integer.valueOf(R.drawable.pain_face_6));
        add(Integer.valueOf(-1));
        add(Integer.valueOf(R.drawable.pain_face_8));
        add(Integer.valueOf(-1));
        add(Integer.valueOf(R.drawable.pain_face_10));
    }
}
