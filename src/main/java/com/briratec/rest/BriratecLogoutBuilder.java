/*
 * Extends the parent logout builder with optional energy, alarm, tile and notification sections.
 * Each setter stores its value and returns the builder for chaining. build starts from the object
 * the parent builder produces and adds a section only for the fields that were set.
 */
package com.briratec.rest;

import com.briratec.app.model.Energy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BriratecLogoutBuilder extends User.LogoutBuilder{
    private Energy energy;
    private JSONObject[] alarmObjects;
    private JSONObject[] enabledApps;
    private String[] tileConfiguration;

    public BriratecLogoutBuilder energy(Energy energy){
        this.energy = energy;
        return this;
    }
    public BriratecLogoutBuilder alarms(JSONObject[] alarms){
        this.alarmObjects = alarms;
        return this;
    }
    public BriratecLogoutBuilder tileConfiguration(String[] tileConfiguration){
        this.tileConfiguration = tileConfiguration;
        return this;
    }
    public BriratecLogoutBuilder enabledApps(JSONObject[] enabledApps){
        this.enabledApps = enabledApps;
        return this;
    }
    @Override
    JSONObject build() throws JSONException {
        JSONObject logout = super.build();
        if(energy != null) {
            logout.put("energy", energy.toJsonObject());
        }
        // Alarms are wrapped together with their count, so three alarm objects give NumberOfAlarms
        // 3; an empty array still writes the section, with a count of 0.
        if(alarmObjects != null) {
            JSONArray alarms = new JSONArray();
            for (JSONObject alarm : alarmObjects) {
                alarms.put(alarm);
            }
            JSONObject vibratingAlarm = new JSONObject();
            vibratingAlarm.put("Alarms", alarms);
            vibratingAlarm.put("NumberOfAlarms", alarms.length());
            logout.put("vibrating_alarm", vibratingAlarm);
        }
        // Tile names keep their array order in the JSON array.
        if(tileConfiguration != null){
            JSONArray tiles = new JSONArray();
            for(String tile: tileConfiguration){
                tiles.put(tile);
            }
            logout.put("tiles_configuration", tiles);
        }
        // Apps are nested under enabled_apps inside general_notification rather than placed at the
        // top level of the logout object.
        if(enabledApps != null) {
            JSONArray apps = new JSONArray();
            for (JSONObject app : enabledApps) {
                apps.put(app);
            }
            JSONObject notifications = new JSONObject();
            notifications.put("enabled_apps", apps);
            logout.put("general_notification", notifications);
        }
        return logout;
    }
}
