/*
 * Activity that only shows the heartrate tile layout, with no data or listeners attached, so the
 * layout can be viewed on its own.
 */
package com.briratec.app.android.debug;

import android.app.Activity;
import android.os.Bundle;

import com.briratec.app.android.R;

public class TestBaseTileActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.heartrate_tile_layout);

    }

}
