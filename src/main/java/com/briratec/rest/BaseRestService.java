/*
 * Runs REST calls as Android service work driven by Intents. The static build methods pack the URL
 * key, suffix, request type, body, content types, extra headers, user fields and optional timeouts
 * into an Intent. onHandleIntent unpacks it on the service's worker thread, reloads any body that
 * was parked in a file, builds a Webb request on one shared static Webb instance, sends it and
 * reports the HTTP status and body through the caller's ResultReceiver. The file read-back must
 * happen before the request is built, since the body is taken from the extras. WebbException and
 * NullPointerException, including those raised here for missing extras, become a RESULT_CANCELED
 * reply carrying a message.
 */
package com.briratec.rest;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.goebl.david.Request;
import com.goebl.david.Response;
import com.goebl.david.Webb;
import com.goebl.david.WebbException;

import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

/**
 * REST CLIENT SIDE WEB SERVICE
 *
 * Sends async RESTful web-requests, with static helper methods for building endpoint-specific intents.
 */
public class BaseRestService extends IntentService {

    private static final String TAG = "BaseRestService";

    /**
     * Header name also used by AppUrlResolver when it attaches the user authorization value to
     * WebView loads and connections.
     */
    public static final String AUTHORIZATION = "Authorization";

    /**
     * Optional; when the extra is absent, both handleResponse and sendFailureResponse skip
     * sending, so the result is dropped.
     */
    public final static String INTENT_RESULT_RECEIVER = "resultReceiver";

    /**
     * Key looked up in the RootUrl map; a key with no entry makes getURLFromIntent throw
     * NullPointerException, which handleIntent reports as a failure.
     */
    public final static String INTENT_SERVICE_URL_KEY = "serviceUrl";

    /**
     * Appended to the already resolved URL, not to the key. AppUrlResolver.getUrl(appUrl, suffix)
     * instead appends the suffix to the key before the lookup.
     */
    static final String INTENT_SERVICE_PARAM_SUFFIX = "paramSuffix";

    static final String INTENT_REQUEST_TYPE = "requestType";

    /**
     * Holds a String or a byte[], matching INTENT_REQUEST_CONTENT_TYPE.
     */
    static final String INTENT_REQUEST_BODY = "requestBody";

    static final String INTENT_REQUEST_CONTENT_TYPE = "requestContentType";

    /**
     * Optionally, the request body can be stored in a file (see moveBodyIntoFile)
     * and is read back into the intent before the request is sent.
     */
    public final static String INTENT_CONTENTS_FILENAME = "filename";

    /**
     * Chooses between asString and asBytes in performRequest, and the bundle key under which a
     * successful body is returned.
     */
    static final String INTENT_RESPONSE_TYPE = "responseType";

    /**
     * The handled intent is echoed back in the result bundle so the receiver can tell which
     * request a reply belongs to.
     */
    public final static String ORIGINAL_INTENT = "originalIntent";

    /**
     * Holds a ContentValues; each entry becomes a request header through addRequestHeaders.
     */
    static final String INTENT_HEADER_VALUES = "headerValues";

    static final String USER_ID = "user_id";
    static final String USER_ACCESS_TOKEN = "user_access_token";

    static final String EXPIRES = "expires";

    /**
     * Stored only when IntentParams supplies a value, so handleIntent falls back to the 10000 ms
     * defaults otherwise.
     */
    private static final String INTENT_CONNECT_TIMEOUT = "connectTimeout";
    private static final String INTENT_READ_TIMEOUT = "readTimeout";

    private static final int CONNECT_TIMEOUT = 10000; // = 10 sec
    private static final int READ_TIMEOUT = 10000; // = 10 sec

    /**
     * POST and PUT carry a request body, GET and DELETE do not.
     */
    public enum RequestType {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * Helper method used when constructing the Intent
     **/
    public static Intent buildPostIntent(IntentParams intentParams) {
        // The body and content type are placed first, then the request type marks the intent as a
        // POST.
        Intent postWithBody = buildIntentWithBody(intentParams);
        postWithBody.putExtra(INTENT_REQUEST_TYPE, RequestType.POST);
        return postWithBody;
    }

    public static Intent buildPutIntent(IntentParams intentParams) {
        Intent putIntent = buildIntentWithBody(intentParams);
        putIntent.putExtra(INTENT_REQUEST_TYPE, RequestType.PUT);
        return putIntent;
    }

    private static Intent buildIntentWithBody(IntentParams intentParams) {
        Intent postWithBody = buildIntent(intentParams);
        try {
            // A null content type makes this switch throw NullPointerException, which the
            // ClassCastException handler below does not catch.
            switch (intentParams.getRequestBodyContentType()) {
                case BYTE_ARRAY: {
                    final byte[] payload = (byte[]) intentParams.getPayload();
                    postWithBody.putExtra(INTENT_REQUEST_BODY, payload);
                    break;
                }
                // Every content type other than BYTE_ARRAY is treated as a String payload.
                case STRING:
                default: {
                    final String payload = (String) intentParams.getPayload();
                    postWithBody.putExtra(INTENT_REQUEST_BODY, payload);
                }
            }
        } catch (ClassCastException e) {
            // Only a non-null payload of the wrong class reaches this branch, because casting null
            // never throws, so getPayload().getClass() is safe here. The exception is rethrown
            // unchecked, so the mismatch fails when the intent is built, not later in the service.
            Log.e("BaseRESTService", "ClassCastException in buildPostIntent: requestBodyContentType (" +
                    intentParams.getRequestBodyContentType() + ") does not match payload type (" +
                    intentParams.getPayload().getClass().getName() + ")");
            throw new RuntimeException(e);
        }
        return postWithBody;
    }

    public static Intent buildDeleteIntent(IntentParams intentParams) {
        Intent postWithBody = buildIntent(intentParams);
        postWithBody.putExtra(INTENT_REQUEST_TYPE, RequestType.DELETE);
        return postWithBody;
    }

    public static Intent buildGetIntent(IntentParams intentParams) {
        Intent getIntent = buildIntent(intentParams);
        getIntent.putExtra(INTENT_REQUEST_TYPE, RequestType.GET);
        return getIntent;
    }

    /**
     * The user fields are added by BriratecRestService.addUserFields. Timeouts are unboxed only
     * when present, leaving the service defaults in force otherwise.
     */
    private static Intent buildIntent(IntentParams intentParams) {
        Intent intent = new Intent(intentParams.getContext(), intentParams.getCls());
        intent.putExtra(INTENT_SERVICE_URL_KEY, intentParams.getUrlKey());
        intent.putExtra(INTENT_SERVICE_PARAM_SUFFIX, intentParams.getParamSuffix());
        intent.putExtra(INTENT_RESULT_RECEIVER, intentParams.getResultReceiver());
        intent.putExtra(INTENT_RESPONSE_TYPE, intentParams.getResponseContentType());
        intent.putExtra(INTENT_REQUEST_CONTENT_TYPE, intentParams.getRequestBodyContentType());
        intent.putExtra(INTENT_HEADER_VALUES, intentParams.getHeaderValues());
        BriratecRestService.addUserFields(intent, intentParams.getUser());
        if (intentParams.getConnectTimeout() != null) {
            intent.putExtra(INTENT_CONNECT_TIMEOUT, intentParams.getConnectTimeout().intValue());
        }
        if (intentParams.getReadTimeout() != null) {
            intent.putExtra(INTENT_READ_TIMEOUT, intentParams.getReadTimeout().intValue());
        }
        return intent;
    }

    /**
     * Move the request body out of the intent into a file, depending on content-type
     */
    public static Intent moveBodyIntoFile(Context context, Intent intent, String filename) {
        // Missing content type defaults to STRING, the same default readFileIntoIntent uses, so
        // the file is read back in the form it was written.
        ContentType requestType = (ContentType) intent.getSerializableExtra(INTENT_REQUEST_CONTENT_TYPE);
        if (requestType == null) {
            requestType = ContentType.STRING; // default
        }
        switch (requestType) {
            case STRING:
                InternalStorageUtil.storeStringToFile(context, filename,
                        intent.getStringExtra(INTENT_REQUEST_BODY));
                break;
            case BYTE_ARRAY:
                InternalStorageUtil.overwriteByteArrayToFile(context, filename,
                        intent.getByteArrayExtra(INTENT_REQUEST_BODY));
                break;
        }
        // With the body removed and the filename set, handleIntent reloads the body from the file
        // and then deletes it, so each stored file serves one request.
        intent.removeExtra(INTENT_REQUEST_BODY);
        intent.putExtra(INTENT_CONTENTS_FILENAME, filename);
        return intent;
    }

    public static String getResponseStringFromBundle(Bundle bundle) {
        // Reads the key that ContentType.STRING.addToBundle writes. Error bodies and failure
        // messages are also returned under this key.
        return bundle.getString(ContentType.STRING.getBundleKey());
    }

    public static byte[] getResponseByteArrayFromBundle(Bundle bundle) {
        return bundle.getByteArray((ContentType.BYTE_ARRAY.getBundleKey()));
    }

    /**
     * One Webb instance serves every intent. The static block installs the TLS socket factory once
     * at class load; if that fails, it only logs, and the instance is used without it.
     */
    private static final Webb webb = Webb.create();
    static {
        try {
            webb.setSSLSocketFactory(new TlsSocketFactory());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(TAG, "Failure to enable TLS 1.1 and 1.2");
        }
    }

    /**
     * Delegate construction to subclasses.
     *
     * @param name the service's name
     */
    BaseRestService(String name) {
        // Package-private so subclasses can pass their own worker name to IntentService.
        super(name);
    }

    /**
     * Android creates declared services through a public no-argument constructor, which this one
     * provides.
     */
    public BaseRestService() {
        this(TAG);
    }

    /**
     * Subclasses override this to label the error logs in handleIntent. The "Sending" debug line
     * always uses TAG.
     */
    protected String getTag() {
        return "BaseRestService";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one intent at a time, so requests from
        // this service run one after another.
        handleIntent(this, getTag(), intent);
    }

    private static void handleIntent(Context context, String tag, Intent intent) {
        // Read before the try so both catch branches can still reply to the caller.
        ResultReceiver resultReceiver = intent.getParcelableExtra(INTENT_RESULT_RECEIVER);
        try {
            // after deleting the file, it can only be re-read via the data in the intent
            readFileIntoIntent(context, tag, intent);

            // build HTTP request
            Request request = getRequestFromIntent(intent);
            // Falls back to the 10000 ms constants when buildIntent stored no timeout.
            request.connectTimeout(intent.getIntExtra(INTENT_CONNECT_TIMEOUT, CONNECT_TIMEOUT));
            request.readTimeout(intent.getIntExtra(INTENT_READ_TIMEOUT, READ_TIMEOUT));
            addRequestHeaders(request, optHeadersFromIntent(intent));
            // prepareRequest adds an empty Accept-Encoding after the caller's headers have been
            // applied.
            prepareRequest(request);

            // perform HTTP request
            Log.d(TAG, "Sending Service request to " + intent.getStringExtra(INTENT_SERVICE_URL_KEY) + "...");
            // getResponseType runs before performRequest, so a missing response type throws before
            // any network traffic.
            Response response = performRequest(request, getResponseType(intent));

            // send result back to UI
            handleResponse(response, getResponseType(intent), resultReceiver, intent);

        } catch (WebbException e) {
            Log.e(tag, "unexpected exception " + e.getMessage() + " from post/get to " +
                    intent.getStringExtra(INTENT_SERVICE_URL_KEY), e);
            sendFailureResponse(resultReceiver, "Error occurred:" + e.getMessage());
        } catch (NullPointerException npe) {
            Log.e(tag, "unexpected exception " + npe.getMessage() + " from post/get to " +
                    intent.getStringExtra(INTENT_SERVICE_URL_KEY), npe);
            sendFailureResponse(resultReceiver, "Error occurred:" + npe.getMessage());
        }
    }

    /**
     * The message goes under the STRING key with RESULT_CANCELED (0) as the result code; nothing
     * is sent when the receiver is null.
     */
    public static void sendFailureResponse(ResultReceiver resultReceiver, String messageAsString) {
        if (resultReceiver != null) {
            Bundle outputBundle = new Bundle();
            ContentType.STRING.addToBundle(outputBundle, messageAsString);
            resultReceiver.send(Activity.RESULT_CANCELED, outputBundle);
        }
    }


    // POST ARGS //

    static String getURLFromIntent(Intent intent) throws NullPointerException {
        // Example: a key mapped to ".../users" with suffix "/42?x=1" yields ".../users/42?x=1". A
        // null suffix leaves the mapped URL unchanged.
        String urlKey = intent.getStringExtra(INTENT_SERVICE_URL_KEY);
        String url = RootUrl.getInstance().getUrlFromMap(urlKey);
        if (url == null) {
            throw new NullPointerException("no URL derived from intent for key: " + urlKey);
        }

        String paramSuffix = intent.getStringExtra(INTENT_SERVICE_PARAM_SUFFIX);
        if (paramSuffix != null) {
            url += paramSuffix;
        }
        return url;
    }

    static ContentValues optHeadersFromIntent(Intent intent) {
        // Never returns null, so callers can call containsKey and valueSet on the result without a
        // null check.
        ContentValues headerValues = intent.getParcelableExtra(INTENT_HEADER_VALUES);
        if (headerValues == null) {
            headerValues = new ContentValues();
        }
        return headerValues;
    }

    static Request getRequestFromIntent(Intent intent) throws NullPointerException {
        // A missing type becomes NullPointerException, which handleIntent reports as a failure.
        // The default branch cannot be reached with the four current values.
        RequestType requestType = (RequestType) intent.getSerializableExtra(INTENT_REQUEST_TYPE);
        if (requestType == null) {
            throw new NullPointerException("no request type, add (INTENT_REQUEST_TYPE, RequestType) to your intent");
        }
        switch (requestType) {
            case POST:
                return getPostRequestFromIntent(intent);
            case GET:
                return getGetRequestFromIntent(intent);
            case PUT:
                return getPutRequestFromIntent(intent);
            case DELETE:
                return getDeleteRequestFromIntent(intent);
            default:
                throw new IllegalArgumentException("unknown INTENT_REQUEST_TYPE: " + requestType.toString());
        }
    }

    static Request getPostRequestFromIntent(Intent intent) throws NullPointerException {
        // POST and PUT share requestBodyBuildHelper; GET and DELETE send no body.
        Request req = webb.post(getURLFromIntent(intent));
        requestBodyBuildHelper(req, intent);
        return req;
    }

    static Request getPutRequestFromIntent(Intent intent) {
        Request req = webb.put(getURLFromIntent(intent));
        requestBodyBuildHelper(req, intent);
        return req;
    }

    /**
     * The request body might be a 'string' or a 'byteArray'
     */
    private static void requestBodyBuildHelper(Request req, Intent intent) {
        // Unlike the file helpers, which default to STRING, a body request with no content type
        // fails here.
        ContentType requestType = (ContentType) intent.getSerializableExtra(INTENT_REQUEST_CONTENT_TYPE);
        if (requestType == null) {
            throw new NullPointerException("no request-content type in " +
                    intent.getSerializableExtra(INTENT_REQUEST_TYPE) +
                    "; add (INTENT_REQUEST_CONTENT_TYPE, ContentType) to your intent");
        }

        Object body;
        switch (requestType) {
            case STRING: {
                body = intent.getStringExtra(INTENT_REQUEST_BODY);
                ContentValues headerValues = optHeadersFromIntent(intent);
                // text/plain UTF-8 is added only when the caller gave no "Content-Type" header.
                // The key check is case-sensitive, so a header named "content-type" does not
                // suppress it.
                if (!headerValues.containsKey("Content-Type")) {
                    req.header("Content-Type", "text/plain; charset=UTF-8");
                }
                break;
            }
            case BYTE_ARRAY:
                // Byte bodies get no default Content-Type; callers supply one through the header
                // values when the server needs it.
                body = intent.getByteArrayExtra(INTENT_REQUEST_BODY);
                break;
            default:
                throw new IllegalArgumentException("unknown INTENT_REQUEST_CONTENT_TYPE: " + requestType.toString());
        }
        // A missing body extra leaves body null, which is passed to Webb as it is.
        req.body(body);
    }

    static Request getGetRequestFromIntent(Intent intent) {
        Request req = webb.get(getURLFromIntent(intent));
        return req;
    }

    static Request getDeleteRequestFromIntent(Intent intent) {
        Request req = webb.delete(getURLFromIntent(intent));
        return req;
    }

    /**
     * Each value doubles as the Bundle key under which a body of that type is returned.
     */
    public enum ContentType {
        STRING("string"), BYTE_ARRAY("byteArray");

        private final String bundleKey;

        ContentType(String bundleKey) {
            this.bundleKey = bundleKey;
        }

        public String getBundleKey() {
            return bundleKey;
        }

        /**
         * This method is conceptually paired with the definition of the Bundle methods putString(...) and putByteArray()
         */
        public void addToBundle(Bundle bundle, Object body) {
            // The body is cast to match the constant, so a byte[] passed to STRING, or the
            // reverse, throws ClassCastException.
            switch (this) {
                case STRING:
                    bundle.putString(getBundleKey(), (String) body);
                    break;
                case BYTE_ARRAY:
                    bundle.putByteArray(getBundleKey(), (byte[]) body);
                    break;
            }
        }
    }

    static void addRequestHeaders(Request req, ContentValues headerValues) {
        Set<Map.Entry<String, Object>> headerSet = headerValues.valueSet();
        for (Map.Entry<String, Object> entry : headerSet) {
            final String headerName = entry.getKey();
            // ContentValues.getAsString converts non-String values with toString, so numeric
            // header values are sent as their decimal text.
            final String headerValue = headerValues.getAsString(headerName);
            req.header(headerName, headerValue);
        }
    }

    static void prepareRequest(Request req) {
        // disable gzip compression
        req.header("Accept-Encoding", "");

    }

    static ContentType getResponseType(Intent intent) throws NullPointerException {
        ContentType responseType = (ContentType) intent.getSerializableExtra(INTENT_RESPONSE_TYPE);
        if (responseType == null) {
            throw new NullPointerException("add (INTENT_RESPONSE_TYPE, ContentType) to your intent");
        }
        return responseType;
    }

    static Response performRequest(Request req, ContentType responseType) {
        // asString gives a String body and asBytes a byte[] body, matching what addToBundle casts
        // to for the same ContentType.
        switch (responseType) {
            case STRING:
                return req.asString();
            case BYTE_ARRAY:
                return req.asBytes();
            default:
                throw new IllegalArgumentException("unknown INTENT_RESPONSE_TYPE:" + responseType.toString());
        }
    }

    /**
     * return HTTP(S) status code and some arbitrary data to the activity's resultReceiver object
     */
    static void handleResponse(Response response, ContentType responseType, ResultReceiver resultReceiver, Intent intent) {
        // Without a receiver the response is read but dropped.
        if (resultReceiver != null) {
            Bundle outputBundle = new Bundle();
            // return original input intent
            outputBundle.putParcelable(ORIGINAL_INTENT, intent);
            // Stored as null when the response has no ETag header.
            outputBundle.putString("ETag", response.getHeaderField("ETag"));
            // When Webb gives no body, the error body is sent under the STRING key whatever
            // response type was asked for; byte error bodies are decoded as UTF-8. If both are
            // null, the bundle holds only the intent and the ETag.
            if (response.getBody() == null) {
                if (response.getErrorBody() != null) {
                    // send to resultReceiver as 'string'
                    // caller must handle the conversion
                    ContentType.STRING.addToBundle(outputBundle, response.getErrorBody() instanceof byte[]
                            ? new String((byte[]) response.getErrorBody(), Charset.forName("UTF-8"))
                            : response.getErrorBody().toString());
                }
            } else {
                responseType.addToBundle(outputBundle, response.getBody());
            }
            // The HTTP status is the result code, so a 404 arrives as resultCode 404, while local
            // failures from sendFailureResponse arrive as RESULT_CANCELED.
            resultReceiver.send(response.getStatusCode(), outputBundle);
        }
    }

    static void readFileIntoIntent(Context context, String tag, Intent intent) {
        // Only intents passed through moveBodyIntoFile carry a filename; all others skip straight
        // to building the request.
        if (intent.hasExtra(INTENT_CONTENTS_FILENAME)) {
            String filename = intent.getStringExtra(INTENT_CONTENTS_FILENAME);
            ContentType requestType = (ContentType) intent.getSerializableExtra(INTENT_REQUEST_CONTENT_TYPE);
            if (requestType == null) {
                requestType = ContentType.STRING; // default
            }
            switch (requestType) {
                case STRING:
                    intent.putExtra(INTENT_REQUEST_BODY, InternalStorageUtil.stringFromFileNoLimit(context, filename));
                    break;
                case BYTE_ARRAY:
                    intent.putExtra(INTENT_REQUEST_BODY, InternalStorageUtil.byteArrayFromFile(context, filename));
                    break;
            }
            Log.d(tag, "reading file: " + filename);
            // The file is deleted after its contents are copied into the intent's body extra.
            InternalStorageUtil.deleteFile(context, filename);
        }
    }

}
