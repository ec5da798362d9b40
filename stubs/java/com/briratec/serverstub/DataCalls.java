/*
 * Part of the backend replacement (see BackendServer): the user's data calls of server-api.md §2.3 to
 * §2.6. Daily activity and stats, charts' day list, heart rate, time series, sleep sessions and their
 * daily summaries (a session entered by hand has no band readings, so its time counts as light sleep),
 * journal entries with their streaks, goals, tile order, alarms and phone-notification apps.
 */
package com.briratec.serverstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.briratec.serverstub.Account.SleepSession;
import com.briratec.serverstub.BackendServer.Auth;
import com.briratec.serverstub.BackendServer.Call;
import com.briratec.serverstub.BackendServer.Fail;
import com.briratec.serverstub.BackendServer.Reply;

import static com.briratec.serverstub.AccountCalls.array;
import static com.briratec.serverstub.AccountCalls.object;
import static com.briratec.serverstub.AccountCalls.string;

final class DataCalls {

    static final DateTimeFormatter UTC_TEXT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final BackendServer server;

    DataCalls(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("post_activity_GAE", Auth.USER, c -> {
            JsonObject body = c.json();
            for (JsonElement e : array(body, "activityData")) {
                JsonObject day = e.getAsJsonObject();
                if (day.has("activityDate")) {
                    c.user.activity.put(date(string(day, "activityDate")).toString(), day);
                }
            }
            if (body.has("energy")) {
                storeEnergy(c.user, object(body, "energy"));
            }
            return Reply.ok();
        });
        server.route("get_stats", Auth.USER, c -> {
            JsonObject reply = new JsonObject();
            reply.add("stats", c.user.stats(headerDate(c, "activityDate").toString()));
            return Reply.ok(reply);
        });
        server.route("get_charts", Auth.USER, c -> {
            JsonArray days = new JsonArray();
            for (JsonObject day : c.user.activity.subMap(headerDate(c, "startDate").toString(), true,
                    headerDate(c, "endDate").toString(), true).values()) {
                days.add(day);
            }
            JsonObject reply = new JsonObject();
            reply.add("activityData", days);
            return Reply.ok(reply);
        });
        server.route("get_heart_rate", Auth.USER, c -> {
            Account a = BackendServer.own(c, 1);
            String day = date(c.segment(4)).toString();
            Integer bpm = a.heartRate.get(day);
            if (bpm == null) {
                throw Fail.notFound("No heart rate for that day.");
            }
            JsonObject attributes = new JsonObject();
            attributes.addProperty("bpm", bpm);
            return Reply.ok(AccountCalls.data(day, "heartrate", attributes));
        });
        server.route("get_timeseries", Auth.USER, this::timeseries);
        server.route("get_sleep", Auth.USER, this::legacySleep);
        server.route("rest_v2_sleep", Auth.USER, this::sleep);
        server.route("rest_v3_journal", Auth.USER, this::journal);
        server.route("post_goals", Auth.USER, c -> {
            for (Map.Entry<String, JsonElement> e : object(object(c.json(), "data"), "attributes").entrySet()) {
                if (!e.getValue().isJsonNull()) {
                    c.user.goals.add(e.getKey(), e.getValue());
                }
            }
            return Reply.noContent();
        });
        server.route("post_tiles_config", Auth.USER, c -> {
            c.user.tiles = array(c.json(), "tiles_configuration");
            return Reply.ok();
        });
        server.route("get_alarms", Auth.USER, c -> {
            JsonObject reply = new JsonObject();
            reply.add("Alarms", c.user.alarms);
            if (c.user.disabledAlarms != null) {
                reply.add("Disabled", c.user.disabledAlarms);
            }
            return Reply.ok(reply);
        });
        server.route("post_alarms", Auth.USER, c -> {
            JsonObject body = c.json();
            c.user.alarms = array(body, "Alarms");
            if (body.has("Disabled")) {
                c.user.disabledAlarms = array(body, "Disabled");
            }
            return Reply.ok();
        });
        server.route("rest_general_notifications", Auth.USER, c -> {
            if ("POST".equals(c.method)) {
                c.user.enabledApps = array(c.json(), "enabled_apps");
            }
            JsonObject reply = new JsonObject();
            reply.add("enabled_apps", c.user.enabledApps);
            return Reply.ok(reply);
        });
    }

    static void storeEnergy(Account a, JsonObject energy) {
        if (a.energy == null || Account.num(energy, "dataVersion").longValue()
                >= Account.num(a.energy, "dataVersion").longValue()) {
            a.energy = energy;
        }
    }

    // ---- dates ----

    static LocalDate date(String text) throws Fail {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException | NullPointerException e) {
            throw Fail.bad("A date must be given as yyyy-MM-dd.");
        }
    }

    static LocalDate headerDate(Call c, String header) throws Fail {
        String value = c.header(header);
        return value == null ? LocalDate.now() : date(value);
    }

    static long longParam(Call c, String key, long fallback) throws Fail {
        try {
            return c.param(key) == null ? fallback : Long.parseLong(c.param(key));
        } catch (NumberFormatException e) {
            throw Fail.bad("A number was expected.");
        }
    }

    static long utc(String text) throws Fail {
        try {
            return LocalDateTime.parse(text).toEpochSecond(ZoneOffset.UTC);
        } catch (DateTimeParseException | NullPointerException e) {
            throw Fail.bad("A time must be given as yyyy-MM-ddTHH:mm:ss (UTC).");
        }
    }

    static String utcText(long seconds) {
        return LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC).format(UTC_TEXT);
    }

    static ZoneOffset zone(double hours) {
        return ZoneOffset.ofTotalSeconds((int) Math.round(hours * 3600));
    }

    /** The local day an instant falls on, for a UTC offset in hours. */
    static LocalDate localDay(long seconds, double offsetHours) {
        return Instant.ofEpochSecond(seconds).atOffset(zone(offsetHours)).toLocalDate();
    }

    // ---- time series ----

    private Reply timeseries(Call c) throws Fail {
        Account a = BackendServer.own(c, 1);
        String type = c.segment(3);
        String interval = c.segment(5);
        if (!"type".equals(c.segment(2)) || !"interval".equals(c.segment(4)) || interval == null) {
            throw Fail.notFound("No such resource.");
        }
        long start = longParam(c, "start", 0);
        long end = longParam(c, "end", Long.MAX_VALUE);
        JsonArray points = new JsonArray();
        for (Map.Entry<LocalDate, Number> e : dailyValues(a, type).entrySet()) {
            long t = e.getKey().atStartOfDay().toEpochSecond(zone(a.timeZoneOffset));
            if (t >= start && t <= end) {
                JsonObject point = new JsonObject();
                point.addProperty("timestamp", t);
                point.addProperty("value", e.getValue());
                points.add(point);
            }
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("units", Account.num(a.profile, "units").intValue() == 1 ? "imperial" : "metric");
        meta.addProperty("timezoneOffset", a.timeZoneOffset);
        meta.addProperty("interval", interval);
        JsonObject attributes = new JsonObject();
        attributes.add("dataPoints", points);
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.addProperty("id", String.valueOf(a.id));
        data.add("attributes", attributes);
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        reply.add("data", data);
        return Reply.ok(reply);
    }

    /** One value per stored day for a metric (steps, distance, activity_seconds, calories, sleep, heart rate). */
    static java.util.TreeMap<LocalDate, Number> dailyValues(Account a, String type) throws Fail {
        java.util.TreeMap<LocalDate, Number> values = new java.util.TreeMap<>();
        switch (String.valueOf(type)) {
            case "steps":
            case "distance":
            case "activity_seconds":
            case "duration":
            case "calories":
                for (JsonObject day : a.activity.values()) {
                    Number value = "steps".equals(type) ? Account.steps(day) : Account.num(day,
                            "distance".equals(type) || "calories".equals(type) ? type : "activitySeconds");
                    values.put(LocalDate.parse(string(day, "activityDate")), value);
                }
                return values;
            case "sleep":
                for (SleepSession s : a.sleep.values()) {
                    LocalDate day = localDay(s.end, s.timeZoneOffset);
                    values.put(day, values.getOrDefault(day, 0).intValue() + s.minutes());
                }
                return values;
            case "heartrate":
            case "resting_heartrate":
                for (Map.Entry<String, Integer> e : a.heartRate.entrySet()) {
                    values.put(LocalDate.parse(e.getKey()), e.getValue());
                }
                return values;
            default:
                // a journal metric: the day's last logged value of that journal type
                for (JsonObject entry : a.journal.values()) {
                    if (string(entry, "journalType").equalsIgnoreCase(type) && entry.get("value").isJsonPrimitive()
                            && entry.get("value").getAsJsonPrimitive().isNumber()) {
                        values.put(localDay(entry.get("timestamp").getAsLong(), a.timeZoneOffset),
                                entry.get("value").getAsNumber());
                    }
                }
                return values;
        }
    }

    // ---- sleep ----

    private Reply legacySleep(Call c) throws Fail {
        LocalDate from = headerDate(c, "startDate");
        LocalDate to = headerDate(c, "endDate");
        JsonArray list = new JsonArray();
        for (SleepSession s : c.user.sleep.values()) {
            LocalDate day = localDay(s.end, s.timeZoneOffset);
            if (!day.isBefore(from) && !day.isAfter(to)) {
                JsonObject log = new JsonObject();
                log.addProperty("startTime", s.start);
                JsonArray logs = new JsonArray();
                logs.add(log);
                JsonArray typeMinutes = new JsonArray();
                typeMinutes.add(0);
                typeMinutes.add(s.minutes());
                typeMinutes.add(0);
                JsonObject entry = new JsonObject();
                entry.add("logs", logs);
                entry.addProperty("totalMinutes", s.minutes());
                entry.add("typeMinutes", typeMinutes);
                list.add(entry);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("sleep", list);
        return Reply.ok(reply);
    }

    /** rest_v2_sleep/user/<id>[/daily/date/<d> | /daily/range/start/<d>/end/<d> | /session/...] */
    private Reply sleep(Call c) throws Fail {
        Account a = BackendServer.own(c, 1);
        String kind = c.segment(2);
        if (kind == null && "POST".equals(c.method)) {
            JsonObject data = object(c.json(), "data");
            JsonObject attributes = object(data, "attributes");
            long start = utc(string(attributes, "start"));
            long end = utc(string(attributes, "end"));
            String id = utcText(start);
            if (end <= start) {
                throw Fail.bad("A sleep session must end after it starts.");
            }
            if (a.sleep.containsKey(id)) {
                throw Fail.of(409, "Conflict", "A sleep session starting then exists.");
            }
            double tz = data.has("meta") ? Account.num(object(data, "meta"), "timeZoneOffset").doubleValue()
                    : a.timeZoneOffset;
            SleepSession s = new SleepSession(id, start, end, tz);
            a.sleep.put(id, s);
            return Reply.ok(wrap(session(s, false)));
        }
        if ("daily".equals(kind) && "date".equals(c.segment(3))) {
            LocalDate day = date(c.segment(4));
            return Reply.ok(wrap(summary(a, day)));
        }
        if ("daily".equals(kind) && "range".equals(c.segment(3))) {
            LocalDate from = date(c.segment(5));
            LocalDate to = date(c.segment(7));
            TreeSet<LocalDate> days = new TreeSet<>();
            for (SleepSession s : a.sleep.values()) {
                LocalDate day = localDay(s.end, s.timeZoneOffset);
                if (!day.isBefore(from) && !day.isAfter(to)) {
                    days.add(day);
                }
            }
            JsonArray list = new JsonArray();
            for (LocalDate day : days) {
                list.add(summary(a, day));
            }
            return Reply.ok(wrap(list));
        }
        if ("session".equals(kind) && "range".equals(c.segment(3))) {
            long from = utc(c.segment(5));
            long to = utc(c.segment(7));
            JsonArray list = new JsonArray();
            for (SleepSession s : a.sleep.values()) {
                if (s.end > from && s.start < to) {
                    list.add(session(s, false));
                }
            }
            return Reply.ok(wrap(list));
        }
        if ("session".equals(kind) && c.segment(3) != null) {
            SleepSession s = a.sleep.get(c.segment(3));
            if (s == null) {
                throw Fail.notFound("No such sleep session.");
            }
            switch (c.method) {
                case "DELETE":
                    a.sleep.remove(s.id);
                    return Reply.noContent();
                case "PUT":
                    JsonObject attributes = object(object(c.json(), "data"), "attributes");
                    long start = utc(string(attributes, "start"));
                    long end = utc(string(attributes, "end"));
                    if (end <= start) {
                        throw Fail.bad("A sleep session must end after it starts.");
                    }
                    s.start = start;
                    s.end = end;
                    return Reply.ok(wrap(session(s, true)));
                default:
                    return Reply.ok(wrap(session(s, true)));
            }
        }
        throw Fail.notFound("No such resource.");
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject root = new JsonObject();
        root.add("data", data);
        return root;
    }

    private static JsonObject session(SleepSession s, boolean transitions) {
        JsonObject totals = new JsonObject();
        totals.addProperty("awake", 0);
        totals.addProperty("deep", 0);
        totals.addProperty("light", s.minutes());
        JsonObject attributes = new JsonObject();
        attributes.addProperty("start", utcText(s.start));
        attributes.addProperty("end", utcText(s.end));
        attributes.addProperty("awakenings", 0);
        attributes.add("totals", totals);
        if (transitions) {
            JsonArray list = new JsonArray();
            list.add(transition(s.start, "light"));
            list.add(transition(s.end, "awake"));
            attributes.add("transitions", list);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("timeZoneOffset", s.timeZoneOffset);
        JsonObject data = new JsonObject();
        data.addProperty("id", s.id);
        data.addProperty("type", "sleep_session");
        data.add("attributes", attributes);
        data.add("meta", meta);
        return data;
    }

    private static JsonObject transition(long seconds, String state) {
        JsonObject t = new JsonObject();
        t.addProperty("timestamp", utcText(seconds));
        t.addProperty("state", state);
        return t;
    }

    /** The sleep of the sessions that end on a day (zero when none). */
    private static JsonObject summary(Account a, LocalDate day) {
        int light = 0;
        double tz = a.timeZoneOffset;
        for (SleepSession s : a.sleep.values()) {
            if (localDay(s.end, s.timeZoneOffset).equals(day)) {
                light += s.minutes();
                tz = s.timeZoneOffset;
            }
        }
        JsonObject attributes = new JsonObject();
        attributes.addProperty("awake", 0);
        attributes.addProperty("deep", 0);
        attributes.addProperty("light", light);
        JsonObject meta = new JsonObject();
        meta.addProperty("timeZoneOffset", tz);
        JsonObject data = new JsonObject();
        data.addProperty("id", day.toString());
        data.addProperty("type", "sleep_summary");
        data.add("attributes", attributes);
        data.add("meta", meta);
        return data;
    }

    // ---- journal ----

    /** rest_v3_journal/user/<id>[?type&start&end] | POST, PUT /user/<id> | DELETE .../type/<k>/id/<n> */
    private Reply journal(Call c) throws Fail {
        Account a = BackendServer.own(c, 1);
        switch (c.method) {
            case "GET": {
                long start = longParam(c, "start", 0);
                long end = longParam(c, "end", Long.MAX_VALUE);
                JsonArray data = new JsonArray();
                List<String> types = c.params.get("type");
                for (String type : types == null ? new ArrayList<String>() : types) {
                    data.add(journalType(a, type, start, end));
                }
                return Reply.ok(wrap(data));
            }
            case "POST":
            case "PUT": {
                JsonObject data = object(c.json(), "data");
                JsonObject attributes = object(data, "attributes");
                if (string(attributes, "journalType").isEmpty() || !attributes.has("timestamp")
                        || !attributes.has("value")) {
                    throw Fail.bad("A journal entry needs journalType, timestamp and value.");
                }
                long id;
                if ("PUT".equals(c.method)) {
                    id = Account.num(data, "id").longValue();
                    if (!a.journal.containsKey(id)) {
                        throw Fail.notFound("No such journal entry.");
                    }
                } else {
                    id = a.nextJournalId++;
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("journalType", string(attributes, "journalType"));
                entry.add("timestamp", attributes.get("timestamp"));
                entry.add("value", attributes.get("value"));
                a.journal.put(id, entry);
                JsonObject reply = new JsonObject();
                reply.addProperty("id", id);
                reply.addProperty("type", "entry");
                reply.add("attributes", entry);
                return Reply.json("PUT".equals(c.method) ? 200 : 201, wrap(reply));
            }
            case "DELETE": {
                if (!"type".equals(c.segment(2)) || !"id".equals(c.segment(4))) {
                    throw Fail.notFound("No such resource.");
                }
                Long id;
                try {
                    id = Long.valueOf(c.segment(5));
                } catch (NumberFormatException e) {
                    throw Fail.bad("No such journal entry.");
                }
                JsonObject entry = a.journal.get(id);
                if (entry == null || !string(entry, "journalType").equalsIgnoreCase(c.segment(3))) {
                    throw Fail.bad("No such journal entry.");
                }
                a.journal.remove(id);
                return Reply.noContent();
            }
            default:
                throw Fail.of(405, "Method Not Allowed", "Not supported here.");
        }
    }

    /** One journal type: its streaks (days in a row with an entry) and its entries in the range. */
    private static JsonObject journalType(Account a, String type, long start, long end) {
        JsonArray entries = new JsonArray();
        TreeSet<LocalDate> days = new TreeSet<>();
        for (Map.Entry<Long, JsonObject> e : a.journal.entrySet()) {
            JsonObject entry = e.getValue();
            if (!string(entry, "journalType").equalsIgnoreCase(type)) {
                continue;
            }
            long t = entry.get("timestamp").getAsLong();
            days.add(localDay(t, a.timeZoneOffset));
            if (t >= start && t <= end) {
                JsonObject attributes = new JsonObject();
                attributes.addProperty("timestamp", t);
                attributes.add("value", entry.get("value"));
                JsonObject item = new JsonObject();
                item.addProperty("id", e.getKey());
                item.add("attributes", attributes);
                entries.add(item);
            }
        }
        int largest = 0;
        int run = 0;
        LocalDate previous = null;
        for (LocalDate day : days) {
            run = previous != null && ChronoUnit.DAYS.between(previous, day) == 1 ? run + 1 : 1;
            largest = Math.max(largest, run);
            previous = day;
        }
        LocalDate today = localDay(BackendServer.now(), a.timeZoneOffset);
        int current = previous != null && ChronoUnit.DAYS.between(previous, today) <= 1 ? run : 0;
        JsonObject streak = new JsonObject();
        streak.addProperty("current", current);
        streak.addProperty("largest", largest);
        JsonObject attributes = new JsonObject();
        attributes.add("streak", streak);
        attributes.add("entries", entries);
        JsonObject item = new JsonObject();
        item.addProperty("id", type);
        item.add("attributes", attributes);
        return item;
    }
}
