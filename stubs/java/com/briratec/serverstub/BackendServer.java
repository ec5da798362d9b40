/*
 * Replacement for the app's backend server (server-api.md §1 and §2), for the start command and the
 * tests: a small HTTP server on 127.0.0.1 (com.sun.net.httpserver, free port) that keeps its users,
 * tokens and data in memory and answers every call the app makes from what was stored. It serves the
 * config maps RootUrl loads (host map and endpoint map, every alias resolving here), checks the
 * Authorization header as AuthorizationHeaderUtil builds it, and answers with the error shapes the app
 * handles (400 with 1500 for an expired token, 1600 for a revoked one, 401, 403, {"errors":[...]}).
 * JSON goes out as text/plain, as the app sends it. Plain JVM code (Gson), no Android classes.
 *
 * Use: BackendServer s = new BackendServer(); int port = s.start(); s.pointAppHere(); ... s.stop();
 */
package com.briratec.serverstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** The setting RootUrl reads for the base of its config ("plist") URLs. */
    public static final String PLIST_BASE_URL_PROPERTY = "briratec.plist_base_url";

    /** The shared secrets the app passes to startFramework; a hash is accepted under any of them. */
    static final List<String> SECRETS = Arrays.asList("YOUR_SHARED_SECRET", "YOUR_BRIRATEC_API_KEY",
            "YOUR_BRIRATEC_FRAMEWORK_KEY", "API_KEY_PLACEHOLDER");
    static final String AUTH_VERSION = "1.0";
    /** The body the app recognises for a missing or unreadable Authorization header (RestError). */
    static final String INVALID_AUTH = "Invalid authorization header and app bundle ID";

    enum Auth { NONE, USER, APP }

    interface Handler {
        Reply handle(Call call) throws Fail;
    }

    static final class Route {
        final Auth auth;
        final Handler handler;

        Route(Auth auth, Handler handler) {
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** One request: the alias (first path segment), the segments after it, query, headers and body. */
    static final class Call {
        String method;
        String alias;
        List<String> segments = new ArrayList<>();
        String query;
        Map<String, List<String>> params = new HashMap<>();
        com.sun.net.httpserver.Headers headers;
        byte[] body;
        Account user;
        Token token;

        String param(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        String header(String key) {
            return headers.getFirst(key);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; an empty or non-object body is a bad request. */
        JsonObject json() throws Fail {
            try {
                JsonElement e = JsonParser.parseString(text());
                if (e.isJsonObject()) {
                    return e.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
                // falls through to the error below
            }
            throw Fail.bad("The request body is not a JSON object.");
        }

        String segment(int i) {
            return i < segments.size() ? segments.get(i) : null;
        }
    }

    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply json(int status, JsonElement json) {
            return text(status, json.toString());
        }

        static Reply ok(JsonElement json) {
            return json(200, json);
        }

        static Reply ok() {
            return text(200, "{}");
        }

        static Reply noContent() {
            return new Reply(204, null, null);
        }

        static Reply text(int status, String text) {
            return new Reply(status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
        }

        static Reply html(String html) {
            return new Reply(200, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An error reply thrown from a handler. Error texts carry no numbers (the app greps 400 bodies for codes). */
    static final class Fail extends Exception {
        final Reply reply;

        Fail(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }

        static Fail of(int status, String title, String detail) {
            return new Fail(Reply.json(status, errors(status, title, detail)));
        }

        static Fail bad(String detail) {
            return of(400, "Bad Input", detail);
        }

        static Fail notFound(String detail) {
            return of(404, "Not Found", detail);
        }

        static Fail forbidden() {
            return of(403, "Forbidden", "This resource belongs to another user.");
        }
    }

    static JsonObject errors(int status, String title, String detail) {
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(status));
        error.addProperty("title", title);
        error.addProperty("detail", detail);
        JsonArray list = new JsonArray();
        list.add(error);
        JsonObject root = new JsonObject();
        root.add("errors", list);
        return root;
    }

    /** An issued access token. */
    static final class Token {
        final String value;
        final long userId;
        long expires;
        boolean revoked;

        Token(String value, long userId, long expires) {
            this.value = value;
            this.userId = userId;
            this.expires = expires;
        }
    }

    // ---- state (guarded by this) ----
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Token> tokens = new LinkedHashMap<>();
    final Map<String, Route> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1001;
    long tokenLifetimeSeconds = 30L * 24 * 3600;

    private HttpServer server;
    private ExecutorService executor;
    private int port;

    final Catalog catalog = new Catalog();

    public BackendServer() {
        new AccountCalls(this).register();
        new DataCalls(this).register();
        new SocialCalls(this).register();
        new ServiceCalls(this).register();
        new Pages(this).register();
    }

    void route(String alias, Auth auth, Handler handler) {
        routes.put(alias, new Route(auth, handler));
    }

    // ---- lifecycle ----

    /** Starts listening on 127.0.0.1 on a free port and returns the port. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return port;
    }

    /** The base every alias resolves to, e.g. http://127.0.0.1:PORT */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Sets the app's config-URL setting (system property PLIST_BASE_URL_PROPERTY) to this server. */
    public void pointAppHere() {
        System.setProperty(PLIST_BASE_URL_PROPERTY, getBaseUrl());
    }

    /** Runs the server on its own until the process ends; prints the base URL to set as the setting. */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer();
        server.start();
        System.out.println("-D" + PLIST_BASE_URL_PROPERTY + "=" + server.getBaseUrl());
    }

    // ---- helpers for the lead (start command, tests) ----

    /**
     * Creates an account as the app's e-mail sign-up would, and returns its user id. Profile values
     * the sign-up screens would ask for get plain defaults (170 cm, 70 kg, metric, female).
     */
    public synchronized long createAccount(String email, String password, String firstName, String lastName) {
        if (findByEmail(email) != null) {
            throw new IllegalArgumentException("account exists: " + email);
        }
        Account a = newAccount(email, password);
        a.profile.addProperty("firstName", firstName);
        a.profile.addProperty("lastName", lastName);
        a.profile.addProperty("height", 170.0);
        a.profile.addProperty("weight", 70.0);
        a.profile.addProperty("strideLength", 170.0 * 0.414);
        a.profile.addProperty("units", 0);
        a.profile.addProperty("gender", 1);
        return a.id;
    }

    /** The stored profile of an account as JSON text (as userState.user sends it), or null. */
    public synchronized String getProfileJson(String email) {
        Account a = findByEmail(email);
        return a == null ? null : a.profileJson(getBaseUrl()).toString();
    }

    /**
     * What the account holds from its tracker as JSON text, or null: deviceType and trackerSerial (absent when no
     * tracker is registered), firmwareSettings as last posted, and the daily activity posted, by date.
     */
    public synchronized String getTrackerJson(String email) {
        Account a = findByEmail(email);
        if (a == null) {
            return null;
        }
        JsonObject tracker = new JsonObject();
        tracker.addProperty("deviceType", a.deviceType);
        tracker.addProperty("trackerSerial", a.trackerSerial);
        tracker.add("firmwareSettings", a.firmwareSettings);
        JsonObject activity = new JsonObject();
        for (Map.Entry<String, JsonObject> day : a.activity.entrySet()) {
            activity.add(day.getKey(), day.getValue());
        }
        tracker.add("activity", activity);
        return tracker.toString();
    }

    /** The goals of an account (the goalsv2 keys as post_goals stored them) as JSON text, or null. */
    public synchronized String getGoalsJson(String email) {
        Account a = findByEmail(email);
        return a == null ? null : a.goals.toString();
    }

    /** The alarms of an account (the "Alarms" list as post_alarms stored it) as JSON text, or null. */
    public synchronized String getAlarmsJson(String email) {
        Account a = findByEmail(email);
        return a == null ? null : a.alarms.toString();
    }

    /** The home tile order of an account (as post_tiles_config stored it) as JSON text, or null. */
    public synchronized String getTilesJson(String email) {
        Account a = findByEmail(email);
        return a == null || a.tiles == null ? null : a.tiles.toString();
    }

    /** The user id of an account, or -1. */
    public synchronized long getUserId(String email) {
        Account a = findByEmail(email);
        return a == null ? -1 : a.id;
    }

    /** Lets every token of the account expire now, so its next call gets the 1500 reply. */
    public synchronized void expireTokens(String email) {
        for (Token t : tokens.values()) {
            if (t.userId == getUserId(email)) {
                t.expires = now() - 1;
            }
        }
    }

    /** Revokes every token of the account, so its next call gets the 1600 (kick-out) reply. */
    public synchronized void kickOut(String email) {
        revokeAll(getUserId(email));
    }

    /** Lifetime of new tokens in seconds (default 30 days). */
    public synchronized void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** Records a day's median heart rate for an account (what the band's readings would give). */
    public synchronized void addHeartRate(String email, String date, int bpm) {
        findByEmail(email).heartRate.put(date, bpm);
    }

    /** The server-wide catalog: vendor feature sets, serials, forecast, firmware, config values. */
    public Catalog getCatalog() {
        return catalog;
    }

    // ---- accounts and tokens ----

    synchronized Account newAccount(String email, String password) {
        Account a = new Account(nextId++, email, password, now());
        accounts.put(a.id, a);
        return a;
    }

    synchronized Account findByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    synchronized Token issueToken(Account a) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        Token t = new Token(hex(bytes), a.id, now() + tokenLifetimeSeconds);
        tokens.put(t.value, t);
        return t;
    }

    synchronized void revokeAll(long userId) {
        for (Token t : tokens.values()) {
            if (t.userId == userId) {
                t.revoked = true;
            }
        }
    }

    synchronized String newId() {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Call call = parse(ex);
            synchronized (this) {
                reply = dispatch(call);
            }
        } catch (Fail f) {
            reply = f.reply;
        } catch (RuntimeException e) {
            reply = Reply.json(500, errors(500, "Internal Error", String.valueOf(e)));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.body == null || reply.status == 204 || reply.status == 304) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Call parse(HttpExchange ex) throws IOException, Fail {
        Call call = new Call();
        call.method = ex.getRequestMethod();
        call.headers = ex.getRequestHeaders();
        call.body = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        List<String> parts = new ArrayList<>(Arrays.asList(path.split("/", -1)));
        if (!parts.isEmpty() && parts.get(0).isEmpty()) {
            parts.remove(0);
        }
        if (parts.isEmpty() || parts.get(0).isEmpty()) {
            throw Fail.notFound("No such resource.");
        }
        call.alias = parts.remove(0);
        call.segments = parts;
        call.query = ex.getRequestURI().getRawQuery();
        call.params = parseQuery(call.query);
        return call;
    }

    static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private Reply dispatch(Call call) throws Fail {
        Route route = routes.get(call.alias);
        if (route == null) {
            throw Fail.notFound("No such resource.");
        }
        if (route.auth == Auth.USER) {
            call.user = authenticateUser(call);
        } else if (route.auth == Auth.APP) {
            authenticateApp(call);
        }
        return route.handler.handle(call);
    }

    /** The "scheme 1.0:id:hash" parts of the header, or a 400 with the app's invalid-header text. */
    private static String[] authParts(Call call) throws Fail {
        String header = call.header("Authorization");
        int space = header == null ? -1 : header.indexOf(' ');
        String[] parts = space < 0 ? new String[0] : header.substring(space + 1).split(":");
        if (parts.length != 3 || !AUTH_VERSION.equals(parts[0]) || parts[1].isEmpty()) {
            throw new Fail(Reply.text(400, INVALID_AUTH));
        }
        return parts;
    }

    /** Checks the user header: the hash must match one of the user's tokens under one of the secrets. */
    Account authenticateUser(Call call) throws Fail {
        String[] parts = authParts(call);
        Account a;
        try {
            a = accounts.get(Long.parseLong(parts[1]));
        } catch (NumberFormatException e) {
            a = null;
        }
        if (a == null) {
            throw Fail.of(401, "Unauthorized", "Unknown user.");
        }
        for (Token t : tokens.values()) {
            if (t.userId == a.id && matches(parts[2], parts[1] + AUTH_VERSION + t.value, call.body)) {
                if (t.revoked) {
                    throw new Fail(Reply.json(400, tokenError("1600", "Signed out",
                            "This session was ended; sign in again.")));
                }
                if (t.expires <= now()) {
                    throw new Fail(Reply.json(400, tokenError("1500", "Token expired",
                            "The access token has expired.")));
                }
                call.token = t;
                return a;
            }
        }
        throw Fail.of(401, "Unauthorized", "The authorization hash does not match.");
    }

    /** Checks the app header (login, registration, Facebook): hash over openUDID, version, secret, body. */
    void authenticateApp(Call call) throws Fail {
        String[] parts = authParts(call);
        if (!matches(parts[2], parts[1] + AUTH_VERSION, call.body)) {
            throw Fail.of(401, "Unauthorized", "The authorization hash does not match.");
        }
    }

    private static JsonObject tokenError(String code, String title, String detail) {
        JsonObject root = errors(400, title, detail);
        root.getAsJsonArray("errors").get(0).getAsJsonObject().addProperty("code", code);
        return root;
    }

    private static boolean matches(String hash, String prefix, byte[] body) {
        for (String secret : SECRETS) {
            if (hash.equalsIgnoreCase(sha1Hex((prefix + secret).getBytes(StandardCharsets.UTF_8), body))) {
                return true;
            }
        }
        return false;
    }

    static String sha1Hex(byte[] first, byte[] second) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(first);
            digest.update(second);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Every alias the app resolves, so the endpoint map covers them all. */
    synchronized List<String> aliases() {
        List<String> list = new ArrayList<>(routes.keySet());
        Collections.sort(list);
        return list;
    }

    /** The account named by a "/user/<id>" path, which must be the caller's own. */
    static Account own(Call call, int userSegment) throws Fail {
        String id = call.segment(userSegment);
        if (!"user".equals(call.segment(userSegment - 1)) || id == null) {
            throw Fail.notFound("No such resource.");
        }
        if (!id.equals(String.valueOf(call.user.id))) {
            throw Fail.forbidden();
        }
        return call.user;
    }
}
