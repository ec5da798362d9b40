/*
 * Keeps the list activity in step with the search action view. Expanding turns search on, puts a
 * single space in the query when results are filtered by tags, and shows the article list.
 * Collapsing turns search off, resets the list and grid state and returns to the category list.
 * Both paths then update the Contact Us menu item.
 */
package com.ralrolor.mobihelp.activity;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {
    final SolutionArticleListActivity activity;

    SearchExpandListener(SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        activity.setSearchExpanded(false);
        // Re-initialize view
        activity.refreshListState();

        activity.restoreGridLayoutState();

        // Hide the search result list
        activity.showCategoryList();
        activity.updateContactUsMenuItem();
        // Returning true lets the menu item collapse.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        activity.setSearchExpanded(true);
        // The action view is cast only when it really is an appcompat SearchView.
        if (activity.filteredByTags && MenuItemCompat.getActionView(item) instanceof SearchView) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            activity.searchView = searchView;
            // The false argument sets the one-space text without submitting the query.
            activity.searchView.setQuery(" ", false);
        }
        activity.setDefaultSearchViewHintColor();
        activity.onSearchResultsLoaded();
        // Show the search list
        activity.showArticleList();
        activity.updateContactUsMenuItem();

        // Returning true lets the menu item expand.
        return true;
    }
}
