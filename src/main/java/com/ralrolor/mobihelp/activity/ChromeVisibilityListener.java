package com.ralrolor.mobihelp.activity;

/**
 * Told by ArticleWebView when the screen around the article should change: the voting panel when
 * the reader reaches or leaves the end of the article, and the chrome (action bar and title) when
 * the reader toggles full screen.
 */
public interface ChromeVisibilityListener {

    void showVotingView();

    void hideVotingView();

    void hideChrome();

    void showChrome();
}
