// Stand-in for the cocos2d-x game engine's Cocos2dxActivity: the Activity base of a game screen; the engine's render view is stood in by an empty frame, and no engine loop runs.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frame the engine's render view would fill.
        setContentView(new FrameLayout(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
