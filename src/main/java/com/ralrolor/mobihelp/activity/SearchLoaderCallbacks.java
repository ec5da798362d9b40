/*
 * Creates and handles the search loader for the list activity. onCreateLoader picks the
 * SearchLoader form from the first key it finds in args, checking searchKey, then folderId, then
 * tags. If none is found, it searches the selected folder. When results arrive, it hides the
 * loading layout, turns the error view on or off and copies the results into searchResults before
 * calling onSearchResultsLoaded. Screens opened from a notification take extra paths when the
 * result is empty or holds a single article.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.loader.SearchLoader;
import com.ralrolor.mobihelp.model.Article;

import java.util.ArrayList;
import java.util.List;

class SearchLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Article>> {

    final SolutionArticleListActivity activity;

    SearchLoaderCallbacks(SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<List<Article>> onCreateLoader(int id, Bundle args) {
        // If args is null or has none of the three keys, the last line builds a loader for
        // selectedFolderId.
        if (args != null) {
            if (args.containsKey("searchKey")) {
                String searchTerm = args.getString("searchKey");
                // A search-term query is combined with the folder currently selected in the
                // activity.
                return new SearchLoader(activity, searchTerm, true,
                        activity.selectedFolderId);
            } else if (args.containsKey("folderId")) {
                String folderId = args.getString("folderId");
                return new SearchLoader(activity, folderId);
            } else if (args.containsKey("tags")) {
                // Set before the loader is built, so the activity is in tags-search state
                // before any results arrive.
                activity.filteredByTags = true;
                String folderId = activity.selectedFolderId;
                ArrayList<String> tags = args.getStringArrayList("tags");
                // Tags are combined with the activity's selectedFolderId, not with a folder id
                // from args.
                return new SearchLoader(activity, folderId, tags);

            }
        }
        return new SearchLoader(activity, activity.selectedFolderId);
    }

    @Override
    public void onLoadFinished(Loader<List<Article>> loader, List<Article> articles) {
        // Animates loading complete
        if (!activity.isLoadingStopped()) {
            activity.hideLoadingLayout();
        }
        if (articles != null && articles.isEmpty()) {
            // From a notification, an empty result clears the tag filter and restarts loader 111
            // with the category callbacks. It returns before searchResults is changed.
            if (activity.fromNotification) {
                activity.filteredByTags = false;
                activity.supportInvalidateOptionsMenu();
                activity.getSupportLoaderManager().restartLoader(111, null,
                        activity.categoryLoaderCallbacks);
                activity.supportInvalidateOptionsMenu();
                return;
            } else {
                activity.animateError(true);
            }
        } else {
            // From a notification, exactly one non-null result finishes this activity and opens
            // that article. For example, an id of "42" opens article 42, and an id that is not a
            // decimal number makes parseLong throw.
            if (activity.fromNotification && articles.size() == 1) {
                if (articles.get(0) != null) {
                    activity.finish();
                    activity.openArticle(Long.parseLong(articles.get(0).getId()));
                }
            }
            activity.animateError(false);
        }
        // The empty notification case has already returned, so this runs only after results that
        // are not empty.
        if (activity.fromNotification) {
            activity.onNotificationSearchFinished();
        }
        // Clearing and then adding replaces the previous search results with this load's results.
        activity.searchResults.clear();
        activity.searchResults.addAll(articles);
        activity.onSearchResultsLoaded();
    }

    @Override
    public void onLoaderReset(Loader<List<Article>> loader) {
        // This only notifies the adapter. Unlike onLoadFinished, it does not call
        // onSearchResultsLoaded.
        activity.searchResults.clear();
        activity.articleAdapter.notifyDataSetChanged();
    }

}
