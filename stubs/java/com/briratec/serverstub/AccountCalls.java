/*
 * Part of the backend replacement (see BackendServer): the config ("plist") calls of server-api.md
 * §2.1, which hand out the host map and the endpoint map that point every alias at this server, and
 * the account calls of §2.2 (sign-up, sign-in, Facebook sign-in, account info, profile, firmware
 * settings, password change, tracker de-registration, sign-out).
 */
package com.briratec.serverstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.briratec.serverstub.BackendServer.Auth;
import com.briratec.serverstub.BackendServer.Call;
import com.briratec.serverstub.BackendServer.Fail;
import com.briratec.serverstub.BackendServer.Reply;
import com.briratec.serverstub.BackendServer.Token;

final class AccountCalls {

    /** Routes that are this server's own paths, not aliases of the app. */
    static final List<String> INTERNAL = Arrays.asList("plist", "v2", "profile_picture", "chart_data");
    /** Link pages the app extends with "&..." parameters, so their path carries a query already. */
    static final List<String> WITH_QUERY = Arrays.asList("url_MFP_link", "url_RK_link");

    private final BackendServer server;

    AccountCalls(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("plist", Auth.NONE, this::plist);
        server.route("v2", Auth.NONE, this::plistV2);
        server.route("post_login_auth", Auth.APP, this::login);
        server.route("post_register", Auth.APP, this::registerUser);
        server.route("post_facebook_auth", Auth.APP, this::facebook);
        server.route("get_account_info", Auth.USER, c -> {
            Account a = BackendServer.own(c, 1);
            JsonObject attributes = new JsonObject();
            attributes.addProperty("created", a.created);
            return Reply.ok(data(String.valueOf(a.id), "account", attributes));
        });
        server.route("post_logout", Auth.USER, this::logout);
        server.route("post_profile", Auth.USER, c -> {
            c.user.updateProfile(object(c.json(), "user"));
            return Reply.noContent();
        });
        server.route("post_user_fw_settings", Auth.USER, c -> {
            JsonObject attributes = object(object(c.json(), "data"), "attributes");
            JsonObject settings = new JsonObject();
            settings.add("affirmationsOn", attributes.get("affirmationsOn"));
            settings.add("heartrateMode", attributes.get("heartrateMode"));
            c.user.firmwareSettings = settings;
            return Reply.noContent();
        });
        server.route("post_change_pw", Auth.USER, c -> {
            JsonObject password = object(c.json(), "password");
            if (!string(password, "oldPassword").equals(c.user.password) || string(password, "newPassword").isEmpty()) {
                throw Fail.bad("The old password does not match.");
            }
            c.user.password = string(password, "newPassword");
            server.revokeAll(c.user.id);
            JsonObject reply = new JsonObject();
            reply.add("userInfo", userInfo(c.user, server.issueToken(c.user)));
            return Reply.ok(reply);
        });
        server.route("post_deregistration", Auth.USER, c -> {
            c.user.deviceType = null;
            c.user.deviceToken = null;
            c.user.trackerSerial = null;
            return Reply.noContent();
        });
    }

    // ---- plist ----

    private Reply plist(Call c) throws Fail {
        String type = String.valueOf(c.param("type"));
        JsonObject reply = new JsonObject();
        switch (type) {
            case "OBSOLETE":
                reply.addProperty("obsolete", server.catalog.obsoleteVersions.contains(c.param("app_version")));
                return Reply.ok(reply);
            case "WHITELIST":
                reply.add("whitelist", Catalog.strings(server.catalog.offloadWhitelist));
                return Reply.ok(reply);
            case "URL":
                for (Map.Entry<String, JsonElement> e : endpointMap().entrySet()) {
                    reply.addProperty(e.getKey(),
                            server.getBaseUrl() + e.getValue().getAsJsonObject().get("path").getAsString());
                }
                return Reply.ok(reply);
            default:
                throw Fail.notFound("No such plist type.");
        }
    }

    private Reply plistV2(Call c) throws Fail {
        if (!"plist".equals(c.segment(0))) {
            throw Fail.notFound("No such resource.");
        }
        if (c.segments.size() == 1 && "RSSI_SETTINGS".equals(c.param("type"))) {
            JsonObject rssi = new JsonObject();
            rssi.addProperty("threshold", server.catalog.rssiThreshold);
            rssi.addProperty("delta", server.catalog.rssiDelta);
            rssi.addProperty("sustained_ms", server.catalog.rssiSustainedMs);
            return Reply.ok(rssi);
        }
        // plist/patch-types/<type>/patches/<type>:<ids...>
        if (!"patch-types".equals(c.segment(1)) || !"patches".equals(c.segment(3)) || c.segment(4) == null) {
            throw Fail.notFound("No such resource.");
        }
        JsonObject patches = new JsonObject();
        switch (c.segment(2)) {
            case "host":
                patches.addProperty("briratec_api", server.getBaseUrl());
                break;
            case "endpoints":
                patches = endpointMap();
                break;
            case "client_file_list":
                patches.add("file_list", Catalog.strings(server.catalog.clientFileList));
                patches.addProperty("client", "android");
                break;
            default:
                throw Fail.notFound("No such patch type.");
        }
        JsonObject attributes = new JsonObject();
        attributes.add("merged_patches", patches);
        return Reply.ok(data(c.segment(4), "patch", attributes));
    }

    /** {alias: {"path": "/alias"}} for every alias this server answers. */
    JsonObject endpointMap() {
        JsonObject map = new JsonObject();
        for (String alias : server.aliases()) {
            if (!INTERNAL.contains(alias)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("path", "/" + alias + (WITH_QUERY.contains(alias) ? "?client_id=briratec" : ""));
                map.add(alias, entry);
            }
        }
        return map;
    }

    // ---- sign-in ----

    private Reply login(Call c) throws Fail {
        JsonObject user = object(c.json(), "user");
        Account a = server.findByEmail(string(user, "username"));
        if (a == null || a.password == null || !a.password.equals(string(user, "password"))) {
            return Reply.json(203, BackendServer.errors(203, "Bad Input", "Wrong e-mail or password."));
        }
        return loginReply(a);
    }

    private Reply registerUser(Call c) throws Fail {
        JsonObject user = object(c.json(), "user");
        String email = string(user, "username");
        if (email.isEmpty() || string(user, "password").isEmpty()) {
            return Reply.json(203, BackendServer.errors(203, "Bad Input", "E-mail and password are required."));
        }
        if (server.findByEmail(email) != null) {
            return Reply.json(203, BackendServer.errors(203, "Bad Input",
                    "Could not create user because: auth_id is taken."));
        }
        Account a = server.newAccount(email, string(user, "password"));
        a.updateProfile(user);
        a.timeZoneOffset = Account.num(user, "timeZoneOffset").doubleValue();
        return loginReply(a);
    }

    /** Facebook sign-in is a sign-in service not rebuilt here: no Facebook token can be checked, so the check fails. */
    private Reply facebook(Call c) {
        return Reply.json(203, BackendServer.errors(203, "Bad Input", "The Facebook sign-in could not be verified."));
    }

    private Reply loginReply(Account a) {
        JsonObject reply = new JsonObject();
        reply.add("userInfo", userInfo(a, server.issueToken(a)));
        if (a.facebookId != null) {
            reply.addProperty("facebookId", a.facebookId);
        }
        if (a.trackerSerial != null) {
            reply.addProperty("pebbleId", a.trackerSerial);
        }
        reply.add("userState", userState(a));
        return Reply.ok(reply);
    }

    private static JsonObject userInfo(Account a, Token t) {
        JsonObject info = new JsonObject();
        info.addProperty("userId", a.id);
        info.addProperty("userAccessToken", t.value);
        info.addProperty("expires", t.expires);
        return info;
    }

    private JsonObject userState(Account a) {
        JsonObject state = new JsonObject();
        state.add("user", a.profileJson(server.getBaseUrl()));
        if (a.firmwareSettings != null) {
            state.add("firmwareSettings", a.firmwareSettings);
        }
        state.add("stats", a.stats(LocalDate.now().toString()));
        if (a.goals.size() > 0) {
            state.add("goalsv2", a.goals);
        }
        if (a.stairsGoal != null) {
            JsonObject goals = new JsonObject();
            goals.addProperty("stairs", a.stairsGoal);
            state.add("goals", goals);
        }
        if (a.tiles != null) {
            state.add("tiles_configuration", a.tiles);
        }
        if (a.myland != null) {
            JsonObject myland = new JsonObject();
            myland.addProperty("myland", a.myland.toString());
            state.add("myland", myland);
        }
        return state;
    }

    /** Sign-out: stores what the app sends along, then ends the session of the token used. */
    private Reply logout(Call c) throws Fail {
        Account a = c.user;
        JsonObject body = c.text().trim().isEmpty() ? new JsonObject() : c.json();
        if (body.has("user")) {
            a.updateProfile(object(body, "user"));
        }
        if (body.has("timeZone")) {
            a.timeZoneOffset = Account.num(object(body, "timeZone"), "offset").doubleValue();
        }
        if (body.has("goals")) {
            for (Map.Entry<String, JsonElement> e : object(body, "goals").entrySet()) {
                if ("stairs".equals(e.getKey())) {
                    a.stairsGoal = e.getValue().getAsDouble();
                } else {
                    a.goals.add(e.getKey(), e.getValue());
                }
            }
        }
        if (body.has("energy")) {
            DataCalls.storeEnergy(a, object(body, "energy"));
        }
        if (body.has("vibrating_alarm")) {
            a.alarms = array(object(body, "vibrating_alarm"), "Alarms");
        }
        if (body.has("tiles_configuration")) {
            a.tiles = array(body, "tiles_configuration");
        }
        if (body.has("general_notification")) {
            a.enabledApps = array(object(body, "general_notification"), "enabled_apps");
        }
        c.token.revoked = true;
        return Reply.noContent();
    }

    // ---- JSON helpers (a missing or mistyped member is a bad request) ----

    static JsonObject data(String id, String type, JsonObject attributes) {
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        data.addProperty("type", type);
        data.add("attributes", attributes);
        JsonObject root = new JsonObject();
        root.add("data", data);
        return root;
    }

    static JsonObject object(JsonObject o, String key) throws Fail {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonObject()) {
            throw Fail.bad("Missing object " + key + ".");
        }
        return e.getAsJsonObject();
    }

    static JsonArray array(JsonObject o, String key) throws Fail {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            throw Fail.bad("Missing list " + key + ".");
        }
        return e.getAsJsonArray();
    }

    /** A string member, or "" when absent or null. */
    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
