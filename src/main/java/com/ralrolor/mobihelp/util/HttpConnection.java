/*
 * Turns one ApiRequest into one HttpURLConnection call and hands back the reply stream. The URL is
 * fixed in the constructor, so a later host change does not affect an existing instance.
 * getInputStream opens the connection, sets headers and auth, writes the body for any method but
 * GET and returns the stream; close then disconnects. The two nested MimeType classes supply the
 * text and file parts of a multipart body.
 */
package com.ralrolor.mobihelp.util;

import com.ralrolor.mobihelp.mime.MimeType;
import com.ralrolor.mobihelp.util.multipart.FormPart;
import com.ralrolor.mobihelp.util.multipart.HttpMultipartMode;
import com.ralrolor.mobihelp.util.multipart.MultipartEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import lombok.SneakyThrows;

/**
 * One HTTP call to the help-desk server for an ApiRequest. The URL is the ApiClient host (a bare
 * domain gets https://) joined with the request path, taken when the connection is built.
 * Parameters of a POST or PUT go in the body: multipart/form-data when the request has files,
 * else form-urlencoded. Auth is HTTP Basic: the api key (empty password) for USER_AUTH when a key
 * is set, else app id and app secret for APP_AUTH.
 */
public class HttpConnection {

	/**
	 * Thirty seconds, used for both connecting and reading; running past either limit makes
	 * getInputStream throw a SocketTimeoutException.
	 */
	private static final int TIMEOUT_MS = 30000;

	private final ApiRequest request;
	private final HttpMethod method;
	private final String url;
	private HttpURLConnection connection;

	public HttpConnection(ApiRequest request, HttpMethod method) {
		this.request = request;
		this.method = method;
		this.url = buildUrl(ApiClient.INSTANCE.getHost(), request.getUrl());
	}

	private static String buildUrl(String host, String path) {
		if (host == null || host.trim().isEmpty()) {
			return null;
		}
		String base = host.trim();
		String lower = base.toLowerCase(Locale.ENGLISH);
		if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
			base = "https://" + base;
		}
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + (path.startsWith("/") ? "" : "/") + path;
	}

	private String buildAuthorization() {
		ApiClient client = ApiClient.INSTANCE;
		String credentials = null;
		// An empty or missing api key falls through to the app check, so a USER_AUTH request
		// without a key sends no Authorization header unless it is also app-authed.
		if (request.isUserAuth() && client.getApiKey() != null && !client.getApiKey().isEmpty()) {
			credentials = client.getApiKey() + ":";
		} else if (request.isAppAuth()) {
			credentials = client.getAppId() + ":" + client.getAppSecret();
		}
		if (credentials == null) {
			return null;
		}
		// NO_WRAP keeps the Base64 text on one line; without it the encoder ends its output with a
		// line break, which cannot appear in a header value.
		return "Basic " + Base64.encodeToString(credentials.getBytes(Constants.UTF8), Base64Encoder.NO_WRAP);
	}

	public InputStream getInputStream() throws IOException {
		if (url == null) {
			throw new IOException("No help-desk host set");
		}
		// Each call opens a new connection and replaces the stored one, which close later
		// disconnects.
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method.name());
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		connection.setRequestProperty("Accept", "application/json");
		// addRequestProperty appends, so a request header named Accept goes out beside the default
		// rather than replacing it.
		for (Object header : request.getHeaders()) {
			NameValue nameValue = (NameValue) header;
			connection.addRequestProperty(nameValue.getName(), nameValue.getValue());
		}
		String authorization = buildAuthorization();
		if (authorization != null) {
			// Set after the request's own headers, so it replaces any Authorization header those
			// carried.
			connection.setRequestProperty("Authorization", authorization);
		}
		if (method != HttpMethod.GET) {
			writeBody();
		}
		// For a 4xx or 5xx status HttpURLConnection throws an IOException here instead of
		// returning the error body.
		return connection.getInputStream();
	}

	private void writeBody() throws IOException {
		byte[] body;
		String contentType;
		if (request.hasFiles()) {
			// A random boundary keeps the separator from turning up inside field text or file
			// bytes.
			String boundary = "mobihelp-" + UUID.randomUUID().toString();
			MultipartEntity entity = new MultipartEntity("form-data", Constants.UTF8, boundary,
					HttpMultipartMode.BROWSER_COMPATIBLE);
			for (Object param : request.getQueryParams()) {
				NameValue nameValue = (NameValue) param;
				entity.addPart(new FormPart(nameValue.getName(), new TextBody(nameValue.getValue())));
			}
			for (Object file : request.getFiles()) {
				FilePart filePart = (FilePart) file;
				entity.addPart(new FormPart(filePart.getName(), new FileBody(filePart.getFile())));
			}
			// The whole multipart body, files included, is built in memory so that its exact
			// length is known for fixed-length streaming.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			entity.writeTo(out);
			body = out.toByteArray();
			contentType = "multipart/form-data; boundary=" + boundary;
		} else {
			StringBuilder form = new StringBuilder();
			for (Object param : request.getQueryParams()) {
				NameValue nameValue = (NameValue) param;
				if (form.length() > 0) {
					form.append('&');
				}
				// URLEncoder turns a space into "+" and "&" into "%26": name "a b" with value
				// "x&y" gives "a+b=x%26y"; a null value is sent as an empty one.
				form.append(URLEncoder.encode(nameValue.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(nameValue.getValue() == null ? "" : nameValue.getValue(), "UTF-8"));
			}
			body = form.toString().getBytes(Constants.UTF8);
			contentType = "application/x-www-form-urlencoded; charset=UTF-8";
		}
		// Output must be enabled before getOutputStream is called; fixed-length mode sends a
		// Content-Length instead of chunking the body.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			// Closing the stream ends the request body so that the reply can be read.
			out.close();
		}
	}

	public void close() {
		// Null when getInputStream was never called or failed before opening a connection.
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * A plain form field, sent as UTF-8 text.
	 */
	private static class TextBody extends MimeType {
		private final byte[] bytes;

		TextBody(String text) {
			super("text/plain; charset=UTF-8");
			// Null text becomes an empty field; the length counts UTF-8 bytes, so "é" counts as 2.
			this.bytes = (text == null ? "" : text).getBytes(Constants.UTF8);
		}

		@Override
		public String getFilename() {
			return null;
		}

		@Override
		public long getContentLength() {
			return bytes.length;
		}

		@Override
		@SneakyThrows
		public void writeTo(OutputStream out) {
			out.write(bytes);
		}
	}

	/**
	 * An uploaded file, typed from its name.
	 */
	private static class FileBody extends MimeType {
		private final File file;

		FileBody(File file) {
			super(mimeTypeOf(file));
			this.file = file;
		}

		private static String mimeTypeOf(File file) {
			// Guessed from the file name alone: "shot.png" gives image/png, and a name with no
			// known type falls back to application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			return type != null ? type : "application/octet-stream";
		}

		@Override
		public String getFilename() {
			return file.getName();
		}

		@Override
		public long getContentLength() {
			return file.length();
		}

		@Override
		@SneakyThrows
		public void writeTo(OutputStream out) {
			// Copies in 8 KB chunks and closes the file in finally, even when a write fails.
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
		}
	}
}
