package com.briratec.app.util;

import com.briratec.app.model.Energy;
import com.briratec.rest.ActivityData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the JSON data for streaming activity: an array with one ActivityData and an optional
 * Energy object.
 */
public class StreamingActivityUtil {

    public static JSONObject makeStreamingDataJson(ActivityData activityData, Energy energy)
            throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONArray activityDatas = new JSONArray();
        activityDatas.put(activityData.getActivityDataJSONObject());

        jsonObject.put("activityData", activityDatas);
        if(null != energy){
            jsonObject.put("energy", energy.toJsonObject());
        }
        return jsonObject;
    }

}
