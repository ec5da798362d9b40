/*
 * Creates the article list loader for the solution list screen and applies its result. When the
 * load finishes, it turns the error view on or off, hides the loading layout and refills the
 * activity's articles and allItems lists. It then gives allItems to the category adapter and
 * restores the grid state. A reset empties both lists and gives the empty list to the adapter.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.loader.ArticleListLoader;
import com.ralrolor.mobihelp.model.Article;

import java.util.List;

class ArticleListLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Article>> {
    final SolutionArticleListActivity activity;

    ArticleListLoaderCallbacks(SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<List<Article>> onCreateLoader(int id, Bundle args) {
        return new ArticleListLoader(activity);
    }

    @Override
    public void onLoadFinished(Loader<List<Article>> loader, List<Article> articles) {
        // Only a non-null empty list shows the error. A null result hides the error and leaves
        // both lists empty.
        if (articles != null && articles.isEmpty()) {
            activity.animateError(true);
        } else {
            activity.animateError(false);
        }
        if (!activity.isLoadingStopped()) {
            activity.hideLoadingLayout();
        }
        // Clearing first means each load replaces the previous contents instead of adding to them.
        activity.articles.clear();
        activity.allItems.clear();
        if (articles != null) {
            activity.articles.addAll(articles);
            // allItems gets only what filterFirstFiveArticles returns, while articles keeps the
            // full result.
            activity.allItems.addAll(SolutionArticleListActivity.filterFirstFiveArticles(articles));
        }

        // Update the data in category view array adapter
        activity.categoryAdapter.setArticles(activity.allItems);

        activity.restoreGridLayoutState();
    }

    @Override
    public void onLoaderReset(Loader<List<Article>> loader) {
        activity.articles.clear();
        activity.allItems.clear();
        activity.categoryAdapter.setArticles(activity.allItems);

    }
}
