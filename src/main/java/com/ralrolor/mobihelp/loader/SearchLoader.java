package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.ralrolor.mobihelp.cache.ArticleStore;
import com.ralrolor.mobihelp.model.Article;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads the articles of the article list: those matching a search term, those of one folder, or
 * those carrying any of the filter tags. Each query is narrowed to one folder when a folder id is
 * given (the category list's rows are folders); a null folder id means every folder.
 */
public class SearchLoader extends AsyncTaskLoader<List<Article>> {

    private final String searchTerm;

    private final boolean matchDescription;

    private final String folderId;

    private final List<String> tags;

    private List<Article> articles;

    /**
     * Articles whose title, or with matchDescription also whose text, holds the term (ignoring
     * case). A blank term matches every article.
     */
    public SearchLoader(Context context, String searchTerm, boolean matchDescription, String folderId) {
        super(context);
        this.searchTerm = searchTerm;
        this.matchDescription = matchDescription;
        this.folderId = folderId;
        this.tags = null;
    }

    public SearchLoader(Context context, String folderId) {
        this(context, null, false, folderId);
    }

    public SearchLoader(Context context, String folderId, ArrayList<String> tags) {
        super(context);
        this.searchTerm = null;
        this.matchDescription = false;
        this.folderId = folderId;
        this.tags = tags;
    }

    private boolean matches(Article article) {
        String term = searchTerm.trim().toLowerCase(Locale.getDefault());
        if (article.getTitle().toLowerCase(Locale.getDefault()).contains(term)) {
            return true;
        }
        // The text is HTML, so markup is dropped before matching.
        return matchDescription && article.getDescription().replaceAll("<[^>]*>", " ")
                .toLowerCase(Locale.getDefault()).contains(term);
    }

    @Override
    public List<Article> loadInBackground() {
        ArticleStore store = new ArticleStore(getContext());
        List<String> taggedIds = tags == null ? null : store.getArticleIdsByTags(tags);
        List<Article> result = new ArrayList<Article>();
        for (Article article : ArticleListLoader.loadArticles(store)) {
            if ((folderId == null || folderId.equals(article.getFolderId()))
                    && (taggedIds == null || taggedIds.contains(article.getId()))
                    && (searchTerm == null || matches(article))) {
                result.add(article);
            }
        }
        return result;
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
        if (articles == null) {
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
    }
}
