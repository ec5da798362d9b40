/*
 * Wraps one JSON data point that must hold a timestamp in seconds and a value. Construction only
 * checks that both keys exist; each getter reads from the JSON on demand.
 */
package com.briratec.rest;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class HistoryData implements Serializable {
    private static final long serialVersionUID = 102757829456L;

    /**
     * Kept transient; writeObject stores it as a JSON string and readObject reparses it. Both
     * methods must keep the same order: default fields first, then the string.
     */
    private transient JSONObject datapoint;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(datapoint.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            datapoint = new JSONObject((String) in.readObject());
        } catch (JSONException e) {
            throw new IOException("Could not read data point JSON.", e);
        }
    }

    public HistoryData(JSONObject json) throws JSONException {
        this.datapoint = json;
        if (!json.has("timestamp") || !json.has("value")) {
            throw new JSONException("Data JSON missing required field.");
        }
    }

    public Date getTimestamp() {
        try {
            // Converts seconds to epoch milliseconds; for example, 1500 becomes a Date at
            // 1,500,000 ms.
            return new Date(TimeUnit.SECONDS.toMillis(datapoint.getLong("timestamp")));
        } catch (JSONException e) {
            throw new RuntimeException("JSON validation failed; created bad data point.", e);
        }
    }

    public double getValue() {
        // optDouble returns NaN when the value is not numeric, instead of throwing.
        return datapoint.optDouble("value");
    }

    @Override
    public String toString() {
        return getTimestamp().toString() + " : " + getValue();
    }
}
