package com.lanveria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the feedback side of the customer-service server, which can't be had here; part of
 * KefuServer, which registers it on each of its servers. It keeps in memory each advice, complaint
 * (appeal) and report that a user files, lists a user's own in the histories, stores the pictures
 * posted to upload (served under files/), and lets the agent answer on the console:
 * "reply advise|report <id> <text>", "reject appeal <id> <field,...> [text]" (the user must change
 * those fields and file it again) and "accept appeal <id>".
 */
public class KefuFeedback {

    /** The appeal fields the agent may flag. */
    private static final List<String> APPEAL_FIELDS = Arrays.asList("lost_mid", "lost_time", "lost_chip",
            "first_login_time", "last_login_time", "ip", "last_chip", "bank");

    /** What each user filed, by kind: "advise", "appeal", "report"; an item's id is its place + 1. */
    private final Map<String, List<JSONObject>> items = new HashMap<>();
    private int replyIds;
    /** Where the uploads of this run go, made at the first and deleted at the end. */
    private static Path files;

    public KefuFeedback() {
        for (String kind : new String[]{"advise", "appeal", "report"}) {
            items.put(kind, new ArrayList<JSONObject>());
        }
    }

    public void register(HttpServer server) {
        for (String path : new String[]{"/advise", "/appeal", "/report", "/upload", "/files/"}) {
            server.createContext(path, this::handle);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("/files/")) {
            Path file = files == null ? null : files.resolve(path.substring("/files/".length())).normalize();
            boolean found = file != null && file.startsWith(files) && Files.isRegularFile(file);
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0], "image/*");
            return;
        }
        Map<String, String> query = KefuServer.form(exchange.getRequestURI().getRawQuery());
        JSONObject reply;
        try {
            if (path.equals("/upload")) {
                reply = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                reply = answer(exchange.getRequestMethod(), path, query, text.startsWith("{") ? new JSONObject(text) : null);
            }
        } catch (JSONException | RuntimeException e) {
            reply = error("bad request: " + e);
        }
        System.out.println("kefu server: " + exchange.getRequestMethod() + " " + path + " " + query
                + (path.equals("/upload") ? "" : " " + new String(body, StandardCharsets.UTF_8)) + " -> " + reply);
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized JSONObject answer(String method, String path, Map<String, String> query, JSONObject body)
            throws JSONException {
        String[] parts = path.substring(1).split("/");
        String kind = parts[0];
        if (parts.length == 2 && parts[1].equals("history")) {
            String user = query.get("gid") + "/" + query.get("site_id") + "/" + query.get("client_id");
            JSONArray data = new JSONArray();
            List<JSONObject> list = items.get(kind);
            int start = Integer.parseInt(query.getOrDefault("start", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
            for (int i = list.size() - 1; i >= 0; i--) {
                if (user.equals(list.get(i).getString("user")) && start-- <= 0 && data.length() < limit) {
                    data.put(list.get(i));
                }
            }
            return ok().put("data", data);
        }
        if (kind.equals("appeal") && parts.length == 2 && parts[1].equals("tag")) {
            return ok().put("data", new JSONArray()
                    .put(new JSONObject().put("status", "4").put("text", "Some details do not match our records;"
                            + " change the fields in red and submit again."))
                    .put(new JSONObject().put("status", "5").put("text", "Accepted: #0 chips go back to ID #1.")));
        }
        if (body == null) {
            return error("a JSON body is needed");
        }
        if (kind.equals("advise") && parts.length == 3 && parts[1].equals("reply")) {
            JSONObject advice = find("advise", body.optInt("advise_id"));
            if (advice == null || body.optString("reply").trim().isEmpty()) {
                return error("no such advice, or no comment");
            }
            advice.getJSONArray("replies").put(new JSONObject().put("id", ++replyIds).put("advise_id", advice.getInt("id"))
                    .put("reply_id", Integer.parseInt(parts[2])).put("from_client", 1).put("reply", body.getString("reply"))
                    .put("clock", now()));
            return ok();
        }
        if (kind.equals("advise") && parts.length == 5 && parts[1].equals("reply") && method.equals("PUT")) {
            JSONObject advice = find("advise", Integer.parseInt(parts[3]));
            JSONArray replies = advice == null ? new JSONArray() : advice.getJSONArray("replies");
            for (int i = 0; i < replies.length(); i++) {
                if (replies.getJSONObject(i).getInt("id") == Integer.parseInt(parts[4])) {
                    replies.getJSONObject(i).put("is_resolved", body.optInt("is_resolved")).put("rating", body.optInt("rating"));
                    return ok();
                }
            }
            return error("no such reply");
        }
        if (parts.length > (kind.equals("appeal") ? 2 : 1) || !items.containsKey(kind) || !method.equals("POST")) {
            return error("no such endpoint");
        }
        String content = kind.equals("advise") ? body.optString("content")
                : kind.equals("report") ? body.optString("report_content") : body.optString("lost_time");
        if (content.trim().isEmpty()) {
            return error("required fields are missing");
        }
        if (parts.length == 2) {
            return refile(find("appeal", Integer.parseInt(parts[1])), body);
        }
        body.put("id", items.get(kind).size() + 1).put("user", body.optString("gid") + "/" + body.optString("site_id")
                + "/" + body.optString("client_id")).put("clock", now()).put("reply", "");
        if (kind.equals("advise")) {
            body.put("replies", new JSONArray()).put("reply_clock", 0);
        } else if (kind.equals("appeal")) {
            body.put("status", "0").put("err_info", "");
        }
        items.get(kind).add(body);
        return ok().put("id", body.getInt("id"));
    }

    /** A rejected appeal filed again: each flagged field must have changed. */
    private JSONObject refile(JSONObject appeal, JSONObject body) throws JSONException {
        if (appeal == null || appeal.getString("err_info").isEmpty()) {
            return error("no rejected appeal with this id");
        }
        for (String field : appeal.getString("err_info").split(",")) {
            if (String.valueOf(appeal.opt(field)).equals(String.valueOf(body.opt(field)))) {
                return error(field + " is unchanged");
            }
        }
        for (String field : APPEAL_FIELDS) {
            appeal.put(field, body.opt(field));
        }
        appeal.put("status", "0").put("err_info", "").put("reply", "").put("clock", now());
        return ok().put("id", appeal.getInt("id"));
    }

    /**
     * One agent's console line; false when it is none of this class's commands.
     */
    public synchronized boolean command(String line) {
        String[] words = line.trim().split("\\s+", 4);
        if (words.length < 3 || !Arrays.asList("reply", "reject", "accept").contains(words[0])
                || !items.containsKey(words[1])) {
            return false;
        }
        try {
            JSONObject item = find(words[1], Integer.parseInt(words[2]));
            if (item == null) {
                System.out.println("agent: no " + words[1] + " " + words[2]);
            } else if (words[0].equals("reply") && !words[1].equals("appeal") && words.length == 4) {
                item.put("reply", words[3]);
                if (words[1].equals("advise")) {
                    item.put("reply_clock", now()).getJSONArray("replies").put(new JSONObject().put("id", ++replyIds)
                            .put("advise_id", item.getInt("id")).put("reply_id", replyIds).put("from_client", 0)
                            .put("reply", words[3]).put("clock", now()));
                }
                System.out.println("agent: replied to " + words[1] + " " + words[2]);
            } else if (words[0].equals("reject") && words[1].equals("appeal") && words.length >= 4) {
                String[] rest = words[3].split("\\s+", 2);
                if (!APPEAL_FIELDS.containsAll(Arrays.asList(rest[0].split(",")))) {
                    System.out.println("agent: the fields are some of " + APPEAL_FIELDS);
                    return true;
                }
                item.put("err_info", rest[0]).put("status", rest.length > 1 ? "6" : "4")
                        .put("reply", rest.length > 1 ? rest[1] : "");
                System.out.println("agent: rejected appeal " + words[2] + ", flagged " + rest[0]);
            } else if (words[0].equals("accept") && words[1].equals("appeal")) {
                item.put("status", "5").put("err_info", "").put("reply", "");
                System.out.println("agent: accepted appeal " + words[2]);
            } else {
                System.out.println("agent: reply advise|report <id> <text>, reject appeal <id> <field,...> [text],"
                        + " accept appeal <id>");
            }
        } catch (JSONException | NumberFormatException e) {
            System.out.println("agent: " + e.getMessage());
        }
        return true;
    }

    /** What users filed of this kind ("advise", "appeal" or "report"), in order, as stored. */
    public synchronized List<JSONObject> stored(String kind) {
        return new ArrayList<>(items.get(kind));
    }

    private JSONObject find(String kind, int id) {
        List<JSONObject> list = items.get(kind);
        return list == null || id < 1 || id > list.size() ? null : list.get(id - 1);
    }

    /** Stores the multipart part "file" and answers its path under files/. */
    private JSONObject upload(String contentType, byte[] body) throws JSONException, IOException {
        Map<String, byte[]> parts = KefuServer.multipart(contentType, body);
        if (parts == null) {
            return error("multipart expected");
        }
        if (!parts.containsKey("file")) {
            return error("no file part");
        }
        synchronized (KefuFeedback.class) {
            if (files == null) {
                files = Files.createTempDirectory("kefu-files");
                files.toFile().deleteOnExit();
            }
        }
        String name = System.nanoTime() + ".img";
        Files.write(files.resolve(name), parts.get("file"));
        files.resolve(name).toFile().deleteOnExit();
        return ok().put("file", "files/" + name);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject ok() {
        return KefuServer.reply(0, "ok");
    }

    private static JSONObject error(String desc) {
        return KefuServer.reply(1, desc);
    }
}
