/*
 * Stand-in for the vendor's HTTPS API server, which commands the cars' alarm units and can't be had
 * here. It serves only the calls ApiTask makes, on 127.0.0.1, computing every answer from the
 * request and its own state: accounts and cars from accounts.json, tokens, and a clock in Unix
 * seconds. Commands change the car's state bits and add an event to its feed.
 */
package ru.melritra.pandect.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    /** Protection on, alarm, engine, preheater and trunk bits, as MainFragment reads them. */
    static final int PROTECTION = 0x1, ALARM = 0x2, ENGINE = 0x4, PREHEATER = 0x20000000, TRUNK = 0x2000000;
    /** Event codes as the app names them: 1 protection on, 2 off, 3 alarm, 4 engine start, 5 stop, 6, 7 preheater on, off, 8 trunk. */
    static final int EVENT_ALARM = 3;

    private final HttpsServer server;
    /** Cars by id; each car's "events" holds feed entries, newest first. */
    public final Map<String, JSONObject> cars = new HashMap<>();
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> carOwner = new HashMap<>();
    /** Issued token to the login it is bound to ("" until api/users/login). */
    private final Map<String, String> tokens = new HashMap<>();
    private final Set<String> loggedOut = new HashSet<>();
    private final Map<String, Integer> pendingUcr = new HashMap<>();
    private int nextEventId = 1;

    /** Starts on a free port of 127.0.0.1 with the key that the build made in target/stub.jks. */
    public ApiServer() throws Exception {
        JSONObject data = new JSONObject(new Scanner(ApiServer.class.getResourceAsStream("/accounts.json"),
                "UTF-8").useDelimiter("\\A").next());
        int now = now();
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("login"), account);
            JSONArray owned = account.getJSONArray("cars");
            for (int j = 0; j < owned.length(); j++) {
                JSONObject car = owned.getJSONObject(j);
                JSONArray ago = car.getJSONArray("events");
                JSONArray events = new JSONArray();
                for (int k = 0; k < ago.length(); k++) {
                    JSONArray e = ago.getJSONArray(k);
                    events.put(event(car, now - e.getInt(0), e.getInt(1), e.getInt(2)));
                }
                car.put("events", events).put("dtime", now);
                cars.put(car.getString("id"), car);
                carOwner.put(car.getString("id"), account.getString("login"));
            }
        }
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("target/stub.jks")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address for ApiTask's "pandect.api" setting. */
    public String address() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private JSONObject event(JSONObject car, int time, int code, int subcode) throws JSONException {
        JSONObject obj = new JSONObject().put("id", nextEventId++).put("eventid1", code).put("eventid2", subcode)
                .put("x", car.optDouble("x", 0)).put("y", car.optDouble("y", 0));
        return new JSONObject().put("time", time).put("type", 0).put("obj", obj);
    }

    /** Adds an event at the current time in front of the car's feed. */
    public synchronized void addEvent(String carId, int code, int subcode) throws JSONException {
        JSONObject car = cars.get(carId);
        JSONArray events = car.getJSONArray("events");
        JSONArray newer = new JSONArray().put(event(car, now(), code, subcode));
        for (int i = 0; i < events.length(); i++) newer.put(events.get(i));
        car.put("events", newer);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> p = params(query == null ? "" : query);
        p.putAll(params(body));
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        Object reply;
        try {
            try {
                reply = answer(path, p, exchange.getRequestHeaders().getFirst("Authorization"));
            } catch (Reply r) {
                status = r.status;
                reply = new JSONObject().put("status", r.statusText).put("error_text", r.getMessage());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> params(String form) {
        Map<String, String> map = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private Object answer(String path, Map<String, String> p, String authorization) throws JSONException {
        if (path.equals("oauth/token")) {
            if (authorization == null || !authorization.startsWith("Basic ")) {
                throw new Reply(401, "fail", "Client authentication required");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, "");
            return new JSONObject().put("access_token", token).put("token_type", "bearer");
        }
        String token = p.get("access_token");
        if (token == null || !tokens.containsKey(token)) {
            throw new Reply(400, "fail", "Invalid AccessToken");
        }
        if (loggedOut.contains(token)) {
            throw new Reply(403, "sid-expired", "invalid session id");
        }
        if (path.equals("api/users/login")) {
            JSONObject account = accounts.get(p.get("login"));
            if (account == null || !account.getString("password").equals(p.get("password"))) {
                throw new Reply(404, "fail", "User not found");
            }
            tokens.put(token, p.get("login"));
            return new JSONObject().put("status", "success");
        }
        JSONObject account = accounts.get(tokens.get(token));
        if (account == null) {
            throw new Reply(403, "sid-expired", "invalid session id");
        }
        switch (path) {
            case "api/users/logout":
                loggedOut.add(token);
                return new JSONObject().put("status", "success");
            case "api/iamalive":
                return new JSONObject().put("status", "you are alive");
            case "api/users/profile":
                return new JSONObject().put("response", new JSONObject().put("name_i", account.get("name_i"))
                        .put("name_f", account.get("name_f")).put("balance", account.get("balance")));
            case "api/devices": {
                JSONArray list = new JSONArray();
                JSONArray owned = account.getJSONArray("cars");
                for (int i = 0; i < owned.length(); i++) {
                    JSONObject car = owned.getJSONObject(i);
                    list.put(new JSONObject().put("id", car.get("id")).put("name", car.get("name")));
                }
                return list;
            }
        }
        String id = p.get("id");
        JSONObject car = cars.get(id);
        if (car == null || !account.getString("login").equals(carOwner.get(id))) {
            throw new Reply(403, "fail", "No permissions");
        }
        switch (path) {
            case "api/devices/command":
                return command(car, id, Integer.parseInt(p.get("command")));
            case "api/updates":
                return updates(car, id, Integer.parseInt(p.get("ts")));
            case "api/events/list":
                // filter_1 is the event code wanted: 1 protection on, 2 off.
                return feed(car, p, Integer.parseInt(p.getOrDefault("filter_1", "-1")));
            case "api/lenta":
                return new JSONObject().put("lenta", feed(car, p, "alarms".equals(p.get("filters")) ? EVENT_ALARM : -1));
        }
        throw new Reply(400, "fail", "Wrong parameters");
    }

    private JSONObject command(JSONObject car, String id, int command) throws JSONException {
        if (car.getInt("online") == 0) {
            throw new Reply(400, "fail", "GSM is unreachable");
        }
        int bits = car.getInt("bit_state_1");
        int changed;
        int event;
        switch (command) {
            case 1: changed = bits | PROTECTION; event = 1; break;
            case 2: changed = bits & ~(PROTECTION | ALARM); event = 2; break;
            case 4: changed = bits | ENGINE; event = 4; break;
            case 8: changed = bits & ~ENGINE; event = 5; break;
            case 21: changed = bits | PREHEATER; event = 6; break;
            case 22: changed = bits & ~PREHEATER; event = 7; break;
            case 35: changed = bits | TRUNK; event = 8; break;
            default: throw new Reply(400, "fail", "Wrong parameters");
        }
        // A command that would change nothing fails with ucr 1.
        pendingUcr.put(id, changed == bits ? 1 : 0);
        if (changed != bits) {
            car.put("bit_state_1", changed).put("dtime", now());
            addEvent(id, event, 0);
        }
        return new JSONObject().put("action_result", new JSONObject().put(id, "sent"));
    }

    private JSONObject updates(JSONObject car, String id, int ts) throws JSONException {
        JSONObject stats = new JSONObject();
        for (String key : new String[] {"online", "bit_state_1", "balance", "voltage", "cabin_temp", "fuel", "x", "y", "gsm_level", "dtime"}) {
            if (car.has(key)) stats.put(key, car.get(key));
        }
        JSONArray lenta = new JSONArray();
        JSONArray events = car.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getInt("time") > ts) lenta.put(events.get(i));
        }
        JSONObject reply = new JSONObject().put("ts", now()).put("stats", new JSONObject().put(id, stats)).put("lenta", lenta);
        Integer ucr = pendingUcr.remove(id);
        if (ucr != null) reply.put("ucr", new JSONObject().put(id, ucr));
        return reply;
    }

    /**
     * Feed entries with from <= time <= to and, for a code of 0 or more, that eventid1; newest
     * first, up to limit.
     */
    private JSONArray feed(JSONObject car, Map<String, String> p, int code) throws JSONException {
        int from = Integer.parseInt(p.getOrDefault("from", "0"));
        int to = Integer.parseInt(p.getOrDefault("to", String.valueOf(Integer.MAX_VALUE)));
        int limit = Integer.parseInt(p.getOrDefault("limit", "100"));
        JSONArray list = new JSONArray();
        JSONArray events = car.getJSONArray("events");
        for (int i = 0; i < events.length() && list.length() < limit; i++) {
            JSONObject e = events.getJSONObject(i);
            int time = e.getInt("time");
            if (time >= from && time <= to && (code < 0 || e.getJSONObject("obj").getInt("eventid1") == code)) {
                list.put(e);
            }
        }
        return list;
    }

    /** An error reply: HTTP status, "status" and "error_text". */
    private static final class Reply extends RuntimeException {
        final int status;
        final String statusText;

        Reply(int status, String statusText, String errorText) {
            super(errorText);
            this.status = status;
            this.statusText = statusText;
        }
    }
}
