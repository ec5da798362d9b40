/*
 * Journal reminder alarm: its type is always "journal", and its subtype and alarm type come from
 * the JournalType it holds. It can be built from a JournalType, from a key string, or from JSON.
 * toJsonObject writes the key under "subtype", and the JSON constructor reads that key back and
 * throws JSONException when it matches no JournalType.
 */
package com.briratec.app.android.features.journal;

import com.briratec.app.android.alarm.Alarm;
import com.briratec.sdk.BriratecAlarm;

import org.json.JSONException;
import org.json.JSONObject;

public class JournalAlarm extends Alarm {
    private final JournalType journalType;

    public JournalAlarm(JournalType journalType) {
        this.journalType = journalType;
    }

    /**
     * Takes the result of getTypeFromKey as it is; unlike the JSON constructor, no check is made
     * here.
     */
    public JournalAlarm(String type) {
        journalType = JournalType.getTypeFromKey(type);
    }

    public JournalAlarm(JSONObject alarmObject) throws JSONException {
        super(alarmObject);
        String type = alarmObject.optString("subtype");

        if (type == null) {
            throw new JSONException("Tried to create journal alarm with no journal type.");
        } else {
            journalType = JournalType.getTypeFromKey(type);

            // A null result from getTypeFromKey means the key is unknown; the exception message
            // includes the key.
            if (journalType == null) {
                throw new JSONException("Tried to create journal alarm of unknown journal type <" + type + ">.");
            }
        }
    }

    public JournalType getJournalType() {
        return journalType;
    }

    @Override
    public BriratecAlarm.BriratecAlarmType getBriratecAlarmType() {
        // The alarm type depends on the journal type, so the getters here need a non-null
        // journalType.
        return journalType.getAlarmType();
    }

    @Override
    public String getSubType() {
        return journalType.getKey();
    }

    @Override
    public String getType() {
        return "journal";
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject alarmObject = super.toJsonObject();

        // Writes the same "subtype" field that the JSON constructor reads, so the output can
        // rebuild an alarm of the same journal type.
        alarmObject.put("subtype", journalType.getKey());

        return alarmObject;
    }
}
