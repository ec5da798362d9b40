package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.ralrolor.mobihelp.model.ArticleItem;
import com.ralrolor.mobihelp.model.Folder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of the category list: one folder per row, in the order its articles come, each with the
 * titles of those articles as the row's preview. The folders are kept in the list given here.
 */
public class SolutionSource {

    private final List rows;

    private final Map<String, List<String>> titles = new HashMap<String, List<String>>();

    public SolutionSource(Context context, List rows) {
        this.rows = rows;
    }

    /**
     * Rebuilds the rows from the given articles, which are ArticleItems grouped by folder.
     */
    @SuppressWarnings("unchecked")
    public void setArticles(List articles) {
        rows.clear();
        titles.clear();
        for (Object item : articles) {
            ArticleItem article = (ArticleItem) item;
            Folder folder = article.getFolder();
            if (!titles.containsKey(folder.getId())) {
                rows.add(folder);
                titles.put(folder.getId(), new ArrayList<String>());
            }
            titles.get(folder.getId()).add(article.getTitle());
        }
    }

    public int size() {
        return rows.size();
    }

    public Folder getFolder(int position) {
        return (Folder) rows.get(position);
    }

    public String getPreview(int position) {
        return TextUtils.join(", ", titles.get(getFolder(position).getId()));
    }
}
