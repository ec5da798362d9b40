package com.ralrolor.mobihelp.activity;

import android.support.v7.widget.SearchView;

/**
 * Searches the articles as the query is typed, and again when it is submitted.
 */
class SearchQueryTextListener implements SearchView.OnQueryTextListener {
    final SolutionArticleListActivity activity;

    SearchQueryTextListener(SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        activity.searchArticles(query);
        // Submitting closes the keyboard and leaves the results on screen.
        activity.searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        activity.searchArticles(newText);
        return true;
    }
}
