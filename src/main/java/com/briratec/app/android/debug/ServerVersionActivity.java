/*
 * Debug screen showing the app version, the package name and the endpoint list URL built from
 * them, with a button that opens EndpointsListActivity for that URL.
 */
package com.briratec.app.android.debug;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.briratec.app.android.R;

public class ServerVersionActivity extends Activity {

    private String getPlistUrl() {
                // The whole base URL goes in as a path, so the builder percent-encodes characters
                // such as the colon. Decoding the final string turns those escapes back, giving
                // the base URL followed by the type, app_version and app_bundle_id query
                // parameters.
                Uri uri = new Uri.Builder()
                .path("https://config-list.example/plist")
                .appendQueryParameter("type", "URL")
                .appendQueryParameter("app_version", "3.2.1197p")
                .appendQueryParameter("app_bundle_id", getPackageName())
                .build();
        return Uri.decode(uri.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_version_layout);

        ((TextView) findViewById(R.id.debug_app_version)).setText("3.2.1197p");
        ((TextView) findViewById(R.id.debug_app_bundle_id)).setText(getPackageName());
        ((TextView) findViewById(R.id.debug_plist_url)).setText(getPlistUrl());
        findViewById(R.id.debug_endpoints).setOnClickListener(v -> {
            Intent endpointsActivityIntent = new Intent(ServerVersionActivity.this,
                    EndpointsListActivity.class);
            endpointsActivityIntent.putExtra(EndpointsListActivity.PLIST_URL, getPlistUrl());
            startActivity(endpointsActivityIntent);
        });
    }
}
