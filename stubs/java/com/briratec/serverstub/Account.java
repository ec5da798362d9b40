/*
 * Part of the backend replacement (see BackendServer): one user's stored data, and the JSON views
 * built from it (the profile, the stats of the stored daily activity, the "Friend" object others see).
 */
package com.briratec.serverstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Account {

    static final String[] COUNTS = {"runCount", "walkCount", "stairCount"};
    static final String[] AMOUNTS = {"calories", "distance", "activitySeconds"};

    final long id;
    String email;
    String password;
    boolean passwordResetRequested;
    final long created;
    /** firstName, lastName, height, weight, units, strideLength, gender, birthday. */
    final JsonObject profile = new JsonObject();
    String facebookId;
    double timeZoneOffset;
    /** {affirmationsOn, heartrateMode}, once posted. */
    JsonObject firmwareSettings;
    /** goalsv2 keys as posted (distance in miles). */
    final JsonObject goals = new JsonObject();
    Double stairsGoal;
    JsonArray tiles;
    JsonArray alarms = new JsonArray();
    JsonArray disabledAlarms;
    JsonArray enabledApps = new JsonArray();
    /** Daily activity by activityDate (yyyy-MM-dd), each as the app posts it. */
    final TreeMap<String, JsonObject> activity = new TreeMap<>();
    JsonObject energy;
    /** Sleep sessions by id. */
    final TreeMap<String, SleepSession> sleep = new TreeMap<>();
    /** Journal entries by id. */
    final TreeMap<Long, JsonObject> journal = new TreeMap<>();
    long nextJournalId = 1;
    /** Median heart rate by date. */
    final TreeMap<String, Integer> heartRate = new TreeMap<>();
    final Set<Long> friends = new LinkedHashSet<>();
    int gemsAccumulated;
    int gemsSpent;
    int gemsTxnId;
    JsonObject myland;
    byte[] picture;
    int pictureVersion;
    /** Partner tag -> linked. */
    final Map<String, Boolean> partnersLinked = new HashMap<>();
    final List<JsonObject> receipts = new ArrayList<>();
    /** {state, transactionId}, or null when entitled with nothing to report. */
    JsonObject disentitlement;
    /** Baby profiles by id: {name, birthDate, gender}. */
    final TreeMap<Long, JsonObject> babies = new TreeMap<>();
    long nextBabyId = 1;
    /** The registered tracker: its type and token (post_registration), serial (post_device_info). */
    String deviceType;
    String deviceToken;
    String trackerSerial;
    JsonObject deviceInfo;
    final List<JsonObject> offloadedFiles = new ArrayList<>();
    /** Questionnaire results by programme. */
    final Map<String, String> questionnaires = new HashMap<>();
    final Map<String, Integer> fitParameters = new LinkedHashMap<>();

    static final class SleepSession {
        final String id;
        long start;
        long end;
        double timeZoneOffset;

        SleepSession(String id, long start, long end, double timeZoneOffset) {
            this.id = id;
            this.start = start;
            this.end = end;
            this.timeZoneOffset = timeZoneOffset;
        }

        int minutes() {
            return (int) ((end - start) / 60);
        }
    }

    Account(long id, String email, String password, long created) {
        this.id = id;
        this.email = email;
        this.password = password;
        this.created = created;
        profile.addProperty("firstName", "");
        profile.addProperty("lastName", "");
    }

    /** The profile as userState.user sends it. */
    JsonObject profileJson(String baseUrl) {
        JsonObject user = profile.deepCopy();
        user.addProperty("email", email);
        if (picture != null) {
            user.addProperty("profile_picture_url", baseUrl + pictureUrl());
        }
        return user;
    }

    String pictureUrl() {
        return "/profile_picture/" + id + "?v=" + pictureVersion;
    }

    /** Copies the profile fields of a posted "user" object (registration, profile edit, sign-out). */
    void updateProfile(JsonObject user) {
        for (String key : new String[] {"firstName", "lastName", "height", "weight", "units", "strideLength",
                "gender"}) {
            if (user.has(key) && !user.get(key).isJsonNull()) {
                profile.add(key, user.get(key));
            }
        }
        if (user.has("birthDay") && !user.get("birthDay").isJsonNull()) {
            profile.add("birthday", user.get("birthDay"));
        }
    }

    // ---- activity ----

    static int steps(JsonObject day) {
        return num(day, "walkCount").intValue() + num(day, "runCount").intValue() + num(day, "stairCount").intValue();
    }

    static Number num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? 0 : e.getAsNumber();
    }

    /** The day's activity, or an empty day. */
    JsonObject day(String date) {
        JsonObject day = activity.get(date);
        if (day != null) {
            return day.deepCopy();
        }
        day = new JsonObject();
        for (String key : COUNTS) {
            day.addProperty(key, 0);
        }
        for (String key : AMOUNTS) {
            day.addProperty(key, 0);
        }
        day.addProperty("activityDate", date);
        return day;
    }

    /** Sums of the counts and amounts over the days; "totalSteps" is the sum of all steps. */
    static JsonObject sum(Iterable<JsonObject> days) {
        double[] counts = new double[COUNTS.length];
        double[] amounts = new double[AMOUNTS.length];
        long steps = 0;
        for (JsonObject day : days) {
            for (int i = 0; i < COUNTS.length; i++) {
                counts[i] += num(day, COUNTS[i]).doubleValue();
            }
            for (int i = 0; i < AMOUNTS.length; i++) {
                amounts[i] += num(day, AMOUNTS[i]).doubleValue();
            }
            steps += steps(day);
        }
        JsonObject total = new JsonObject();
        for (int i = 0; i < COUNTS.length; i++) {
            total.addProperty(COUNTS[i], (long) counts[i]);
        }
        total.addProperty("calories", (long) amounts[0]);
        total.addProperty("distance", amounts[1]);
        total.addProperty("activitySeconds", (long) amounts[2]);
        total.addProperty("totalSteps", steps);
        return total;
    }

    /** The biggest value of each amount among the groups (bestIndividual*Motions). */
    static JsonObject maxima(List<JsonObject> groups) {
        JsonObject best = new JsonObject();
        for (String key : AMOUNTS) {
            double max = 0;
            for (JsonObject g : groups) {
                max = Math.max(max, num(g, key).doubleValue());
            }
            if ("distance".equals(key)) {
                best.addProperty(key, max);
            } else {
                best.addProperty(key, (long) max);
            }
        }
        return best;
    }

    static JsonObject most(List<JsonObject> groups) {
        JsonObject best = sum(new ArrayList<JsonObject>());
        for (JsonObject g : groups) {
            if (steps(g) > steps(best)) {
                best = g;
            }
        }
        return best;
    }

    /** The stats of the stored activity as of a date (get_stats, userState.stats). */
    JsonObject stats(String date) {
        LocalDate today = LocalDate.parse(date);
        List<JsonObject> week = new ArrayList<>();
        List<JsonObject> days = new ArrayList<>();
        List<JsonObject> fullDays = new ArrayList<>();
        Map<Long, List<JsonObject>> weeks = new TreeMap<>();
        for (JsonObject day : activity.values()) {
            LocalDate d = LocalDate.parse(day.get("activityDate").getAsString());
            long age = ChronoUnit.DAYS.between(d, today);
            if (age >= 0 && age < 7) {
                week.add(day);
            }
            days.add(day);
            if (day.has("fullDay") && day.get("fullDay").getAsBoolean()) {
                fullDays.add(day);
            }
            weeks.computeIfAbsent(Math.floorDiv(age, 7L), k -> new ArrayList<>()).add(day);
        }
        List<JsonObject> weekSums = new ArrayList<>();
        for (List<JsonObject> w : weeks.values()) {
            weekSums.add(sum(w));
        }
        JsonObject stats = new JsonObject();
        stats.add("dailyMotions", day(date));
        stats.add("weeklyMotions", sum(week));
        stats.add("totalMotions", sum(days));
        stats.add("bestMotions", most(days));
        stats.add("bestIndividualMotions", maxima(days));
        stats.add("bestWeeklyMotions", most(weekSums));
        stats.add("bestIndividualWeeklyMotions", maxima(weekSums));
        stats.add("totalMotionsForAverage", sum(fullDays));
        stats.addProperty("numAvgDays", fullDays.size());
        if (energy != null) {
            stats.add("energyCreated", energy.get("created"));
            stats.add("energyEarned", energy.get("earned"));
            stats.add("energyConsumed", energy.get("consumed"));
        }
        return stats;
    }

    /** This user as others see it (leaderboard, friends, search), with the day's activity. */
    JsonObject friendJson(String date, String baseUrl) {
        JsonObject f = new JsonObject();
        f.add("firstName", profile.get("firstName"));
        f.add("lastName", profile.get("lastName"));
        f.addProperty("userId", id);
        if (facebookId != null) {
            f.addProperty("facebookId", facebookId);
        }
        f.addProperty("timeZoneOffset", (long) timeZoneOffset);
        List<JsonObject> days = new ArrayList<>(activity.values());
        List<JsonObject> fullDays = new ArrayList<>();
        int bestStairs = 0;
        long bestSeconds = 0;
        for (JsonObject day : days) {
            if (day.has("fullDay") && day.get("fullDay").getAsBoolean()) {
                fullDays.add(day);
            }
            bestStairs = Math.max(bestStairs, num(day, "stairCount").intValue());
            bestSeconds = Math.max(bestSeconds, num(day, "activitySeconds").longValue());
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("personalBestSteps", steps(most(days)));
        stats.addProperty("personalBestStairs", bestStairs);
        stats.addProperty("personalBestActivitySeconds", bestSeconds);
        JsonObject total = sum(fullDays);
        int n = Math.max(1, fullDays.size());
        stats.addProperty("averageSteps", total.get("totalSteps").getAsLong() / n);
        stats.addProperty("averageStairs", total.get("stairCount").getAsLong() / n);
        stats.addProperty("averageActivitySeconds", total.get("activitySeconds").getAsLong() / n);
        f.add("stats", stats);
        JsonObject today = day(date);
        if (!today.has("timeCounter")) {
            today.addProperty("timeCounter", 0);
        }
        f.add("activityData", today);
        if (picture != null) {
            f.addProperty("profile_picture_url", baseUrl + pictureUrl());
        }
        return f;
    }
}
