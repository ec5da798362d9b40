package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.ralrolor.mobihelp.cache.ArticleStore;

/**
 * Loads one cached article (its title and description) by id.
 */
public class ArticleCursorLoader extends CursorLoader {

    private final String articleId;

    public ArticleCursorLoader(Context context, String articleId) {
        super(context);
        this.articleId = articleId;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = new ArticleStore(getContext()).getArticleById(articleId);
        // Counting fills the cursor here, off the main thread.
        cursor.getCount();
        return cursor;
    }
}
