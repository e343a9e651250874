/*
 * StubApiServer: a small working stand-in for the SDK's API server, which can't be had here.
 * Plain Java on the JDK's com.sun.net.httpserver, with org.json. It registers and authenticates
 * users for one app id and secret, keeps the records that each user uploads, and answers the
 * place queries from a stays file that it loads at start (stubs/stays.json by default).
 *
 * Run alone: StubApiServer [port] [appId] [secret] [staysFile]  (defaults: 8080 1 secret stubs/stays.json)
 */
package com.ixnoria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StubApiServer {

    /** One account: what register and authenticate answer with, and the records it uploaded. */
    private static final class User {
        long userId;
        String uid;
        String username;
        String token;
        long joinDate;
        JSONArray records = new JSONArray();
    }

    private final HttpServer server;
    private final String appId;
    private final String secret;
    private final JSONArray stays;
    private final Map<String, User> usersById = new HashMap<String, User>();
    private final Map<String, User> usersByUid = new HashMap<String, User>();
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1001;

    public StubApiServer(int port, String appId, String secret, File staysFile) throws IOException {
        this.appId = appId;
        this.secret = secret;
        this.stays = new JSONArray(new String(Files.readAllBytes(staysFile.toPath()), "UTF-8"));
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/api/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL for Config.apiUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/api";
    }

    /** The records that the user with this id uploaded, oldest first. */
    public synchronized JSONArray records(long userId) {
        User user = usersById.get(String.valueOf(userId));
        return user == null ? new JSONArray() : user.records;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parseForm(readBody(exchange.getRequestBody())));
            }
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/user/register/") || path.equals("/api/user/authenticate/")) {
                if (!signatureValid(params)) {
                    status = 403;
                    answer = error("bad signature");
                } else {
                    answer = account(path.endsWith("register/") ? newUser(null) : userOfUid(params.get("uid")));
                }
            } else {
                User user = usersById.get(params.get("userId"));
                if (user == null || !user.token.equals(params.get("token"))) {
                    status = 403;
                    answer = error("not signed in");
                } else if (path.equals("/api/records/")) {
                    JSONArray data = new JSONArray(params.get("data"));
                    for (int i = 0; i < data.length(); i++) {
                        user.records.put(data.get(i));
                    }
                    answer = new JSONObject().put("stored", data.length());
                } else if (path.equals("/api/user/stays/")) {
                    answer = new JSONObject().put("userstays", staysBetween(params.get("start"), params.get("end")));
                } else if (path.equals("/api/place/stays/")) {
                    answer = new JSONObject().put("userstays", staysAt(params.get("placeId")));
                } else if (path.equals("/api/userstay/candidates/")) {
                    JSONObject stay = stay(params.get("stayId"));
                    if (stay == null) {
                        status = 404;
                        answer = error("no such stay");
                    } else {
                        JSONArray candidates = stay.optJSONArray("candidates");
                        answer = new JSONObject().put("candidates", candidates == null ? new JSONArray() : candidates);
                    }
                } else if (path.equals("/api/user/places/")) {
                    answer = new JSONObject().put("places", places());
                } else {
                    status = 404;
                    answer = error("no such call: " + path);
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** sig must be the SHA-1 hex of appId + secret + salt, for the app id the server was started with. */
    private boolean signatureValid(Map<String, String> params) throws Exception {
        String salt = params.get("salt");
        if (!appId.equals(params.get("appId")) || salt == null) {
            return false;
        }
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((appId + secret + salt).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().equals(params.get("sig"));
    }

    private User newUser(String uid) {
        User user = new User();
        user.userId = nextUserId++;
        user.uid = uid != null ? uid : "device-" + user.userId;
        user.username = "user" + user.userId;
        byte[] tokenBytes = new byte[16];
        random.nextBytes(tokenBytes);
        StringBuilder token = new StringBuilder();
        for (byte b : tokenBytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        user.token = token.toString();
        user.joinDate = System.currentTimeMillis() / 1000L;
        usersById.put(String.valueOf(user.userId), user);
        usersByUid.put(user.uid, user);
        return user;
    }

    /** The user of an app's uid, made at its first authentication. */
    private User userOfUid(String uid) {
        if (uid == null || uid.length() == 0) {
            throw new IllegalArgumentException("uid missing");
        }
        User user = usersByUid.get(uid);
        return user != null ? user : newUser(uid);
    }

    private static JSONObject account(User user) throws Exception {
        JSONObject json = new JSONObject();
        json.put("username", user.username);
        json.put("userid", user.userId);
        json.put("token", user.token);
        json.put("joindate", user.joinDate);
        return new JSONObject().put("uid", user.uid).put("user", json);
    }

    /** Stays that overlap [start, end] (epoch seconds); a missing bound is open. */
    private JSONArray staysBetween(String start, String end) {
        long from = start == null ? Long.MIN_VALUE : Long.parseLong(start);
        long to = end == null ? Long.MAX_VALUE : Long.parseLong(end);
        JSONArray result = new JSONArray();
        for (int i = 0; i < stays.length(); i++) {
            JSONObject stay = stays.optJSONObject(i);
            if (stay.optLong("endTime") >= from && stay.optLong("startTime") <= to) {
                result.put(stay);
            }
        }
        return result;
    }

    private JSONArray staysAt(String placeId) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < stays.length(); i++) {
            JSONObject place = stays.optJSONObject(i).optJSONObject("selectedPoi");
            if (place != null && place.optString("id").equals(placeId)) {
                result.put(stays.optJSONObject(i));
            }
        }
        return result;
    }

    private JSONObject stay(String stayId) {
        for (int i = 0; i < stays.length(); i++) {
            if (stays.optJSONObject(i).optString("id").equals(stayId)) {
                return stays.optJSONObject(i);
            }
        }
        return null;
    }

    /** The stays' selected places, each with its visit count and first and last visit times. */
    private JSONArray places() throws Exception {
        Map<String, JSONObject> places = new LinkedHashMap<String, JSONObject>();
        for (int i = 0; i < stays.length(); i++) {
            JSONObject stay = stays.optJSONObject(i);
            JSONObject poi = stay.optJSONObject("selectedPoi");
            if (poi == null) {
                continue;
            }
            long start = stay.optLong("startTime");
            JSONObject place = places.get(poi.optString("id"));
            if (place == null) {
                place = new JSONObject(poi.toString());
                place.put("visitcount", 0);
                place.put("timeoffirstvisit", start);
                place.put("timeoflastvisit", start);
                places.put(poi.optString("id"), place);
            }
            place.put("visitcount", place.optInt("visitcount") + 1);
            place.put("timeoffirstvisit", Math.min(place.optLong("timeoffirstvisit"), start));
            place.put("timeoflastvisit", Math.max(place.optLong("timeoflastvisit"), start));
        }
        JSONArray result = new JSONArray();
        for (JSONObject place : places.values()) {
            result.put(place);
        }
        return result;
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null || form.length() == 0) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String appId = args.length > 1 ? args[1] : "1";
        String secret = args.length > 2 ? args[2] : "secret";
        File staysFile = new File(args.length > 3 ? args[3] : "stubs/stays.json");
        StubApiServer server = new StubApiServer(port, appId, secret, staysFile);
        server.start();
        System.out.println("Stub API server at " + server.getUrl() + " for app " + appId);
    }
}
