package com.ralrolor.mobihelp.util;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Collects the URL, query parameters, headers, files and auth types for one call; the lists keep
 * their order and allow repeated names.
 */
public class ApiRequest {
	
	private String url;
	private List queryParams;
	private List headers;
	private List files;
	private EnumSet authTypes;
	
	public ApiRequest(String theUrl) {
		queryParams = new ArrayList();
		headers = new ArrayList();
		files = new ArrayList();
		authTypes = EnumSet.noneOf(AuthType.class);
		setUrl(theUrl);
	}
	
	/**
	 * This adds a header, so calling it twice sends two X-API-Version headers.
	 */
	public void setApiVersion(String apiVersion) {
		addHeader("X-API-Version", apiVersion);
	}

	public void addFile(String name, File file) {
		files.add(new FilePart(name, file));
	}

	public void addHeader(String name, String value) {
		headers.add(new NameValue(name, value));
	}

	public boolean isAppAuth() {
		return authTypes.contains(AuthType.APP_AUTH);
	}

	public boolean isUserAuth() {
		return authTypes.contains(AuthType.USER_AUTH);
	}

	public void setUserAuth() {
		// Each auth type is recorded at most once.
		if (!authTypes.contains(AuthType.USER_AUTH)) {
			authTypes.add(AuthType.USER_AUTH);
		}
	}
	
	public void setAppAuth() {
		if (!authTypes.contains(AuthType.APP_AUTH)) {
			authTypes.add(AuthType.APP_AUTH);
		}
	}

	/**
	 * The getters return the live lists, so callers can change this request.
	 */
	public List getQueryParams() {
		return queryParams;
	}

	public List getHeaders() {
		return headers;
	}

	public List getFiles() {
		return files;
	}

	public boolean hasFiles() {
		return (files.size() > 0);
	}

	public String getUrl() {
		return url;
	}

	/**
	 * A request parameter: sent in the query of a GET and in the body otherwise.
	 */
	public void addParam(String name, String value) {
		addQueryParam(name, value);
	}

	/**
	 * Authenticates with the app id and secret.
	 */
	public void initDefaults() {
		setAppAuth();
	}

	/**
	 * Authenticates with the device's api key.
	 */
	public void addApiKey() {
		setUserAuth();
	}

	/**
	 * App auth plus the api key, for calls on the device's own tickets.
	 */
	public void prepare() {
		initDefaults();
		addApiKey();
	}

	public void addQueryParam(String n, String v) {
		queryParams.add(new NameValue(n, v));
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
