package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.ralrolor.mobihelp.cache.ArticleStore;
import com.ralrolor.mobihelp.model.Article;
import com.ralrolor.mobihelp.model.ArticleItem;
import com.ralrolor.mobihelp.model.Category;
import com.ralrolor.mobihelp.model.Folder;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads every cached article for the category list, grouped by folder, and loads again when the
 * store reports new articles (ArticleStore.notifyArticlesChanged).
 */
public class ArticleListLoader extends AsyncTaskLoader<List<Article>> {

    private List<Article> articles;

    private ForceLoadContentObserver observer;

    public ArticleListLoader(Context context) {
        super(context);
    }

    /**
     * Every article that sits in a folder, as an ArticleItem that knows its folder and category.
     * Folders come in category then folder position, and a folder's articles in their position,
     * so the articles of one folder are always next to each other.
     */
    static List<Article> loadArticles(ArticleStore store) {
        List<Article> result = new ArrayList<Article>();
        Cursor folders = store.getFoldersWithArticles();
        try {
            while (folders.moveToNext()) {
                Category category = new Category()
                        .setId(folders.getString(folders.getColumnIndex("category_id")))
                        .setName(folders.getString(folders.getColumnIndex("category_name")));
                Folder folder = new Folder()
                        .setId(folders.getString(folders.getColumnIndex("_id")))
                        .setName(folders.getString(folders.getColumnIndex("folder_name")))
                        .setPosition(folders.getString(folders.getColumnIndex("position")))
                        .setCategory(category);
                Cursor c = store.getArticlesInFolder(folder.getId());
                try {
                    while (c.moveToNext()) {
                        result.add(new ArticleItem().setFolder(folder)
                                .setId(c.getString(c.getColumnIndex("_id")))
                                .setFolderId(c.getString(c.getColumnIndex("folder_id")))
                                .setTitle(c.getString(c.getColumnIndex("title")))
                                .setDescription(c.getString(c.getColumnIndex("description"))));
                    }
                } finally {
                    c.close();
                }
            }
        } finally {
            folders.close();
        }
        return result;
    }

    @Override
    public List<Article> loadInBackground() {
        return loadArticles(new ArticleStore(getContext()));
    }

    @Override
    public void deliverResult(List<Article> data) {
        articles = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (observer == null) {
            observer = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(ArticleStore.ARTICLES_URI, true, observer);
        }
        // The loader manager keeps the last result for its callbacks, so a load runs only the
        // first time and after the articles changed.
        if (articles == null || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        articles = null;
        if (observer != null) {
            getContext().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
