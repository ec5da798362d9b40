/*
 * Enum singleton that sends ApiRequest objects through HttpConnection and wraps the reply stream
 * in an ApiResponse. A GET goes through executeGet, which first folds the query params into the
 * request URL; other methods go through execute. Both log and swallow every exception and close
 * the connection in finally. A caller therefore sees failure only as an empty ApiResponse from
 * execute, or as null from executeGet, which send replaces with an empty one. The host and
 * credential fields are shared state kept through the accessors.
 */
package com.ralrolor.mobihelp.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public enum ApiClient {
	INSTANCE;
	
	private String appId;
	private String appSecret;
	private String authToken;
	private String host;
	private String apiKey;
	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * The request goes to HttpConnection unchanged. The ApiResponse is built from the stream
	 * before finally closes the connection. On any exception the log entry is the only trace, and
	 * an empty ApiResponse is returned.
	 */
	public ApiResponse execute(ApiRequest request, HttpMethod method) {
		HttpConnection connection = new HttpConnection(request, method);
		try {
			InputStream in = connection.getInputStream();
			ApiResponse response = new ApiResponse(in);
			return response;
		} catch (IOException e) {
			Log.e("MOBIHELP","Exception occured",e);	
		} catch (Exception e) {
			Log.e("MOBIHELP","Exception occured",e);		
		} finally {
			if (connection != null) {
				connection.close();	
			}
		}
		 
		return new ApiResponse();
	}

	public ApiResponse executeGet(ApiRequest request) {
		// Builds the query onto the URL: '?' if none is present yet, otherwise '&', then
		// name=encodedValue& for each param. Example: url /a?x=1 with param q = "b c" gives
		// /a?x=1&q=b+c& . Names are not encoded, a null value becomes "null", and the trailing '&'
		// stays.
		StringBuilder urlString = new StringBuilder(request.getUrl());
		ApiResponse response = null;
		if (request.getQueryParams().size() > 0) {
			if (urlString.indexOf("?") != -1) {
				urlString.append("&");	
			} else {
				urlString.append("?");	
			}
			
			for (Object param : request.getQueryParams()) {
				NameValue tag = (NameValue) param;
				urlString.append(tag.getName()).append("=").append(encodeValue(String.valueOf(tag.getValue()))).append("&");
			}
			
            // The built URL replaces the request's own, so the request object keeps the query
            // after this call. With no params the URL is left as given.
            request.setUrl(urlString.toString());
		}
		HttpConnection connection = new HttpConnection(request, HttpMethod.GET);
		try {	
			InputStream in = connection.getInputStream();
			response = new ApiResponse(in);
		} catch (Exception e) {
			Log.e("MOBIHELP","Exception occured",e);
		} finally {
			if (connection != null) {
				connection.close();		
			}
		}
		return response;
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the catch only satisfies the checked
	 * exception.
	 */
	private static String encodeValue(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * GET; see send(request, method).
	 */
	public ApiResponse send(ApiRequest request) {
		return send(request, HttpMethod.GET);
	}

	/**
	 * A GET goes through executeGet, anything else through execute. Never null: a failed GET
	 * gives an empty ApiResponse too.
	 */
	public ApiResponse send(ApiRequest request, HttpMethod method) {
		ApiResponse response = method == HttpMethod.GET ? executeGet(request) : execute(request, method);
		return response != null ? response : new ApiResponse();
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getAuthToken() {
		return authToken;
	}

	public String getAppId() {
		return appId;
	}
	
	public String getAppSecret() {
		return appSecret;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}
	
	public void setHost(String host) {
		this.host = host;
	}
}
