/*
 * Carries what one REST request needs: the context, url key, result receiver, headers, payload,
 * user, body and response content types, optional timeouts, and a path and query suffix. Instances
 * come only from Builder, whose values the private constructor copies field by field. The suffix
 * is built eagerly when urlParams is called, not when the request runs.
 */
package com.briratec.rest;

import android.content.ContentValues;
import android.content.Context;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Holds the parameters of a REST request.
 * Use a new Builder object to create an instance of this class.
 */
public class IntentParams {

    private final static String TAG = "IntentParams";


    private final Context context;
    private final Class<?> cls;
    private final String urlKey;
    private final ResultReceiver resultReceiver;
    private final ContentValues headerValues;
    private final Object payload;
    private final User user;
    private final BaseRestService.ContentType requestBodyContentType;
    private final BaseRestService.ContentType responseContentType;
    /**
     * Starts as "" in the builder and is only ever replaced by the output of makeParamSuffix, so
     * it is never null.
     */
    private String paramSuffix;
    /**
     * Null means the matching builder setter was never called; once a value is set, it cannot be
     * cleared back to null.
     */
    private Integer connectTimeout;
    private Integer readTimeout;

    public BaseRestService.ContentType getResponseContentType() {
        return responseContentType;
    }

    public BaseRestService.ContentType getRequestBodyContentType() {
        return requestBodyContentType;
    }

    public Context getContext() {
        return context;
    }

    public Class<?> getCls() {
        return cls;
    }

    public String getUrlKey() {
        return urlKey;
    }

    public Object getPayload() {
        return payload;
    }

    public ResultReceiver getResultReceiver() {
        return resultReceiver;
    }

    public ContentValues getHeaderValues() {
        return headerValues;
    }

    public String getParamSuffix() {
        return paramSuffix;
    }

    public User getUser() {
        return user;
    }

    Integer getConnectTimeout() {
        return connectTimeout;
    }

    Integer getReadTimeout() {
        return readTimeout;
    }

    /**
     * Used to create a new IntentParams object
     */
    public static class Builder{

        private final Context context;
        private final String urlKey;
        private final ResultReceiver resultReceiver;
        private BaseRestService.ContentType requestBodyContentType = BaseRestService.ContentType.STRING;
        private BaseRestService.ContentType responseContentType = BaseRestService.ContentType.STRING;
        private String paramSuffix = "";
        private Class<?> cls;
        private ContentValues headerValues;
        private Object payload;
        private User user;
        private Integer connectTimeout =null;
        private Integer readTimeout =null;

        public Builder(Context context, String urlKey, ResultReceiver resultReceiver) {
            this.context = context;
            this.urlKey = urlKey;
            this.resultReceiver = resultReceiver;
        }

        public Builder cls(Class<?> cls){
            this.cls = cls;
            return this;
        }

        public Builder headervalues(ContentValues headerValues){
            this.headerValues = headerValues;
            return this;
        }

        public Builder payload(Object payload){
            this.payload = payload;
            return this;
        }

        public Builder user(User user){
            this.user = user;
            return this;
        }


        /**
         * This specifies the content encoding for the request body
         *
         * default = ContentType.STRING
         * @param type the request body content type
         * @return this builder
         */
        public Builder requestBodyContentType(BaseRestService.ContentType type){
            this.requestBodyContentType = type;
            return this;
        }

        /**
         * This specifies the content encoding for the response body.
         *
         * default = ContentType.STRING
         * @param type the response content type
         * @return this builder
         */
        public Builder responseContentType(BaseRestService.ContentType type){
            this.responseContentType = type;
            return this;
        }

        /**
         * If this method is called more than once, the results are overwritten.
         * Url encoding of query values is handled for you, don't encode them.
         *
         * @param pathParams between slashes, as in /path/foo/<code>pathParam</code>. Can be empty
         * or null
         * @param queryParams values must be Strings or String arrays; can be null
         */
        public Builder urlParams(List<String> pathParams, Map<String,Object> queryParams){
            // The suffix is built now, so later edits to the passed list or map have no effect. A
            // value that is neither a String nor a String array throws ClassCastException from
            // this call.
            this.paramSuffix = makeParamSuffix(pathParams, queryParams);
            return this;
        }


        /**
         * Connection timeout
         *
         * @param timeout the connection timeout
         * @return this builder
         */
        public Builder connectTimeout(int timeout){
            connectTimeout = timeout;
            return this;
        }

        public Builder readTimeout(int timeout){
            readTimeout = timeout;
            return this;
        }

        /**
         * Builds the IntentParams object
         *
         * @return the new IntentParams
         */
        public IntentParams build() {
            return new IntentParams(this);
        }

        /**
         * Builds the path and query string appended to the request url.
         */
        private String makeParamSuffix(List<String> pathParams, Map<String, Object> queryParams) {

            StringBuilder urlStringBuilder = new StringBuilder();
            // Path segments are appended as given, each after a slash and with no URL encoding.
            // For example, ["users", "42"] gives "/users/42".
            if(pathParams != null) {
                for(String urlParam : pathParams) {
                    urlStringBuilder.append("/");
                    urlStringBuilder.append(urlParam);
                }
            }

            if (queryParams != null && queryParams.size() > 0) {
                boolean firstURLParam = true;
                // The '?' is added before any entry is checked, so if every entry is skipped the
                // suffix ends in a bare '?'.
                urlStringBuilder.append("?");
                // Keys appear in the map's iteration order and are written unencoded.
                for (String key : queryParams.keySet()) {
                    // Null keys or values are logged and skipped instead of failing the whole
                    // request.
                    if (key == null || queryParams.get(key) == null) {
                        Log.w(TAG, "Null query param key or value for intent to URL key " + urlKey + ", query key is  " + key + ".");
                        continue;
                    }

                    String[] values;
                    Object value = queryParams.get(key);

                    if (value instanceof String) {

                        String rawValue = (String) value;
                        values = new String[1];
                        values[0] = rawValue;

                    } else if (value instanceof String[]) {
                        // An array repeats the key once per element, so {"id": ["1", "2"]} gives
                        // "id=1&id=2". An empty array adds nothing.
                        values = (String[]) value;
                    } else {
                        throw new ClassCastException("query params' values must be Strings or String arrays, got " +
                                (value == null ? "null" : value.getClass().toString()) + ".");
                    }


                    for (String rawValue : values) {

                        // The flag puts '&' between pairs but never before the first pair written,
                        // even when that pair comes after skipped entries.
                        if (!firstURLParam) {
                            urlStringBuilder.append("&");
                        } else {
                            firstURLParam = false;
                        }

                        urlStringBuilder.append(key);
                        urlStringBuilder.append("=");

                        String encodedValue;
                        try {
                            // Uses form encoding, so {"q": "a b&c"} becomes "q=a+b%26c".
                            encodedValue = URLEncoder.encode(rawValue, "UTF-8");
                            urlStringBuilder.append(encodedValue);
                        } catch (UnsupportedEncodingException e) {
                            // Every Java platform is required to support UTF-8, so this branch is
                            // not expected to run.
                            throw new RuntimeException("UTF-8 encoding is not supported by url params.", e);
                        }
                    }
                }
            }
            return urlStringBuilder.toString();
        }
    }

    /**
     * Header values and payload are assigned by reference, so later changes to those objects show
     * up in the built params.
     */
    private IntentParams(Builder builder) {
        context = builder.context;
        cls = builder.cls;
        urlKey = builder.urlKey;
        resultReceiver = builder.resultReceiver;
        headerValues = builder.headerValues;
        payload = builder.payload;
        user = builder.user;
        requestBodyContentType = builder.requestBodyContentType;
        responseContentType = builder.responseContentType;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        paramSuffix = builder.paramSuffix;
    }
}
