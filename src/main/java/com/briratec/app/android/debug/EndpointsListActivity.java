/*
 * Debug screen that fetches a JSON object mapping endpoint names to URLs and lists them. onCreate
 * reads the URL from the launching intent and starts a GET through the REST service. The result
 * callback turns every key into an Endpoint, appends each one to the shared list and installs the
 * adapter. Tapping a row opens that endpoint's URL with a view intent, and the framework is
 * started in onStart and stopped in onStop.
 */
package com.briratec.app.android.debug;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.briratec.BriratecFramework;
import com.briratec.app.android.R;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.rest.IntentParams;
import com.briratec.rest.BriratecRestService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EndpointsListActivity extends ListActivity {

    public static final String PLIST_URL = "plistUrl";
    private static final String TAG = "EndpointsListActivity";
    /**
     * Only the success callback fills this list before handing it to the adapter, and each
     * successful response appends to it rather than replacing it.
     */
    private final ArrayList<Endpoint> endpointArrayList = new ArrayList<>();
    private ProgressBar progressBar;

    public class Endpoint {
        public final String key;
        public final String url;
        public String version;

        public Endpoint(String key, String url) {
            this.key = key;
            this.url = url;
            // The version label is derived here at construction, so every Endpoint has it set
            // before the adapter shows it.
            getVersion();
        }

        private void getVersion() {
            final Uri uri = Uri.parse(url);
            String endpointHost = uri.getHost();
            // Only hosts containing a digit get a V label, built from the digits at the very start
            // of the host. Host 12.api.example gives V12, while a host such as api2.example passes
            // the check but stops at its first letter and gives just V. Hosts without digits, and
            // URLs with no host, show the full URL instead.
            if (endpointHost != null && endpointHost.matches(".*\\d+.*")) {
                StringBuilder version = new StringBuilder();
                char[] urlChars = endpointHost.toCharArray();
                for (char c : urlChars) {
                    if (Character.isDigit(c))
                        version.append(c);
                    else
                        break; // only the leading digits of the host are used
                }
                this.version = "V" + version.toString();
            } else {
                this.version = url;
            }
        }
    }

    private void getEndpointsList(String plistUrl) {
        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), this) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                final String responseBody = BriratecRestService.getResponseStringFromBundle(resultData);
                // Any other status skips parsing and only logs the code and body. The progress bar
                // is hidden only on this path.
                if (resultCode == HttpURLConnection.HTTP_OK) {
                    try {
                        progressBar.setVisibility(View.INVISIBLE);
                        JSONObject endpointsJson = new JSONObject(responseBody);
                        Iterator<String> keys = endpointsJson.keys();
                        // getString turns non-string values into text. A JSONException here stops
                        // the loop before the adapter is set, so entries added so far stay in the
                        // list but are not shown.
                        while (keys.hasNext()) {
                            final String key = keys.next();
                            final String url = endpointsJson.getString(key);
                            Endpoint point = new Endpoint(key, url);
                            endpointArrayList.add(point);
                        }
                        EndpointsAdapter adapter = new EndpointsAdapter(EndpointsListActivity.this, endpointArrayList);
                        setListAdapter(adapter);

                    } catch (JSONException e) {
                        // Broken JSON response?
                        Crashlytics.getInstance().core.logException(e);
                    }
                } else {
                    String message = "Get endpoint list failed with result " + resultCode;
                    message += ", body " + BriratecRestService.getResponseStringFromBundle(resultData);
                    Log.e(TAG, message);
                }
            }
        };

        ContentValues headers = new ContentValues();

        Intent intentToGetEndpoints = BriratecRestService.buildGetIntent(new IntentParams.Builder(
                this, plistUrl, resultReceiver).cls(BriratecRestService.class).headervalues(headers)
                .build());
        startService(intentToGetEndpoints);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.endpoints_list_layout);

        progressBar = (ProgressBar) findViewById(R.id.endpoints_list_progressBar);
        Bundle extras = getIntent().getExtras();
        // Expects the launching intent to carry the PLIST_URL extra, which ServerVersionActivity
        // supplies.
        String plistUrl = extras.getString(PLIST_URL);
        getEndpointsList(plistUrl);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter holds Endpoint items, so this cast matches what getEndpointsList installed.
        // ACTION_VIEW lets the system pick an app able to open the URL.
        final Endpoint point = (Endpoint) getListAdapter().getItem(position);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(point.url));
        startActivity(browserIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        BriratecFramework.startFramework("API_KEY_PLACEHOLDER", this);
    }

    @Override
    protected void onStop() {
        // Stopping the framework before super.onStop mirrors onStart, which starts it after
        // super.onStart.
        BriratecFramework.stopFramework(this);
        super.onStop();
    }
}
