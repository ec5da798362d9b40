package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Web view for a solution article. It sits in a frame of its own (getLayout) that also holds a
 * full-screen toggle, and tells its listener when the reader reaches or leaves the end of the
 * article and when the toggle hides or shows the chrome.
 */
public class ArticleWebView extends WebView {

    private final FrameLayout layout;

    private ChromeVisibilityListener listener;

    private boolean chromeHidden = false;

    private boolean atEnd = false;

    public ArticleWebView(Context context) {
        super(context);
        // The article page calls its own script when it loads.
        getSettings().setJavaScriptEnabled(true);
        layout = new FrameLayout(context);
        layout.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The frame holding this view, which is what goes into the screen's layout.
     */
    public View getLayout() {
        return layout;
    }

    /**
     * Puts the full-screen toggle at the given gravity of the frame and reports to the listener.
     */
    public void attachListener(ChromeVisibilityListener listener, int gravity) {
        this.listener = listener;
        ImageView toggle = new ImageView(getContext());
        toggle.setImageResource(android.R.drawable.ic_menu_view);
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChrome();
            }
        });
        layout.addView(toggle, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    private void toggleChrome() {
        chromeHidden = !chromeHidden;
        if (chromeHidden) {
            listener.hideChrome();
        } else {
            listener.showChrome();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null) {
            return;
        }
        // The content height is in CSS pixels, so it is scaled to screen pixels first.
        int contentBottom = (int) (getContentHeight() * getResources().getDisplayMetrics().density);
        boolean end = t + getHeight() >= contentBottom - 1;
        if (end != atEnd) {
            atEnd = end;
            if (end) {
                listener.showVotingView();
            } else {
                listener.hideVotingView();
            }
        }
    }

    public boolean canHandleBack() {
        return canGoBack();
    }

    public void handleBack() {
        goBack();
    }

    /**
     * Pauses the page where WebView.onPause is not public yet, by calling it through reflection.
     */
    public void pauseLegacy() {
        try {
            WebView.class.getMethod("onPause").invoke(this);
        } catch (Exception e) {
            Log.e("MOBIHELP", "Exception occured", e);
        }
    }
}
