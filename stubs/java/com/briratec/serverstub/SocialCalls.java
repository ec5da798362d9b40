/*
 * Part of the backend replacement (see BackendServer): the social calls of server-api.md §2.7.
 * Leaderboard (the user and friends, by the day's steps), friends, friend requests and search, chat
 * threads and their messages (with per-user read marks), and the profile picture upload.
 */
package com.briratec.serverstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import com.briratec.serverstub.BackendServer.Auth;
import com.briratec.serverstub.BackendServer.Call;
import com.briratec.serverstub.BackendServer.Fail;
import com.briratec.serverstub.BackendServer.Reply;

import static com.briratec.serverstub.AccountCalls.array;
import static com.briratec.serverstub.AccountCalls.object;
import static com.briratec.serverstub.AccountCalls.string;

final class SocialCalls {

    static final class FriendRequest {
        final long id;
        final long from;
        final long to;

        FriendRequest(long id, long from, long to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }
    }

    static final class ChatThread {
        final long id;
        final TreeSet<Long> users;
        final String created;
        final List<JsonObject> messages = new ArrayList<>();
        /** user id -> id of the last message that user has seen. */
        final Map<Long, Long> read = new HashMap<>();

        ChatThread(long id, TreeSet<Long> users, String created) {
            this.id = id;
            this.users = users;
            this.created = created;
        }
    }

    private final BackendServer server;
    private final Map<Long, FriendRequest> requests = new LinkedHashMap<>();
    private final Map<Long, ChatThread> threads = new LinkedHashMap<>();
    private long nextRequestId = 1;
    private long nextThreadId = 1;
    private long nextMessageId = 1;

    SocialCalls(BackendServer server) {
        this.server = server;
    }

    void register() {
        server.route("get_leaderboard", Auth.USER, c -> {
            String day = DataCalls.headerDate(c, "activityDate").toString();
            List<Account> board = new ArrayList<>();
            board.add(c.user);
            board.addAll(friendsOf(c.user));
            board.sort(Comparator.comparingInt((Account a) -> Account.steps(a.day(day))).reversed());
            JsonObject reply = new JsonObject();
            reply.add("leaderBoard", list(board, day, null));
            return Reply.ok(reply);
        });
        server.route("get_friends", Auth.USER, c -> {
            JsonObject reply = new JsonObject();
            reply.add("friends", list(friendsOf(c.user), today(), "ALREADY_FRIENDS"));
            return Reply.ok(reply);
        });
        server.route("get_friends_request", Auth.USER, c -> {
            JsonArray result = new JsonArray();
            for (FriendRequest r : requests.values()) {
                if (r.to == c.user.id) {
                    JsonObject friend = server.accounts.get(r.from).friendJson(today(), server.getBaseUrl());
                    friend.addProperty("status", "PENDING");
                    friend.addProperty("requestId", r.id);
                    result.add(friend);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("result", result);
            return Reply.ok(reply);
        });
        server.route("get_friends_search", Auth.USER, c -> {
            String term = c.param("search_term") == null ? "" : c.param("search_term").trim().toLowerCase(Locale.US);
            JsonArray result = new JsonArray();
            for (Account a : server.accounts.values()) {
                String name = (string(a.profile, "firstName") + " " + string(a.profile, "lastName"))
                        .toLowerCase(Locale.US);
                if (a != c.user && !term.isEmpty()
                        && (name.contains(term) || a.email.toLowerCase(Locale.US).contains(term))) {
                    JsonObject friend = a.friendJson(today(), server.getBaseUrl());
                    if (c.user.friends.contains(a.id)) {
                        friend.addProperty("status", "ALREADY_FRIENDS");
                    } else if (pending(c.user.id, a.id) != null || pending(a.id, c.user.id) != null) {
                        friend.addProperty("status", "PENDING");
                    }
                    result.add(friend);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("result", result);
            return Reply.ok(reply);
        });
        server.route("post_friends_request", Auth.USER, c -> {
            for (long id : ids(c)) {
                if (id != c.user.id && !c.user.friends.contains(id) && pending(c.user.id, id) == null) {
                    FriendRequest r = new FriendRequest(nextRequestId++, c.user.id, id);
                    requests.put(r.id, r);
                }
            }
            return Reply.ok();
        });
        server.route("post_friends_action", Auth.USER, c -> {
            JsonObject body = c.json();
            FriendRequest r = requests.get(Account.num(body, "requestId").longValue());
            if (r == null || r.to != c.user.id) {
                throw Fail.bad("No such friend request.");
            }
            requests.remove(r.id);
            if ("accept".equals(string(body, "action"))) {
                c.user.friends.add(r.from);
                server.accounts.get(r.from).friends.add(c.user.id);
            }
            return Reply.ok();
        });
        server.route("post_unfriend", Auth.USER, c -> {
            for (long id : ids(c)) {
                c.user.friends.remove(id);
                server.accounts.get(id).friends.remove(c.user.id);
            }
            return Reply.ok();
        });
        server.route("get_message_board", Auth.USER, c -> {
            JsonArray board = new JsonArray();
            for (ChatThread t : threads.values()) {
                if (t.users.contains(c.user.id) && !t.messages.isEmpty()) {
                    JsonObject last = t.messages.get(t.messages.size() - 1);
                    JsonObject entry = new JsonObject();
                    entry.addProperty("created", t.created);
                    entry.addProperty("unread", last.get("sender").getAsLong() != c.user.id
                            && t.read.getOrDefault(c.user.id, 0L) < last.get("message_id").getAsLong());
                    entry.add("text", last.get("text"));
                    JsonArray users = new JsonArray();
                    for (long id : t.users) {
                        users.add(id);
                    }
                    entry.add("users", users);
                    entry.add("sender", last.get("sender"));
                    entry.add("time_count", last.get("time_count"));
                    entry.addProperty("chat_thread", t.id);
                    board.add(entry);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("message_board", board);
            return Reply.ok(reply);
        });
        server.route("get_conversation", Auth.USER, c -> {
            ChatThread t;
            try {
                t = threads.get(Long.valueOf(String.valueOf(c.header("chat_thread"))));
            } catch (NumberFormatException e) {
                t = null;
            }
            if (t == null || !t.users.contains(c.user.id)) {
                throw Fail.notFound("No such conversation.");
            }
            return Reply.ok(conversation(t, c.user));
        });
        server.route("post_message", Auth.USER, this::postMessage);
        server.route("post_profile_picture", Auth.USER, c -> {
            if (c.body.length == 0) {
                throw Fail.bad("No picture.");
            }
            c.user.picture = c.body;
            c.user.pictureVersion++;
            JsonObject reply = new JsonObject();
            reply.addProperty("profile_picture_url", server.getBaseUrl() + c.user.pictureUrl());
            return Reply.ok(reply);
        });
        server.route("profile_picture", Auth.NONE, c -> {
            Account a;
            try {
                a = server.accounts.get(Long.valueOf(String.valueOf(c.segment(0))));
            } catch (NumberFormatException e) {
                a = null;
            }
            if (a == null || a.picture == null) {
                throw Fail.notFound("No picture.");
            }
            return new Reply(200, a.picture, "image/png");
        });
    }

    private Reply postMessage(Call c) throws Fail {
        JsonObject cheer = object(c.json(), "cheer");
        ChatThread t;
        if (cheer.has("create") && cheer.get("create").getAsBoolean()) {
            TreeSet<Long> users = new TreeSet<>();
            users.add(c.user.id);
            for (JsonElement e : array(cheer, "users")) {
                if (!server.accounts.containsKey(e.getAsLong())) {
                    throw Fail.bad("No such user.");
                }
                users.add(e.getAsLong());
            }
            t = null;
            for (ChatThread each : threads.values()) {
                if (each.users.equals(users)) {
                    t = each;
                }
            }
            if (t == null) {
                t = new ChatThread(nextThreadId++, users, timeText());
                threads.put(t.id, t);
            }
        } else {
            t = threads.get(Account.num(cheer, "chat_thread").longValue());
            if (t == null || !t.users.contains(c.user.id)) {
                throw Fail.notFound("No such conversation.");
            }
        }
        JsonObject message = new JsonObject();
        message.addProperty("message_id", nextMessageId++);
        message.addProperty("chat_thread", t.id);
        message.addProperty("text", string(cheer, "message"));
        message.addProperty("sender", c.user.id);
        message.addProperty("sender_steps", Account.num(cheer, "steps").intValue());
        message.addProperty("time_count", BackendServer.now());
        t.messages.add(message);
        JsonObject reply = conversation(t, c.user);
        reply.addProperty("chat_thread", t.id);
        return Reply.ok(reply);
    }

    /** The thread's messages, newest first (the app lists them from the end); reading them marks them read. */
    private static JsonObject conversation(ChatThread t, Account reader) {
        JsonArray messages = new JsonArray();
        for (int i = t.messages.size() - 1; i >= 0; i--) {
            messages.add(t.messages.get(i));
        }
        if (!t.messages.isEmpty()) {
            t.read.put(reader.id, t.messages.get(t.messages.size() - 1).get("message_id").getAsLong());
        }
        JsonObject reply = new JsonObject();
        reply.add("messages", messages);
        return reply;
    }

    private List<Account> friendsOf(Account a) {
        List<Account> list = new ArrayList<>();
        for (long id : a.friends) {
            list.add(server.accounts.get(id));
        }
        return list;
    }

    private JsonArray list(List<Account> accounts, String day, String status) {
        JsonArray array = new JsonArray();
        for (Account a : accounts) {
            JsonObject friend = a.friendJson(day, server.getBaseUrl());
            if (status != null) {
                friend.addProperty("status", status);
            }
            array.add(friend);
        }
        return array;
    }

    private FriendRequest pending(long from, long to) {
        for (FriendRequest r : requests.values()) {
            if (r.from == from && r.to == to) {
                return r;
            }
        }
        return null;
    }

    /** The "userIds" of the body, all of them known users. */
    private List<Long> ids(Call c) throws Fail {
        List<Long> ids = new ArrayList<>();
        for (JsonElement e : array(c.json(), "userIds")) {
            if (!server.accounts.containsKey(e.getAsLong())) {
                throw Fail.bad("No such user.");
            }
            ids.add(e.getAsLong());
        }
        return ids;
    }

    private static String today() {
        return java.time.LocalDate.now().toString();
    }

    private static String timeText() {
        return LocalDateTime.now(ZoneOffset.UTC).withNano(0).toString().replace('T', ' ');
    }
}
