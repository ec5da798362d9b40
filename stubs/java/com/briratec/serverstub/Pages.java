/*
 * Part of the backend replacement (see BackendServer): what the app shows rather than parses. The
 * plain pages of server-api.md §2.10 (terms, privacy, pairing help, sleep info, password recovery,
 * help, tips banner, questionnaire), the web charts of §2.3 (a page per metric plus bundle.css and
 * bundle.js, versioned by ETag; a page reads its points from this server's chart_data/<metric>), and
 * the one-page PDF the data export hands out.
 */
package com.briratec.serverstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.briratec.serverstub.BackendServer.Auth;
import com.briratec.serverstub.BackendServer.Reply;

final class Pages {

    /** Chart alias suffix -> the metric its points come from (journal metrics by journal type). */
    static final String[][] CHARTS = {{"steps", "steps"}, {"duration", "duration"}, {"distance", "distance"},
            {"calories", "calories"}, {"sleep", "sleep"}, {"heartrate", "heartrate"},
            {"resting_heartrate", "resting_heartrate"}, {"sleep_quality", "sleep_quality"},
            {"stiffness", "morning_stiffness"}, {"fatigue", "fatigue"},
            {"rheumatoid_arthritis", "global_assessment_of_ra"}, {"anxiety", "anxiety"}, {"pain", "pain"},
            {"emotion", "emotion"}};

    static final String CSS = "body{font-family:sans-serif;margin:8px}.bar{background:#3a8;height:12px;margin:2px 0}"
            + "td{padding:2px 6px}";
    static final String JS = "window.extractHtml=function(){return document.documentElement.outerHTML;};\n"
            + "window.$=window.$||function(){return{trigger:function(e){if(e==='js_ready')window.loadChart();}};};\n"
            + "window.loadChart=function(){var el=document.getElementById('chart');var x=new XMLHttpRequest();"
            + "x.open('GET',el.getAttribute('data-source'));x.onload=function(){var d=JSON.parse(x.responseText);"
            + "var max=1;d.points.forEach(function(p){max=Math.max(max,p.value);});var h='<table>';"
            + "d.points.forEach(function(p){h+='<tr><td>'+p.date+'</td><td>'+p.value+'</td><td style=\"width:60%\">"
            + "<div class=\"bar\" style=\"width:'+(100*p.value/max)+'%\"></div></td></tr>';});"
            + "el.innerHTML=h+'</table>';};x.send();};\n";

    private final BackendServer server;

    Pages(BackendServer server) {
        this.server = server;
    }

    void register() {
        text("url_terms_of_service", "Terms of service",
                "By using the app and the band you agree to use them for personal wellness only.");
        text("url_privacy_policy", "Privacy policy",
                "Your activity, sleep and journal data are stored to show them back to you and, if you choose, to your friends.");
        text("url_pair_troubleshoot", "Pairing help",
                "Charge the band, keep it close to the phone, turn Bluetooth on and try pairing again.");
        text("url_sleep_info", "About sleep",
                "The band records sleep while you wear it at night; you can also add a sleep session by hand.");
        text("url_help", "Help", "Tap a tile on the dashboard to see its details, charts and goals.");
        text("get_webview_login_url", "Sign in", "Sign in from the app's own sign-in screen.");
        server.route("url_recover_password", Auth.NONE, c -> {
            String email = c.param("email");
            if (email != null && !email.trim().isEmpty()) {
                Account a = server.findByEmail(email.trim());
                if (a != null) {
                    a.passwordResetRequested = true;
                }
                return Reply.html(page("Password reset", "<p>If an account exists for " + escape(email)
                        + ", instructions to reset its password have been sent.</p>"));
            }
            return Reply.html(page("Forgot your password?", "<form method=\"get\">"
                    + "<input type=\"hidden\" name=\"ab_id\" value=\"" + escape(String.valueOf(c.param("ab_id")))
                    + "\"><p><input type=\"email\" name=\"email\" placeholder=\"E-mail\"></p>"
                    + "<p><button type=\"submit\">Send</button></p></form>"));
        });
        server.route("url_tips_banner", Auth.NONE, c -> Reply.html(page("Tip of the day",
                "<p>Walk a few minutes every hour" + (c.param("device") == null ? "" : " with your "
                        + escape(c.param("device"))) + " to keep your streak going.</p>")));
        server.route("get_questionnaire", Auth.NONE, c -> {
            String programme = c.segment(0) == null ? "" : c.segment(0);
            return Reply.html(page("Questionnaire", "<form id=\"q\" onsubmit=\"window.briratec."
                    + "sendQuestionnaireResult(JSON.stringify({programme:'" + escape(programme) + "',"
                    + "answer:document.getElementById('a').value}));return false;\">"
                    + "<p>How did you feel this week? (0 = very well, 10 = very badly)</p>"
                    + "<p><input id=\"a\" type=\"number\" min=\"0\" max=\"10\"></p>"
                    + "<p><button type=\"submit\">Send</button></p></form>"));
        });
        server.route("get_v3_webchart_version", Auth.USER,
                c -> Reply.ok(new JsonObject()).header("ETag", chartVersion()));
        server.route("get_v3_webchart_css", Auth.USER, c -> new Reply(200, ServiceCalls.utf8(CSS), "text/css")
                .header("ETag", chartVersion()));
        server.route("get_v3_webchart_js", Auth.USER, c -> new Reply(200, ServiceCalls.utf8(JS),
                "application/javascript").header("ETag", chartVersion()));
        for (String[] chart : CHARTS) {
            final String metric = chart[1];
            server.route("get_v3_webchart_" + chart[0], Auth.USER, c -> Reply.html(chartPage(server.getBaseUrl(), metric))
                    .header("ETag", chartVersion()));
        }
        server.route("chart_data", Auth.USER, c -> {
            String metric = c.segment(0);
            int days = 30;
            try {
                days = Integer.parseInt(String.valueOf(c.param("days")));
            } catch (NumberFormatException ignored) {
                // the default range
            }
            LocalDate from = LocalDate.now().minusDays(days - 1);
            JsonArray points = new JsonArray();
            for (Map.Entry<LocalDate, Number> e : DataCalls.dailyValues(c.user, metric).entrySet()) {
                if (!e.getKey().isBefore(from)) {
                    JsonObject p = new JsonObject();
                    p.addProperty("date", e.getKey().toString());
                    p.addProperty("value", e.getValue());
                    points.add(p);
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("metric", metric);
            reply.add("points", points);
            return Reply.ok(reply);
        });
    }

    private void text(String alias, String title, String text) {
        server.route(alias, Auth.NONE, c -> Reply.html(page(title, "<p>" + escape(text) + "</p>")));
    }

    /** The version of the chart bundle: a hash of its texts. */
    static String chartVersion() {
        return "\"" + BackendServer.sha1Hex(ServiceCalls.utf8(CSS + JS + chartPage("", "")), new byte[0]) + "\"";
    }

    /** A chart page; its points come from <base>/chart_data/<metric> (the app adds the auth headers). */
    private static String chartPage(String base, String metric) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><link rel=\"stylesheet\" href=\"bundle.css\">"
                + "<script src=\"bundle.js\"></script></head><body><div id=\"chart\" data-source=\"" + base + "/chart_data/" + metric
                + "?days=30\"></div></body></html>";
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + escape(title) + "</title></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /** A one-page PDF (Helvetica, 11 pt) with the given lines; lines past the page are left out. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 750 Td 14 TL\n");
        for (String line : lines.subList(0, Math.min(lines.size(), 50))) {
            String ascii = line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(")
                    .replace(")", "\\)");
            text.append('(').append(ascii).append(") '\n");
        }
        text.append("ET");
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R "
                + "/Resources << /Font << /F1 5 0 R >> >> >>");
        objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start
                + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
