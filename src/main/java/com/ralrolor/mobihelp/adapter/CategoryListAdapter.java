package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The category list: one row per folder with its name and a preview of its first articles. A
 * row's id is its folder's id.
 */
public class CategoryListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    private final int resource;

    private final SolutionSource source;

    public CategoryListAdapter(Context context, int resource, SolutionSource source) {
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.source = source;
    }

    /**
     * Shows the given articles, ArticleItems grouped by folder, as folder rows.
     */
    public void setArticles(List articles) {
        source.setArticles(articles);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return source.size();
    }

    @Override
    public Object getItem(int position) {
        return source.getFolder(position);
    }

    @Override
    public long getItemId(int position) {
        return Long.parseLong(source.getFolder(position).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(source.getFolder(position).getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(source.getPreview(position));
        return view;
    }
}
