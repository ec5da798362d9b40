/*
 * Binds a list of endpoints to rows of the endpoint_item layout, showing each endpoint's key and
 * its derived version text. getView recycles row views and keeps their two TextViews in a
 * ViewHolder stored as the row's tag, so the lookups happen only when a row is first inflated.
 */
package com.briratec.app.android.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.briratec.app.android.R;

import java.util.List;

class EndpointsAdapter extends ArrayAdapter<EndpointsListActivity.Endpoint> {
    private final List<EndpointsListActivity.Endpoint> endpoints;

    public EndpointsAdapter(Context context, List<EndpointsListActivity.Endpoint> endpoints) {
        super(context, R.layout.endpoint_item, endpoints);
        this.endpoints = endpoints;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EndpointsListActivity.Endpoint endpoint = getItem(position);
        ViewHolder viewHolder;

        // A null convertView means no recycled row is available. The new row is inflated with
        // attachToRoot false because the ListView adds it itself, and its holder is saved as the
        // tag that later reuse reads back.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.endpoint_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.keyView = (TextView) convertView.findViewById(R.id.endpointKey);
            viewHolder.versionView = (TextView) convertView.findViewById(R.id.endpointVersion);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.keyView.setText(endpoint.key);
        viewHolder.versionView.setText(endpoint.version);

        return convertView;
    }

    // ViewHolder pattern:
    // Cache the Views and related objects in a previously inflated layout so they don't have to be
    // repeatedly looked-up or allocated.
    private static class ViewHolder {
        public TextView keyView;
        public TextView versionView;
    }
}
