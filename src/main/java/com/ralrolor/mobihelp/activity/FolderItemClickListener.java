/*
 * Sends a tap on a folder row to the activity. The activity opens the folder by the adapter's row
 * id rather than by the row position.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;
import android.widget.AdapterView;

class FolderItemClickListener implements AdapterView.OnItemClickListener {
    final SolutionArticleListActivity activity;

    FolderItemClickListener(SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        activity.openFolder(id);

    }
}
