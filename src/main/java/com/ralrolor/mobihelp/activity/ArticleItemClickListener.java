/*
 * Forwards a tap on an article row to the activity. The activity opens the article by the
 * adapter's row id, not by the list position.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * Listener for article item click.
 * 
 */
class ArticleItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * The activity that owns the list. Every click is forwarded to it.
     */
    final SolutionArticleListActivity activity;

    ArticleItemClickListener(SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // For example, a tap on a row whose adapter id is 42 calls openArticle(42).
        activity.openArticle(id);
    }
}
