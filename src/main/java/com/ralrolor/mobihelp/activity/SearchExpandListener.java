package com.ralrolor.mobihelp.activity;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.ralrolor.mobihelp.util.ViewUtils2;

class SearchExpandListener implements MenuItemCompat.OnActionExpandListener {
    final SolutionArticleListActivity activity;

    SearchExpandListener(SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        activity.setSearchExpanded(false);
        activity.setListItemClick(true);
        // Re-initialize view
        activity.initView();

        activity.restoreGridLayoutState();

        // Hide the search result list
        ViewUtils2.hide(activity.getSearchResultListView());
        // When fromAppstore() is true, the toggle is left untouched on both collapse and expand.
        if (!activity.fromAppstore()) {
            ViewUtils2.hide(activity.getActionBarLystViewToggle());
        }
        activity.updateSearchMenuState();
        // Returning true lets the action view collapse.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        activity.setSearchExpanded(true);
        // Only for a tags search is the view stored and given a one-space query. Passing false
        // keeps that query from being submitted.
        if (activity.isTagsSearch() && MenuItemCompat.getActionView(item) instanceof SearchView) {
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
            activity.setSearchView(searchView);
            activity.getSearchView().setQuery(" ", false);
        }
        activity.setDefaultSearchViewHintColor();
        activity.onSearchResultsLoaded();
        // Show the search list
        ViewUtils2.show(activity.getSearchResultListView());
        if (!activity.fromAppstore()) {
            ViewUtils2.show(activity.getActionBarLystViewToggle());
        }
        activity.updateSearchMenuState();

        // Returning true lets the action view expand.
        return true;
    }
}
