/*
 * Shows articles and section headers in one list. A header's position counts articles only, so its
 * row is its position plus the number of headers before it. headerAt and articleAt map rows both
 * ways by walking the headers in order, and every list callback goes through them. Headers must
 * therefore be sorted by position. Two view types keep recycled header and article views apart.
 */
package com.ralrolor.mobihelp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrolor.mobihelp.model.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * The article list: article titles, with section headers between them. A header row can't be
 * clicked; an article row's id is the article's id.
 */
public class ArticleListAdapter extends BaseAdapter {

    private static final int TYPE_ARTICLE = 0;

    private static final int TYPE_HEADER = 1;

    private final LayoutInflater inflater;

    private final List articles;

    /**
     * Empty until setSectionHeaders is called, so the list then shows articles only.
     */
    private List<SectionHeader> headers = new ArrayList<SectionHeader>();

    public ArticleListAdapter(Context context, List articles) {
        this.inflater = LayoutInflater.from(context);
        this.articles = articles;
    }

    /**
     * Headers in the order of their positions, which count articles only.
     */
    public void setSectionHeaders(List<SectionHeader> headers) {
        this.headers = headers;
        notifyDataSetChanged();
    }

    // The header shown at this row, or null for an article row.
    private SectionHeader headerAt(int row) {
        // Example: headers at positions 0 and 2 sit at rows 0 and 3, with articles 0 and 1 at rows
        // 1 and 2 and article 2 at row 4.
        int shift = 0;
        for (SectionHeader header : headers) {
            int headerRow = header.getPosition() + shift;
            if (headerRow == row) {
                return header;
            }
            // Headers are in order, so once one lies past the row, no later header can match.
            if (headerRow > row) {
                break;
            }
            shift++;
        }
        return null;
    }

    // The article shown at this row, which must not be a header row.
    private Article articleAt(int row) {
        int shift = 0;
        for (SectionHeader header : headers) {
            // Counts the headers above the row. For row 4 with headers at positions 0 and 2, the
            // shift reaches 2 and the article is index 2.
            if (header.getPosition() + shift >= row) {
                break;
            }
            shift++;
        }
        return (Article) articles.get(row - shift);
    }

    @Override
    public int getCount() {
        // Each header adds one row to the articles.
        return articles.size() + headers.size();
    }

    @Override
    public Object getItem(int position) {
        SectionHeader header = headerAt(position);
        return header != null ? header : articleAt(position);
    }

    @Override
    public long getItemId(int position) {
        // A header row gets -1; isEnabled also refuses header rows.
        return headerAt(position) != null ? -1 : Long.parseLong(articleAt(position).getId());
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return headerAt(position) != null ? TYPE_HEADER : TYPE_ARTICLE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return headers.isEmpty();
    }

    @Override
    public boolean isEnabled(int position) {
        return headerAt(position) == null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SectionHeader header = headerAt(position);
        if (header != null) {
            // A recycled view here is always a header view, because getItemViewType separates the
            // two kinds.
            TextView view = (TextView) (convertView != null ? convertView
                    : inflater.inflate(android.R.layout.preference_category, parent, false));
            view.setText(header.getTitle());
            return view;
        }
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(articleAt(position).getTitle());
        return view;
    }
}
