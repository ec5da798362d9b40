/*
 * Parses a UTF-8 JSON stream into org.json values by walking its tokens recursively. readValue
 * peeks at the next token and hands containers to readArray or readObject, which call readValue
 * again for each element. getRoot parses the stream and caches the result, so the stream is
 * consumed on the first call.
 */
package com.ralrolor.mobihelp.util;

import android.annotation.TargetApi;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(11)
public class JsonStreamParser {
	private JsonReader reader;
	private Object root;
	
	/**
	 * If the reader cannot be created, reader stays null and getRoot returns null.
	 */
	public JsonStreamParser(InputStream is) {
		try {
			reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		} 
	}

	/**
	 * On an I/O error, the elements read so far are returned.
	 */
	private JSONArray readArray(JsonReader reader) {
		JSONArray array = new JSONArray();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				Object obj = readValue(reader);
				array.put(obj);
			}
			reader.endArray();
		} catch (IOException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		return array;
	}
	
	/**
	 * Returns null for a JSON null, for a token type not handled here, and after an I/O error, so
	 * callers cannot tell these cases apart.
	 */
	private Object readValue(JsonReader reader) {
		try {
			JsonToken token = reader.peek();
			if(JsonToken.BEGIN_ARRAY.equals(token))
				return readArray(reader);
			if(JsonToken.BEGIN_OBJECT.equals(token))
				return readObject(reader);
			if(JsonToken.BOOLEAN.equals(token))
				return reader.nextBoolean();
			// Numbers are read as long when they fit, otherwise as double.
			if(JsonToken.NUMBER.equals(token)) {
				try {
					return reader.nextLong();
				} catch (NumberFormatException e) {
					return reader.nextDouble();
				}
			}
			if(JsonToken.STRING.equals(token))
				return reader.nextString();
			if(JsonToken.NULL.equals(token)) {
				reader.nextNull();
				return null;
			}
		} catch (IOException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		return null;
	}

	private JSONObject readObject(JsonReader reader) {
		JSONObject json = new JSONObject();
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				Object obj = readValue(reader);
				json.put(name, obj);
			}
			reader.endObject();
		} catch (IOException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		} catch (JSONException e) {
			Log.e("MOBIHELP", "Exception occured", e);
		}
		return json;
	}
	
	public Object getRoot() {
		// A root that parsed to null is read again on each call.
		if(root == null && reader != null) {
			root = readValue(reader);
		}
		return root;
	}
}
