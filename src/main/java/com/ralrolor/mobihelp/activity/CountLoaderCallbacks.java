/*
 * Runs a CountLoader for the list activity and hands the Integer it delivers to onCountLoaded. A
 * reset changes nothing.
 */
package com.ralrolor.mobihelp.activity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.ralrolor.mobihelp.loader.CountLoader;

class CountLoaderCallbacks implements LoaderManager.LoaderCallbacks<Integer> {

    final SolutionArticleListActivity activity;

    CountLoaderCallbacks(SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle bundle) {
        return new CountLoader(activity);
    }

    @Override
    public void onLoadFinished(Loader<Integer> loader, Integer count) {
        // count is forwarded exactly as the loader delivered it, with no null check here.
        activity.onCountLoaded(count);
    }

    /**
     * None of the count is stored here, so there is nothing to clear on reset.
     */
    @Override
    public void onLoaderReset(Loader<Integer> loader) {
        // do nothing
    }
}
