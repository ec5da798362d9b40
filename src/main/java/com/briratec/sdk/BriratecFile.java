/*
 * Carries one downloaded data file: its name and bytes, the downloaded and expected CRC values,
 * the attempt number, a UTC timestamp, a time zone number, a pre-auth flag and a string-to-string
 * metadata map. Package-private constructors and getters supply these values inside the SDK.
 * putExtra and getExtras manage the metadata. toString gives a log line, and toJson builds a JSON
 * object with the bytes Base64-encoded.
 */
package com.briratec.sdk;

import java.util.HashMap;
import java.util.Map;

import org.jarjar.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public final class BriratecFile {
    private String filename;
    private byte[] data;
    private final int expectedCrc;
    private final int crc;
    private final int attempt;
    private final BriratecDateTime timestamp;
    private final int timezone;
    private final boolean preAuth;
    private final Map<String, String> extras;

    /**
     * Starts with an empty, mutable HashMap so that putExtra can add entries.
     */
    BriratecFile(final String filename, final byte[] data, final int expectedCrc, final int crc, final int attempt, final BriratecDateTime timestamp, final int timezone, final boolean preAuth) {
        this(filename, data, expectedCrc, crc, attempt, timestamp, timezone, preAuth, new HashMap<String, String>());
    }

    /**
     * The given map is stored as is rather than copied, so later putExtra calls also change the
     * caller's map. A null map throws NullPointerException after the other fields are set.
     */
    BriratecFile(final String filename, final byte[] data, final int expectedCrc, final int crc, final int attempt, final BriratecDateTime timestamp, final int timezone, final boolean preAuth, final Map<String, String> extras) {
        this.filename = filename;
        this.data = data;
        this.expectedCrc = expectedCrc;
        this.crc = crc;
        this.attempt = attempt;
        this.timestamp = timestamp;
        this.timezone = timezone;
        this.preAuth = preAuth;
        if (extras == null) {
            throw new NullPointerException("Extras map can't be null");
        }
        this.extras = extras;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Returns the stored array itself, whereas setData clones its argument.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(final byte[] fileData) {
        // Cloning keeps later changes to the caller's array out of this file. A null argument
        // throws NullPointerException.
        data = fileData.clone();
    }

    /**
     * Gets a copy of the metadata map for this data file.
     * To add new elements, use {@link #putExtra(String, String)}.
     * @return A copy of the metadata map.
     */
    public Map<String, String> getExtras() {
        // Changes to the returned map do not reach this file's metadata.
        return new HashMap<String, String>(extras);
    }

    /**
     * Adds information to the metadata of this data file.
     * Values pertaining to fields already set can be overwritten
     * @param key The key we want to add/overwrite
     * @param value The value we want to add/overwrite, or null to remove the key
     */
    public void putExtra(String key, String value) {
        // A null value removes the key instead of storing null, so getExtras never returns a null
        // value for a key set this way.
        if (value == null) {
            extras.remove(key);
        } else {
            extras.put(key, value);
        }
    }

    int getExpectedCrc() {
        return expectedCrc;
    }

    int getCrc() {
        return crc;
    }

    int getAttempt() {
        return attempt;
    }

    public BriratecDateTime getTimestamp() {
        return timestamp;
    }

    int getTimezone() {
        return timezone;
    }

    boolean isPreAuth() {
        return preAuth;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.filename)
                .append(" ")
                .append(this.data.length)
                .append(" ")
                .append(this.crc);
        // The expected CRC appears only when the two differ, written as downloaded/expected, for
        // example 1234/5678.
        if (this.expectedCrc != this.crc) {
            stringBuilder.append("/")
                    .append(this.expectedCrc);
        }
        stringBuilder.append(" Attempt: ")
                .append(this.attempt)
                .append(" ")
                .append(this.timestamp)
                .append(" ")
                .append(this.timezone);
        if (this.data != null) {
            stringBuilder.append(" Size: ")
                    .append(this.data.length);
        }
        return stringBuilder.toString();
    }

    /**
     * Keys are fixed field names. The extras map is not included, and the timestamp goes out as
     * toRestString text. Any put failure surfaces as JSONException.
     */
    JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("downloaded_CRC", this.crc);
        jsonObj.put("expected_CRC", this.expectedCrc);
        jsonObj.put("trial_number", this.attempt);
        jsonObj.put("filename", this.filename);
        jsonObj.put("file_contents_64", Base64.encodeBase64String(this.data));
        jsonObj.put("timestamp", this.timestamp.toRestString());
        jsonObj.put("timezone", this.timezone);
        jsonObj.put("pre_auth", this.preAuth);
        return jsonObj;
    }
}
