/*
 * Part of the backend replacement (see BackendServer): the server-wide data that is not any one
 * user's. Feature sets per vendor (the default vendor "briratec" has the plain, unpaid features),
 * which vendor a tracker serial belongs to, the weather source's forecast, firmware on offer,
 * partner apps on offer, and the config values the plist calls serve. Small maps the lead may change.
 */
package com.briratec.serverstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Catalog {

    public static final String DEFAULT_VENDOR = "briratec";

    /** vendor id -> feature names (EnabledFeaturesUtil.Feature server strings). */
    final Map<String, List<String>> vendorFeatures = new LinkedHashMap<>();
    /** vendor id -> tags (a programme comes from tags: "lyrica", "xeljanz"). */
    final Map<String, List<String>> vendorTags = new HashMap<>();
    /** tracker serial -> vendor id; a serial not listed belongs to the default vendor. */
    final Map<String, String> serialVendors = new HashMap<>();
    /** tracker serial -> the vendor's own serial for it. */
    final Map<String, String> vendorSerials = new HashMap<>();
    /** Partner apps (tags mfp, rk, em) that can be linked. */
    final List<String> partnersOnOffer = new ArrayList<>(Arrays.asList("mfp", "rk", "em"));
    /** App versions that must update (the OBSOLETE plist). */
    final List<String> obsoleteVersions = new ArrayList<>();
    /** Tracker file names (regexes) to offload, and the client-file list of the tracker SDK. */
    final List<String> offloadWhitelist = new ArrayList<>(Arrays.asList(".*"));
    final List<String> clientFileList = new ArrayList<>(Arrays.asList(".*"));
    /** The onboarding slides (TutorialSlideFragment keys) a tracker's feature set names after pairing. */
    final List<String> tutorialSlides = new ArrayList<>(Arrays.asList("double_tap", "view_data", "rearrange_tiles",
            "see_charts", "view_tracker_status_end"));
    /** Pairing RSSI settings: threshold (dBm), delta (dB), sustained time (ms). */
    int rssiThreshold = -70;
    int rssiDelta = 10;
    int rssiSustainedMs = 3000;
    /** FIT programme parameters every user starts with. */
    final Map<String, Integer> fitParameters = new LinkedHashMap<>();
    JsonObject forecast;
    String firmwareVersion;
    byte[] firmwareBinary;
    boolean firmwareForced;

    Catalog() {
        setVendor(DEFAULT_VENDOR, new String[] {"team up", "chat", "leaderboard", "find friends", "app gallery",
                "myland", "sms alert", "incoming call alert", "heartrate", "vibrating alarm", "sleep journal",
                "sleep headers", "hydration journal", "diet journal", "weight journal", "medication journal",
                "support tile"}, new String[0]);
        String[] fitKeys = {"intensity_idle_minutes", "intensity_threshold", "intensity_goal", "intensity_minutes",
                "tenacity_goal", "frequency_goal", "frequency_interval_minutes", "frequency_minutes",
                "frequency_segments"};
        int[] fitValues = {10, 100, 30, 10, 10000, 3, 60, 5, 8};
        for (int i = 0; i < fitKeys.length; i++) {
            fitParameters.put(fitKeys[i], fitValues[i]);
        }
    }

    /** Sets (or adds) a vendor's feature set and tags. */
    public synchronized void setVendor(String vendorId, String[] features, String[] tags) {
        vendorFeatures.put(vendorId, new ArrayList<>(Arrays.asList(features)));
        vendorTags.put(vendorId, new ArrayList<>(Arrays.asList(tags)));
    }

    /** Records that a tracker serial belongs to a vendor, with the vendor's own serial (may be null). */
    public synchronized void assignSerial(String serial, String vendorId, String vendorSerial) {
        serialVendors.put(serial, vendorId);
        if (vendorSerial != null) {
            vendorSerials.put(serial, vendorSerial);
        }
    }

    /** Marks an app version as one that must update (true) or lifts that again (false). */
    public synchronized void setObsolete(String appVersion, boolean obsolete) {
        obsoleteVersions.remove(appVersion);
        if (obsolete) {
            obsoleteVersions.add(appVersion);
        }
    }

    /** Today's forecast from the weather source (temperatures in Celsius, pop = chance of rain in %). */
    public synchronized void setForecast(int highCelsius, int lowCelsius, String icon, int pop) {
        JsonObject day = new JsonObject();
        day.add("high", temperature(highCelsius));
        day.add("low", temperature(lowCelsius));
        day.addProperty("icon", icon);
        day.addProperty("pop", pop);
        forecast = day;
    }

    /** The weather source has no forecast: get_weather answers 404. */
    public synchronized void clearForecast() {
        forecast = null;
    }

    private static JsonObject temperature(int celsius) {
        JsonObject t = new JsonObject();
        t.addProperty("celsius", celsius);
        t.addProperty("fahrenheit", Math.round(celsius * 9 / 5.0 + 32));
        return t;
    }

    /** Firmware on offer for trackers; a tracker on another version is offered this one. */
    public synchronized void setFirmware(String version, byte[] binary, boolean forced) {
        firmwareVersion = version;
        firmwareBinary = binary;
        firmwareForced = forced;
    }

    /** The feature set of a vendor as get_serial / get_enabled_features send it, or null if unknown. */
    synchronized JsonObject featureSet(String vendorId) {
        List<String> features = vendorFeatures.get(vendorId);
        if (features == null) {
            return null;
        }
        JsonObject set = new JsonObject();
        set.addProperty("vendor_id", vendorId);
        set.addProperty("allowed", true);
        set.add("features", strings(features));
        List<String> tags = vendorTags.get(vendorId);
        if (tags != null && !tags.isEmpty()) {
            set.add("tags", strings(tags));
        }
        return set;
    }

    static JsonArray strings(List<String> list) {
        JsonArray array = new JsonArray();
        for (String s : list) {
            array.add(s);
        }
        return array;
    }
}
