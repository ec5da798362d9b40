/*
 * Part of the backend replacement (see BackendServer): the calls of server-api.md §2.8, §2.9 and
 * §2.11. Feature sets (per vendor and tracker serial, from the Catalog) and entitlement, purchase
 * receipts, the game's gems and saves, partner links (status, token, link and redirect pages, unlink),
 * the FIT programme (earnings: one per day the step goal of its parameters was reached), the
 * questionnaire, the PDF export of the user's data, the weather source's forecast, baby profiles, and
 * the tracker SDK's calls (registration, latest cumulative activity, firmware offer, device info,
 * offloaded files).
 */
package com.briratec.serverstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.briratec.serverstub.BackendServer.Auth;
import com.briratec.serverstub.BackendServer.Call;
import com.briratec.serverstub.BackendServer.Fail;
import com.briratec.serverstub.BackendServer.Reply;

import static com.briratec.serverstub.AccountCalls.array;
import static com.briratec.serverstub.AccountCalls.object;
import static com.briratec.serverstub.AccountCalls.string;

final class ServiceCalls {

    static final String[][] PARTNERS = {{"MFP", "mfp"}, {"RK", "rk"}, {"EM", "em"}, {"WG", "wg"}};

    static final class Export {
        final long userId;
        final byte[] pdf;

        Export(long userId, byte[] pdf) {
            this.userId = userId;
            this.pdf = pdf;
        }
    }

    private final BackendServer server;
    /** partner token -> {user id, partner tag} */
    private final Map<String, Object[]> partnerTokens = new HashMap<>();
    private final Map<String, Export> exports = new HashMap<>();

    ServiceCalls(BackendServer server) {
        this.server = server;
    }

    void register() {
        Catalog catalog = server.catalog;
        server.route("get_serial", Auth.USER, c -> {
            String serial = c.param("device_serial");
            if (serial == null || serial.isEmpty()) {
                throw Fail.bad("A device_serial is required.");
            }
            JsonObject set = features(c.user, catalog.serialVendors.getOrDefault(serial, Catalog.DEFAULT_VENDOR));
            if (c.user.deviceType != null) {
                set.addProperty("device_type", c.user.deviceType);
            }
            if (catalog.vendorSerials.containsKey(serial)) {
                set.addProperty("vendor_serial", catalog.vendorSerials.get(serial));
            }
            set.add("tutorial_slides", Catalog.strings(catalog.tutorialSlides));
            return Reply.ok(set);
        });
        server.route("get_enabled_features", Auth.USER, c -> Reply.ok(features(c.user, c.param("vendor_id"))));
        server.route("post_entitlement_acknowledgment", Auth.USER, c -> {
            JsonObject data = object(c.json(), "data");
            JsonObject state = new JsonObject();
            boolean entitled = "entitled".equals(string(object(data, "attributes"), "status"));
            state.addProperty("state", entitled ? "reentitled" : "acknowledged");
            state.addProperty("transactionId", string(data, "id"));
            c.user.disentitlement = state;
            return Reply.noContent();
        });
        server.route("post_IAP", Auth.USER, c -> {
            for (JsonElement receipt : array(c.json(), "receipts")) {
                c.user.receipts.add(receipt.getAsJsonObject());
            }
            return Reply.ok();
        });
        server.route("get_gems", Auth.USER, c -> Reply.ok(gems(c.user)));
        server.route("post_gems", Auth.USER, c -> {
            Account a = c.user;
            int last = a.gemsTxnId;
            for (JsonElement e : array(object(object(c.json(), "currency"), "gems"), "sources")) {
                JsonObject source = e.getAsJsonObject();
                int txn = Account.num(source, "txnId").intValue();
                if (txn > last) {
                    a.gemsAccumulated += Account.num(source, "accumulated").intValue();
                    a.gemsSpent += Account.num(source, "spent").intValue();
                    a.gemsTxnId = Math.max(a.gemsTxnId, txn);
                }
            }
            return Reply.ok(gems(a));
        });
        server.route("post_myland", Auth.USER, c -> {
            c.user.myland = object(c.json(), "myland");
            return Reply.ok();
        });
        for (String[] partner : PARTNERS) {
            final String tag = partner[1];
            if (!"wg".equals(tag)) {
                server.route("get_" + partner[0] + "_availability", Auth.USER, c -> {
                    JsonObject reply = new JsonObject();
                    reply.addProperty("available", catalog.partnersOnOffer.contains(tag));
                    return Reply.ok(reply);
                });
            }
            server.route("get_" + partner[0] + "_status", Auth.USER, c -> {
                JsonObject reply = new JsonObject();
                reply.addProperty("linked", c.user.partnersLinked.getOrDefault(tag, false));
                reply.addProperty("wg".equals(tag) ? "briratec_wg_transaction_id" : "briratec" + tag + "AccessToken",
                        partnerToken(c.user, tag));
                return Reply.ok(reply);
            });
            server.route("post_" + partner[0] + "_unlink", Auth.USER, c -> {
                c.user.partnersLinked.put(tag, false);
                return Reply.ok();
            });
            server.route("url_" + partner[0] + "_link", Auth.NONE, c -> {
                if ("1".equals(c.param("approve")) && link(tag, c)) {
                    return Reply.html(Pages.page("Linked", "<p>Your account is now linked. You can go back to the app.</p>"));
                }
                String self = server.getBaseUrl() + "/url_" + partner[0] + "_link?" + (c.query == null ? "" : c.query);
                return Reply.html(Pages.page("Link your account",
                        "<p>Allow this partner to receive your activity?</p><p><a id=\"approve\" href=\""
                                + Pages.escape(self + "&approve=1") + "\">Allow</a></p>"));
            });
            if (!"em".equals(tag)) {
                server.route(partner[0] + "_redirect", Auth.NONE, c -> Reply.html(link(tag, c)
                        ? Pages.page("Linked", "<p>Your account is now linked. You can go back to the app.</p>")
                        : Pages.page("Not linked", "<p>The link request was not recognised.</p>")));
            }
        }
        server.route("get_fit_earnings", Auth.NONE, this::fitEarnings);
        server.route("get_fit_parameters", Auth.NONE, c -> {
            Account a = byPathId(c);
            JsonObject attributes = new JsonObject();
            for (Map.Entry<String, Integer> e : fitParameters(a).entrySet()) {
                attributes.addProperty(e.getKey(), e.getValue());
            }
            return Reply.ok(AccountCalls.data(String.valueOf(a.id), "fitParameters", attributes));
        });
        server.route("get_dashboard_faq_urls", Auth.NONE, c -> {
            Account a = byPathId(c);
            JsonObject attributes = new JsonObject();
            attributes.addProperty("faq", server.getBaseUrl() + "/url_help");
            attributes.addProperty("dashboard", server.getBaseUrl() + "/get_fit_dashboard_url/user/" + a.id);
            return Reply.ok(AccountCalls.data(String.valueOf(a.id), "urls", attributes));
        });
        server.route("get_fit_dashboard_url", Auth.NONE, c -> {
            Account a = byPathId(c);
            JsonArray months = earnings(a, LocalDate.now().getYear());
            StringBuilder rows = new StringBuilder();
            for (JsonElement m : months) {
                rows.append("<tr><td>").append(m.getAsJsonObject().get("id").getAsString()).append("</td><td>")
                        .append(m.getAsJsonObject().getAsJsonObject("attributes").get("earnings")).append("</td></tr>");
            }
            return Reply.html(Pages.page("FIT dashboard", "<table><tr><th>Month</th><th>Earnings</th></tr>"
                    + rows + "</table>"));
        });
        server.route("post_questionnaire", Auth.USER, c -> {
            String programme = c.segment(0);
            if (programme == null || programme.isEmpty()) {
                throw Fail.bad("A programme is required.");
            }
            c.user.questionnaires.put(programme, c.text());
            return Reply.ok();
        });
        server.route("get_questionnaire_status", Auth.USER, c -> {
            String programme = c.segments.isEmpty() ? "" : c.segments.get(c.segments.size() - 1);
            JsonObject reply = new JsonObject();
            reply.addProperty("show_banner", !c.user.questionnaires.containsKey(programme));
            return Reply.ok(reply);
        });
        server.route("post_request_data_export", Auth.USER, this::requestExport);
        server.route("get_gcs_file", Auth.USER, c -> {
            Export export = exports.get(c.segment(0));
            if (export == null || export.userId != c.user.id) {
                throw Fail.notFound("No such file.");
            }
            String etag = "\"" + BackendServer.sha1Hex(export.pdf, new byte[0]) + "\"";
            if (etag.equals(c.header("If-None-Match"))) {
                return new Reply(304, null, null).header("ETag", etag);
            }
            return new Reply(200, export.pdf, "application/pdf").header("ETag", etag);
        });
        server.route("get_weather", Auth.USER, c -> {
            if (catalog.forecast == null) {
                throw Fail.notFound("No forecast for that place.");
            }
            JsonArray days = new JsonArray();
            days.add(catalog.forecast);
            JsonObject simple = new JsonObject();
            simple.add("forecastday", days);
            JsonObject forecast = new JsonObject();
            forecast.add("simpleforecast", simple);
            JsonObject reply = new JsonObject();
            reply.add("forecast", forecast);
            return Reply.ok(reply);
        });
        server.route("baby_profile", Auth.USER, this::babies);
        server.route("post_registration", Auth.USER, c -> {
            Account a = BackendServer.own(c, 1);
            JsonObject data = object(c.json(), "data");
            String token = string(object(data, "attributes"), "encryptedToken");
            if (token.isEmpty() || string(data, "id").isEmpty()) {
                throw Fail.bad("A device type and token are required.");
            }
            String device = token.split(":")[0];
            for (Account other : server.accounts.values()) {
                if (other != a && other.deviceToken != null && other.deviceToken.split(":")[0].equals(device)) {
                    throw Fail.of(409, "Conflict", "This tracker belongs to another account.");
                }
            }
            a.deviceType = string(data, "id");
            a.deviceToken = token;
            return Reply.ok(c.json());
        });
        server.route("get_cumulative_activity_latest", Auth.USER, c -> {
            if (c.user.activity.isEmpty()) {
                return Reply.noContent();
            }
            JsonObject day = c.user.activity.lastEntry().getValue();
            JsonObject reply = new JsonObject();
            reply.add("running", day.get("runCount"));
            reply.add("walking", day.get("walkCount"));
            reply.add("stairCount", day.get("stairCount"));
            reply.addProperty("distance", Account.num(day, "distance"));
            reply.addProperty("calories", Account.num(day, "calories").intValue());
            reply.addProperty("activitySeconds", Account.num(day, "activitySeconds").intValue());
            reply.add("activityDate", day.get("activityDate"));
            return Reply.ok(reply);
        });
        server.route("get_download_OTA", Auth.USER, c -> {
            String current = c.segments.size() > 3 && "current_mcu_version".equals(c.segment(2)) ? c.segment(3) : null;
            if (catalog.firmwareVersion == null || catalog.firmwareVersion.equals(current)) {
                return Reply.noContent();
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("forced_update", catalog.firmwareForced);
            reply.addProperty("version", catalog.firmwareVersion);
            reply.addProperty("binary", Base64.getEncoder().encodeToString(catalog.firmwareBinary));
            return Reply.ok(reply);
        });
        server.route("post_device_info", Auth.USER, c -> {
            JsonObject data = object(c.json(), "data");
            c.user.deviceInfo = data;
            if (c.user.deviceToken != null && !string(data, "id").isEmpty()) {
                c.user.trackerSerial = string(data, "id");
            }
            return Reply.noContent();
        });
        server.route("post_generic_file", Auth.NONE, c -> {
            JsonObject body = c.json();
            Account a;
            try {
                a = server.accounts.get(Long.valueOf(string(body, "user_id")));
            } catch (NumberFormatException e) {
                a = null;
            }
            if (a == null) {
                throw Fail.bad("Unknown user.");
            }
            for (JsonElement file : array(body, "files")) {
                JsonObject stored = file.getAsJsonObject().deepCopy();
                stored.add("device_id", body.get("device_id"));
                a.offloadedFiles.add(stored);
            }
            return Reply.ok();
        });
    }

    // ---- features ----

    private JsonObject features(Account a, String vendor) throws Fail {
        JsonObject set = server.catalog.featureSet(vendor);
        if (set == null) {
            throw Fail.notFound("No such vendor.");
        }
        if (a.disentitlement != null) {
            set.add("disentitlement", a.disentitlement);
        }
        return set;
    }

    private static JsonObject gems(Account a) {
        JsonObject gems = new JsonObject();
        gems.addProperty("accumulated", a.gemsAccumulated);
        gems.addProperty("spent", a.gemsSpent);
        gems.addProperty("txnId", a.gemsTxnId);
        JsonObject reply = new JsonObject();
        reply.add("gems", gems);
        return reply;
    }

    // ---- partners ----

    private String partnerToken(Account a, String tag) {
        for (Map.Entry<String, Object[]> e : partnerTokens.entrySet()) {
            if (e.getValue()[0].equals(a.id) && e.getValue()[1].equals(tag)) {
                return e.getKey();
            }
        }
        String token = server.newId();
        partnerTokens.put(token, new Object[] {a.id, tag});
        return token;
    }

    /** Links the partner for the user whose token the page's query carries (state, token or transaction_id). */
    private boolean link(String tag, Call c) {
        for (String key : new String[] {"state", "token", "transaction_id"}) {
            Object[] owner = partnerTokens.get(c.param(key));
            if (owner != null && owner[1].equals(tag)) {
                server.accounts.get((Long) owner[0]).partnersLinked.put(tag, true);
                return true;
            }
        }
        return false;
    }

    // ---- FIT ----

    private Account byPathId(Call c) throws Fail {
        Account a = null;
        if ("user".equals(c.segment(0))) {
            try {
                a = server.accounts.get(Long.valueOf(String.valueOf(c.segment(1))));
            } catch (NumberFormatException ignored) {
                // unknown below
            }
        }
        if (a == null) {
            throw Fail.notFound("No such user.");
        }
        return a;
    }

    private Map<String, Integer> fitParameters(Account a) {
        if (a.fitParameters.isEmpty()) {
            a.fitParameters.putAll(server.catalog.fitParameters);
        }
        return a.fitParameters;
    }

    private Reply fitEarnings(Call c) throws Fail {
        Account a;
        int year;
        try {
            a = server.accounts.get(Long.valueOf(String.valueOf(c.param("user_id"))));
            year = Integer.parseInt(String.valueOf(c.param("start_date")).substring(0, 4));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw Fail.bad("user_id and start_date are required.");
        }
        if (a == null) {
            throw Fail.notFound("No such user.");
        }
        JsonObject reply = new JsonObject();
        reply.add("data", earnings(a, year));
        return Reply.ok(reply);
    }

    /** One entry per month of the year up to now: the days that month reached the tenacity (step) goal. */
    private JsonArray earnings(Account a, int year) {
        int goal = fitParameters(a).get("tenacity_goal");
        LocalDate now = LocalDate.now();
        int lastMonth = year < now.getYear() ? 12 : now.getMonthValue();
        JsonArray months = new JsonArray();
        for (int month = 1; month <= lastMonth; month++) {
            int days = 0;
            for (JsonObject day : a.activity.values()) {
                LocalDate d = LocalDate.parse(string(day, "activityDate"));
                if (d.getYear() == year && d.getMonthValue() == month && Account.steps(day) >= goal) {
                    days++;
                }
            }
            JsonObject attributes = new JsonObject();
            attributes.addProperty("earnings", days);
            JsonObject entry = new JsonObject();
            entry.addProperty("id", String.format("%d-%02d", year, month));
            entry.addProperty("type", "earnings");
            entry.add("attributes", attributes);
            months.add(entry);
        }
        return months;
    }

    // ---- PDF export ----

    /** GET post_request_data_export/<programme>?range=<days>: makes the report of the last days. */
    private Reply requestExport(Call c) throws Fail {
        int range;
        try {
            range = Integer.parseInt(String.valueOf(c.param("range")));
        } catch (NumberFormatException e) {
            throw Fail.bad("A range in days is required.");
        }
        String programme = c.segment(0);
        if (programme == null || range <= 0) {
            throw Fail.bad("A programme and a range in days are required.");
        }
        LocalDate end = LocalDate.now();
        LocalDate start = end.minusDays(range - 1);
        Account a = c.user;
        List<String> lines = new ArrayList<>();
        lines.add("Report (" + programme + ") for " + string(a.profile, "firstName") + " "
                + string(a.profile, "lastName"));
        lines.add(start + " to " + end);
        lines.add("");
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            JsonObject day = a.activity.get(d.toString());
            if (day != null) {
                lines.add(d + "  steps " + Account.steps(day) + ", active minutes "
                        + Account.num(day, "activitySeconds").intValue() / 60);
            }
        }
        for (JsonObject entry : a.journal.values()) {
            LocalDate d = DataCalls.localDay(entry.get("timestamp").getAsLong(), a.timeZoneOffset);
            if (!d.isBefore(start) && !d.isAfter(end)) {
                lines.add(d + "  " + string(entry, "journalType") + ": " + entry.get("value"));
            }
        }
        String id = server.newId();
        exports.put(id, new Export(a.id, Pages.pdf(lines)));
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("start", start.toString());
        reply.addProperty("end", end.toString());
        return Reply.ok(reply);
    }

    // ---- baby profiles ----

    private Reply babies(Call c) throws Fail {
        Account a = BackendServer.own(c, 1);
        int status = 200;
        if (!"GET".equals(c.method)) {
            JsonObject data = object(c.json(), "data");
            JsonObject attributes = object(data, "attributes");
            long id;
            if ("PUT".equals(c.method)) {
                id = Account.num(data, "id").longValue();
                if (!a.babies.containsKey(id)) {
                    throw Fail.of(409, "Conflict", "No such baby profile.");
                }
            } else {
                id = a.nextBabyId++;
                status = 201;
            }
            JsonObject baby = new JsonObject();
            baby.add("name", attributes.get("name"));
            baby.add("birthDate", attributes.get("birthDate"));
            baby.add("gender", attributes.get("gender"));
            a.babies.put(id, baby);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, JsonObject> e : a.babies.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", e.getKey());
            item.addProperty("type", "baby");
            item.add("attributes", e.getValue());
            list.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", list);
        return Reply.json(status, reply);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
