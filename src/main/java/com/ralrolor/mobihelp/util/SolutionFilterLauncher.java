/*
 * Builder that opens a solution list activity with an optional tag filter. Callers chain addTags,
 * setActivityClass and setClearTask, then call launch. launch writes the tags as a JSON array into
 * MobihelpSettings under "TAGS_FOR_FILTERED_SOLUTIONS", or removes that key when there are none.
 * It also saves the clear-task flag there, then starts the activity.
 */
package com.ralrolor.mobihelp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralrolor.mobihelp.activity.SolutionArticleListActivity;

import java.util.ArrayList;

import org.json.JSONArray;

public class SolutionFilterLauncher {
    private final Context context;
    private final MobihelpSettings prefs;

    private boolean clearTask = false;

    private Class activityClass = SolutionArticleListActivity.class;

    private ArrayList tags = new ArrayList();

    public SolutionFilterLauncher(Context context) {
        this.context = context;
        this.prefs = new MobihelpSettings(context);
    }

    @SuppressWarnings("unchecked")
    public static JSONArray toJsonArray(Context context, ArrayList tags) {
        // Returns null for a null or empty list; launch calls it only with at least one tag.
        if(tags == null || tags.size() == 0){
            return null;
        }
        return new JSONArray(tags);
    }

    public SolutionFilterLauncher setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
        return this;
    }

    @SuppressWarnings("unchecked")
    public SolutionFilterLauncher addTags(ArrayList tags) {
        // Elements must be Strings. Blank ones are dropped and duplicates are skipped by exact
        // match, so adding ["a", " ", "a", " a"] keeps "a" and " a".
        if(tags != null && tags.size() > 0){
            for (final Object item : tags) {
                final String tag = (String) item;
                if(tag.trim().isEmpty())
                    continue;
                if(!this.tags.contains(tag))
                    this.tags.add(tag);
            }
        }
        return this;
    }
    
    public Class getActivityClass() {
        return activityClass;
    }

    public void launch() {
        final Intent intent = new Intent(context, getActivityClass());
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Removing the key when there are no tags keeps a filter from an earlier launch from
        // carrying over.
        if (tags.size() > 0) {
            prefs.putJsonArray("TAGS_FOR_FILTERED_SOLUTIONS",
                    toJsonArray(context, tags));
        } else {
            prefs.remove("TAGS_FOR_FILTERED_SOLUTIONS");
        }

        prefs.setClearTask(clearTask);
        context.startActivity(intent);
    }

    public SolutionFilterLauncher setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
        return this;
    }
}
