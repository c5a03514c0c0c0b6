// A stand-in for the tracking server (and for the reverse-geocoding services), which commands
// the devices and cannot be had here. It serves what the app's code sends and reads, from the
// state in a JSON data file (default stubs/tracker-data.json), changed by the calls that write.
package com.solvavia.tracker.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackerStubServer {
    public static final String DEFAULT_DATA_FILE = "stubs/tracker-data.json";
    private static final Object UNAUTHORIZED = new Object();
    // alarm bits that are not alerts: 0x1 parking end, 0x2 parking start
    private static final long PARKING_BITS = 0x3;
    private static final long GEO_BITS = 0x800 | 0x1000 | 0x800000 | 0x1000000;

    private final JSONObject state;
    private final Map<String, String> tokens = new HashMap<>();             // token -> account name
    private final Map<String, Set<WebSocket>> sockets = new HashMap<>();    // account name -> signed-in sockets
    private final Map<String, byte[]> iconCache = new HashMap<>();
    private long nextId;
    private HttpServer http;
    private HttpsServer https;
    private Sockets ws;
    private ExecutorService executor;

    private TrackerStubServer(String dataFile) throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        nextId = 1;
        for (String key : new String[]{"accounts", "pois", "geofences", "fuel_ticks"}) {
            JSONArray arr = state.getJSONArray(key);
            for (int i = 0; i < arr.length(); i++) nextId = Math.max(nextId, arr.getJSONObject(i).optLong("id") + 1);
        }
        JSONArray devs = state.getJSONArray("devices");
        for (int i = 0; i < devs.length(); i++) nextId = Math.max(nextId, devs.getJSONObject(i).getJSONObject("device").optLong("id") + 1);
        JSONObject snaps = state.getJSONObject("snapshots");
        for (Iterator<String> it = snaps.keys(); it.hasNext(); ) {
            JSONArray arr = snaps.getJSONArray(it.next());
            for (int i = 0; i < arr.length(); i++) nextId = Math.max(nextId, arr.getJSONObject(i).optLong("id") + 1);
        }
    }

    /** Loads the data file (null: stubs/tracker-data.json) and starts HTTP :80, HTTPS :443 and wss :8888. */
    public static TrackerStubServer start(String dataFile) throws Exception {
        TrackerStubServer server = new TrackerStubServer(dataFile == null ? DEFAULT_DATA_FILE : dataFile);
        server.listen();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : DEFAULT_DATA_FILE);
        System.out.println("tracker stand-in listening on :80, :443 and :8888");
        new CountDownLatch(1).await();
    }

    private void listen() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.jks"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        executor = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        ws = new Sockets(new InetSocketAddress(loopback, 8888));
        ws.setReuseAddr(true);
        ws.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        http.start();
        https.start();
        ws.start();
        if (!ws.started.await(10, TimeUnit.SECONDS)) throw new IOException("websocket server did not start");
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor.shutdownNow();
    }

    // ---- for tests ----

    /** The live state (the data file's JSON as changed since); hold the server's lock (synchronized (server)) while touching it. */
    public synchronized JSONObject state() {
        return state;
    }

    /** A copy of the device object the server holds for this imei, or null. */
    public synchronized JSONObject device(String imei) throws JSONException {
        JSONObject entry = deviceEntry(imei);
        return entry == null ? null : new JSONObject(entry.getJSONObject("device").toString());
    }

    /** How many websockets the account has signed in. */
    public synchronized int signedInSockets(String account) {
        Set<WebSocket> set = sockets.get(account);
        return set == null ? 0 : set.size();
    }

    /** A device report, as POST /stub/report takes it; returns the new snapshot's id, or -1 for an unknown imei. */
    public long report(String imei, double lat, double lng, double speed, int acc, long alarm) throws JSONException {
        return report(imei, lat, lng, speed, acc, alarm, 0);
    }

    public synchronized long report(String imei, double lat, double lng, double speed, int acc, long alarm, double altitude) throws JSONException {
        JSONObject entry = deviceEntry(imei);
        if (entry == null) return -1;
        JSONObject device = entry.getJSONObject("device");
        JSONObject status = device.getJSONObject("status");
        JSONArray history = history(imei);
        long now = System.currentTimeMillis();
        long mileage = status.optLong("mileage");
        if (status.optInt("latlng_valid") == 1) {
            mileage += Math.round(distance(status.optDouble("lat"), status.optDouble("lng"), lat, lng));
        }
        JSONObject snap = new JSONObject();
        long id = nextId++;
        snap.put("id", id).put("date", now).put("latitude", lat).put("longitude", lng).put("speed", speed).put("mileage", mileage)
                .put("acc", acc).put("alarm", alarm).put("altitude", altitude).put("address", "");
        history.put(snap);
        if (status.optInt("acc") != acc) status.put("acc_switch_time", now);
        status.put("online", 1).put("lat", lat).put("lng", lng).put("speed", speed).put("mileage", mileage).put("acc", acc)
                .put("altitude", altitude).put("date", now).put("latlng_valid", 1).put("cur_event", alarm).put("addr", "")
                .put("alerts", status.optLong("alerts") | (alarm & ~PARKING_BITS));
        // a snapshot with alert bits is also the notification and the alarm point (see alarmItem)
        push(entry);
        return id;
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            // the API, which carries credentials and the access token, is served over TLS only
            if (path.startsWith("/v2/") && !(ex instanceof HttpsExchange)) {
                send(ex, 403, "application/json; charset=UTF-8", "{\"code\":-1}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/v2/device-icon") && "download".equals(q.get("control"))) {
                byte[] jpeg;
                synchronized (this) {
                    String user = user(q);
                    jpeg = user == null ? null : icon(user, q.get("imei"));
                }
                send(ex, jpeg == null ? 404 : 200, "image/jpeg", jpeg == null ? new byte[0] : jpeg);
                return;
            }
            Object res;
            synchronized (this) {
                res = route(ex.getRequestMethod(), path, q, body);
            }
            if (res == UNAUTHORIZED) {
                send(ex, 401, "application/json; charset=UTF-8", "{\"code\":-1}".getBytes(StandardCharsets.UTF_8));
            } else if (res == null) {
                send(ex, 404, "application/json; charset=UTF-8", "{\"code\":-1}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=UTF-8", res.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // the app joins GET parameters without encoding them, so values are taken as they come
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return q;
    }

    private Object route(String method, String path, Map<String, String> q, String body) throws Exception {
        JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        switch (method + " " + path) {
            case "POST /v2/auth/action":
                return login(in.getJSONObject("getAccessTokenWithPlatform"));
            case "POST /v2/user-control/action":
                return in.has("registerUser") ? register(in.getJSONObject("registerUser")) : forgetPassword(in.getJSONObject("sendForgetPasswordEmail"));
            case "POST /stub/report":
                long id = report(in.optString("imei"), in.getDouble("lat"), in.getDouble("lng"), in.optDouble("speed", 0),
                        in.optInt("acc"), in.optLong("alarm"), in.optDouble("altitude", 0));
                return new JSONObject().put("code", id < 0 ? -1 : 0).put("id", id);
            // Unlike the Google Geocoding API, this ignores every parameter but latlng, and each
            // result holds only formatted_address. That address is the nearest entry of the
            // state's places list, however far off it is. ZERO_RESULTS comes only when that list
            // is empty or latlng does not split into two comma-separated parts.
            case "GET /maps/api/geocode/json": {
                String[] ll = q.getOrDefault("latlng", "").split(",");
                String name = ll.length == 2 ? nearestPlace(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])) : null;
                JSONArray results = new JSONArray();
                if (name != null) results.put(new JSONObject().put("formatted_address", name));
                return new JSONObject().put("status", name == null ? "ZERO_RESULTS" : "OK").put("results", results);
            }
            // Unlike Nominatim's reverse endpoint, the answer carries only display_name, taken
            // from the nearest listed place at any distance, and other parameters are ignored. The
            // error object comes only when the state's places list is empty.
            case "GET /reverse": {
                String name = nearestPlace(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
                return name == null ? new JSONObject().put("error", "Unable to geocode") : new JSONObject().put("display_name", name);
            }
            case "GET /v2/products":
                return ok().put("products", state.getJSONArray("products"));
            default:
        }
        if (!path.startsWith("/v2/")) return null;
        String user = user(q);
        if (user == null) return UNAUTHORIZED;
        JSONObject account = account(user);
        String[] seg = path.substring(4).split("/", 2);
        String rest = seg.length > 1 ? seg[1] : null;
        switch (method + " " + seg[0]) {
            case "POST device-control": return deviceControl(user, in);
            case "GET devices": {
                // under maintenance ("maintenance": true in the state) the list is refused
                if (state.optBoolean("maintenance")) return code(-1);
                JSONArray out = new JSONArray();
                for (JSONObject e : devicesOf(user)) out.put(e.getJSONObject("device"));
                return ok().put("devices", page(out, q));
            }
            case "GET users":
                return ok().put("users", new JSONArray().put(new JSONObject().put("id", account.getInt("id")).put("name", account.getString("name"))
                        .put("email", account.optString("email")).put("permission", account.optInt("permission")).put("expire", account.optLong("expire"))));
            case "PUT users":
                if ((account.optInt("permission") & 64) != 0 || !account.getString("password_md5").equalsIgnoreCase(in.optString("curr_password"))
                        || in.optString("password").isEmpty()) return code(-1);
                account.put("password_md5", in.optString("password").toLowerCase());
                return ok();
            case "GET user-all-configs":
                return ok().put("user-all-configs", account.getJSONObject("configs"));
            case "PUT user-all-configs": {
                if ((account.optInt("permission") & 8) == 0) return code(-1);
                JSONObject configs = account.getJSONObject("configs");
                for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                    String k = it.next();
                    configs.put(k, in.get(k));
                }
                return ok();
            }
            case "GET notification": return notifications(user, q);
            case "GET support-functions": return ok().put("support-functions", state.getJSONObject("support_functions"));
            case "GET pois": return ok().put("pois", owned(state.getJSONArray("pois"), user));
            case "GET geofences": return ok().put("geofences", owned(state.getJSONArray("geofences"), user));
            case "GET poi-devices": return ok().put("poi-devices", linked(state.getJSONArray("poi_devices"), user));
            case "GET geofence-devices": return ok().put("geofence-devices", linked(state.getJSONArray("geofence_devices"), user));
            case "GET snapshots": {
                JSONArray out = new JSONArray();
                String imei = q.get("imei");
                if (owns(user, imei)) {
                    for (JSONObject s : inRange(imei, q)) out.put(new JSONObject(s.toString()).put("imei", imei));
                }
                return ok().put("snapshots", page(out, q));
            }
            case "PUT snapshots": return putSnapshotAddress(user, in);
            case "PUT report-journeys": {
                String imei = in.optString("imei");
                if (!owns(user, imei)) return code(-1);
                boolean start = in.has("start_addr");
                JSONObject snap = snapshotById(imei, Long.parseLong(in.optString(start ? "start_pid" : "end_pid", "0")));
                if (snap == null) return code(-1);
                snap.put("address", in.optString(start ? "start_addr" : "end_addr"));
                return ok();
            }
            case "GET journey-printdatas": return journeys(user, q);
            case "GET alarm-points": {
                String imei = q.get("imei");
                long mask = q.containsKey("alarm_code") ? Long.parseLong(q.get("alarm_code")) : ~PARKING_BITS;
                JSONArray points = new JSONArray();
                if (owns(user, imei)) {
                    for (JSONObject s : inRange(imei, q)) {
                        if ((s.optLong("alarm") & mask) != 0) points.put(alarmItem(s));
                    }
                }
                return ok().put("alarm-points", new JSONArray().put(new JSONObject().put("imei", imei).put("points", page(points, q))));
            }
            case "GET alarm-policies": return ok().put("alarm-policies", policies(user));
            case "POST alarm-policies": {
                JSONArray list = policies(user).getJSONArray("strategys");
                if (in.optString("sname").isEmpty() || strategy(list, in.optString("sname")) != null) return code(-1);
                list.put(new JSONObject().put("sname", in.optString("sname")).put("code", in.optLong("code")).put("towed", in.optInt("towed"))
                        .put("vibration", in.optInt("vibration")).put("devices", new JSONArray()));
                return ok();
            }
            case "PUT alarm-policies": return rest == null ? putPolicies(user, in) : putPolicy(user, rest, in);
            case "DELETE alarm-policies": {
                JSONObject policies = policies(user);
                JSONArray list = policies.getJSONArray("strategys");
                for (int i = 0; i < list.length(); i++) {
                    if (list.getJSONObject(i).optString("sname").equals(rest)) {
                        list.remove(i);
                        if (rest.equals(policies.optString("defaultName"))) policies.put("defaultName", "");
                        return ok();
                    }
                }
                return code(-1);
            }
            case "GET device-fuel-ticks": {
                JSONArray out = new JSONArray();
                JSONArray ticks = state.getJSONArray("fuel_ticks");
                for (int i = 0; i < ticks.length(); i++) {
                    JSONObject t = ticks.getJSONObject(i);
                    if (t.optString("imei").equals(q.get("imei")) && owns(user, t.optString("imei"))) out.put(t);
                }
                return ok().put("count", out.length()).put("device-fuel-ticks", out);
            }
            case "POST device-fuel-ticks": {
                if (!owns(user, in.optString("imei"))) return code(-1);
                long tickId = nextId++;
                state.getJSONArray("fuel_ticks").put(new JSONObject().put("id", tickId).put("imei", in.optString("imei"))
                        .put("voltage", in.optString("voltage")).put("fuel", in.optString("fuel")).put("percent", in.optString("percent", "0")));
                return ok().put("id", tickId);
            }
            case "PUT device-fuel-ticks":
            case "DELETE device-fuel-ticks": {
                JSONArray ticks = state.getJSONArray("fuel_ticks");
                for (int i = 0; i < ticks.length(); i++) {
                    JSONObject t = ticks.getJSONObject(i);
                    if (t.optString("id").equals(rest) && owns(user, t.optString("imei"))) {
                        if (method.equals("DELETE")) {
                            ticks.remove(i);
                        } else {
                            for (String k : new String[]{"voltage", "fuel", "percent"}) {
                                if (in.has(k)) t.put(k, in.optString(k));
                            }
                        }
                        return ok();
                    }
                }
                return code(-1);
            }
            case "PUT device-configs": {
                JSONObject entry = deviceEntry(rest);
                if (entry == null || !owns(user, rest)) return code(-1);
                JSONObject config = entry.getJSONObject("device").getJSONObject("config");
                for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                    String k = it.next();
                    String v = in.optString(k);
                    switch (k) {
                        case "name": config.put(k, URLEncoder.encode(v, "UTF-8")); break;
                        case "min_fuel_consume": case "max_fuel_consume": case "fuel_price": case "fuel_leak_voltage":
                            config.put(k, Double.parseDouble(v)); break;
                        case "ext_fuel_sensor": config.put(k, Integer.parseInt(v)); break;
                        default: config.put(k, v);
                    }
                }
                return ok();
            }
            case "GET device-icon": {
                JSONArray out = new JSONArray();
                JSONObject icons = state.getJSONObject("device_icons");
                for (String imei : q.getOrDefault("imei", "").split(",")) {
                    byte[] jpeg = icon(user, imei);
                    if (jpeg != null) {
                        out.put(new JSONObject().put("imei", imei).put("timestamp", icons.getJSONObject(imei).getLong("timestamp")).put("size", jpeg.length));
                    }
                }
                return ok().put("icon_timestamp", out);
            }
            default:
                return null;
        }
    }

    // ---- accounts ----

    private JSONObject login(JSONObject in) throws JSONException {
        JSONObject account = account(in.optString("account"));
        if (account == null) return code(-1);
        // the account's validity is checked first: an expired account always gets -3
        if (account.optLong("expire") < System.currentTimeMillis()) return code(-3);
        if (!account.getString("password_md5").equalsIgnoreCase(in.optString("password-md5"))) return code(-2);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.getString("name"));
        return ok().put("access-token", token).put("user_id", account.getInt("id"));
    }

    private JSONObject forgetPassword(JSONObject in) throws JSONException {
        String name = in.optString("name");
        JSONArray accounts = state.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (!name.isEmpty() && (a.getString("name").equalsIgnoreCase(name) || a.optString("email").equalsIgnoreCase(name))) return ok();
        }
        return code(-1);
    }

    private JSONObject register(JSONObject in) throws JSONException, IOException {
        String name = in.optString("name");
        String email = in.optString("email");
        if (name.isEmpty() || account(name) != null) return code(-1);
        JSONArray accounts = state.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).optString("email").equalsIgnoreCase(email)) return code(-2);
        }
        String imei = in.optString("imei");
        if (deviceEntry(imei) != null) return code(1);
        if (!imei.matches("\\d{15}")) return code(2);
        JSONObject configs = new JSONObject().put("sms_alert", 0).put("alert_email", email).put("mail_alert", 0)
                .put("daylight_saving_time", "0").put("measure_unit", "km").put("fuel_unit", "0");
        for (String n : new String[]{"one", "two", "three", "four"}) configs.put("alert_" + n, "").put("alert_" + n + "_enable", 0);
        accounts.put(new JSONObject().put("id", nextId++).put("name", name).put("password_md5", in.optString("password").toLowerCase())
                .put("email", email).put("expire", System.currentTimeMillis() + 365L * 86400000L).put("permission", 8).put("configs", configs));
        addDevice(name, imei, in.optString("device_name"), in.optString("model"), "", "0", in.optString("apn_string"), 4);
        return ok();
    }

    private JSONObject account(String name) throws JSONException {
        JSONArray accounts = state.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("name").equalsIgnoreCase(name)) return accounts.getJSONObject(i);
        }
        return null;
    }

    // the user a request's access-token names; an expired account's token no longer passes
    private String user(Map<String, String> q) throws JSONException {
        String name = tokens.get(q.get("access-token"));
        JSONObject account = name == null ? null : account(name);
        return account == null || account.optLong("expire") < System.currentTimeMillis() ? null : name;
    }

    // ---- devices ----

    private JSONObject deviceEntry(String imei) throws JSONException {
        JSONArray devs = state.getJSONArray("devices");
        for (int i = 0; i < devs.length(); i++) {
            if (devs.getJSONObject(i).getJSONObject("device").getString("imei").equals(imei)) return devs.getJSONObject(i);
        }
        return null;
    }

    private List<JSONObject> devicesOf(String user) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray devs = state.getJSONArray("devices");
        for (int i = 0; i < devs.length(); i++) {
            if (devs.getJSONObject(i).getString("owner").equals(user)) out.add(devs.getJSONObject(i));
        }
        return out;
    }

    private boolean owns(String user, String imei) throws JSONException {
        JSONObject entry = deviceEntry(imei);
        return entry != null && entry.getString("owner").equals(user);
    }

    private void addDevice(String owner, String imei, String name, String model, String sim, String timeZone, String apn, int type)
            throws JSONException, IOException {
        long now = System.currentTimeMillis();
        JSONObject config = new JSONObject().put("name", URLEncoder.encode(name, "UTF-8")).put("expire", now + 365L * 86400000L).put("sim", sim)
                .put("time_zone", timeZone).put("max_speed", 100).put("min_fuel_consume", 0).put("max_fuel_consume", 0).put("fuel_price", 0)
                .put("apn_string", apn).put("ext_fuel_sensor", 0).put("fuel_leak_voltage", 0);
        JSONObject status = new JSONObject().put("online", 0).put("lat", 0).put("lng", 0).put("speed", 0).put("mileage", 0).put("fuel", -1)
                .put("external_power_voltage", 0).put("drivers", new JSONArray()).put("alerts", 0).put("acc", 0).put("ac", -1).put("type", type)
                .put("acc_switch_time", now).put("date", now).put("altitude", 0).put("latlng_valid", 0).put("antithefted_status", 0)
                .put("relay", -1).put("cur_event", 0).put("addr", "");
        JSONObject device = new JSONObject().put("imei", imei).put("id", nextId++).put("model", model).put("permission", 2)
                .put("config", config).put("status", status);
        state.getJSONArray("devices").put(new JSONObject().put("owner", owner).put("password", "123456").put("device", device));
        state.getJSONObject("snapshots").put(imei, new JSONArray());
    }

    private JSONObject deviceControl(String user, JSONObject in) throws JSONException, IOException {
        String action = in.keys().next();
        JSONObject args = in.getJSONObject(action);
        if (action.equals("bindDevice")) {
            String imei = args.optString("imei");
            if (deviceEntry(imei) != null) return code(-1);
            if (!imei.matches("\\d{15}")) return code(-2);
            addDevice(user, imei, args.optString("name"), args.optString("model"), args.optString("sim"), args.optString("time_zone"),
                    args.optString("apn_string"), Integer.parseInt(args.optString("type", "4")));
            return ok();
        }
        String imei = args.optString("imei");
        JSONObject entry = deviceEntry(imei);
        if (entry == null || !entry.getString("owner").equals(user)) return code(-1);
        JSONObject device = entry.getJSONObject("device");
        JSONObject status = device.getJSONObject("status");
        int permission = device.optInt("permission");
        if (permission != 1 && permission != 2) return code(-1);
        boolean pwdOk = entry.getString("password").equals(args.optString("password"));
        boolean online = status.optInt("online") == 1 || "true".equals(status.optString("online"));
        JSONObject support = state.getJSONObject("support_functions").optJSONObject(device.optString("model"));
        switch (action) {
            case "verifyPassword":
                return code(pwdOk ? 0 : -2);
            case "antithefted":
                if (!online) return code(-3);
                status.put("antithefted_status", Integer.parseInt(args.optString("antithefted")));
                break;
            case "relay":
                if (!pwdOk) return code(-2);
                if (!online) return code(-3);
                status.put("relay", Integer.parseInt(args.optString("relay")));
                break;
            case "clearAlarm":
                status.put("alerts", 0).put("cur_event", 0);
                break;
            case "setSpeedLimit":
                if (!pwdOk) return code(-2);
                if (!online) return code(-3);
                device.getJSONObject("config").put("max_speed", (int) Math.round(Double.parseDouble(args.getJSONObject("data").optString("speed_limit"))));
                break;
            case "setMileage":
                // models without mileage calibration take the value on the server alone (the app sends "123456" then)
                if (support != null && support.optInt("supportMileageCalibration") == 1) {
                    if (!pwdOk) return code(-2);
                    if (!online) return code(-3);
                }
                status.put("mileage", Math.round(Double.parseDouble(args.getJSONObject("data").optString("mileage")) * 1000));
                break;
            default:
                return code(-1);
        }
        push(entry);
        return ok();
    }

    private void push(JSONObject entry) throws JSONException {
        Set<WebSocket> set = sockets.get(entry.getString("owner"));
        if (set == null) return;
        String text = new JSONObject().put("event", "snapshot").put("data", entry.getJSONObject("device")).toString();
        for (WebSocket s : set) {
            if (s.isOpen()) s.send(text);
        }
    }

    // ---- history ----

    private JSONArray history(String imei) throws JSONException {
        JSONObject snaps = state.getJSONObject("snapshots");
        if (!snaps.has(imei)) snaps.put(imei, new JSONArray());
        return snaps.getJSONArray(imei);
    }

    private JSONObject snapshotById(String imei, long id) throws JSONException {
        JSONArray h = history(imei);
        for (int i = 0; i < h.length(); i++) {
            if (h.getJSONObject(i).optLong("id") == id) return h.getJSONObject(i);
        }
        return null;
    }

    // the device's snapshots with from_date <= date <= to_date, oldest first
    private List<JSONObject> inRange(String imei, Map<String, String> q) throws JSONException {
        long from = Long.parseLong(q.getOrDefault("from_date", "0"));
        long to = Long.parseLong(q.getOrDefault("to_date", String.valueOf(Long.MAX_VALUE)));
        List<JSONObject> out = new ArrayList<>();
        JSONArray h = history(imei);
        for (int i = 0; i < h.length(); i++) {
            long d = h.getJSONObject(i).optLong("date");
            if (d >= from && d <= to) out.add(h.getJSONObject(i));
        }
        Collections.sort(out, (a, b) -> Long.compare(a.optLong("date"), b.optLong("date")));
        return out;
    }

    private static JSONArray page(JSONArray all, Map<String, String> q) throws JSONException {
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        long limit = Long.parseLong(q.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
        JSONArray out = new JSONArray();
        for (int i = offset; i < all.length() && out.length() < limit; i++) out.put(all.get(i));
        return out;
    }

    // a snapshot with alert bits, in the shape of a notification / an alarm point
    private JSONObject alarmItem(JSONObject s) throws JSONException {
        long code = s.optLong("alarm") & ~PARKING_BITS;
        String pid = ((code & GEO_BITS) != 0 ? "geo" : "") + s.optLong("id");
        return new JSONObject().put("time", s.optLong("date")).put("lat", s.optDouble("latitude")).put("lng", s.optDouble("longitude"))
                .put("address", s.optString("address")).put("code", code).put("speed", s.optDouble("speed")).put("pid", pid);
    }

    private JSONObject notifications(String user, Map<String, String> q) throws JSONException, IOException {
        long since = Long.parseLong(q.getOrDefault("date", "0"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : devicesOf(user)) {
            JSONObject device = e.getJSONObject("device");
            String imei = device.getString("imei");
            String name = URLDecoder.decode(device.getJSONObject("config").optString("name"), "UTF-8");
            JSONArray h = history(imei);
            for (int i = 0; i < h.length(); i++) {
                JSONObject s = h.getJSONObject(i);
                if (s.optLong("date") >= since && (s.optLong("alarm") & ~PARKING_BITS) != 0) {
                    out.add(alarmItem(s).put("imei", imei).put("device_name", name));
                }
            }
        }
        Collections.sort(out, (a, b) -> Long.compare(a.optLong("time"), b.optLong("time")));
        return ok().put("notification", new JSONArray(out));
    }

    // an address found by the app's geocoding: by snapshot id (pid), else by the report time; the
    // device's current position takes it too when the time is its status date
    private JSONObject putSnapshotAddress(String user, JSONObject in) throws JSONException, IOException {
        String imei = in.optString("imei");
        if (!owns(user, imei)) return code(-1);
        String address = in.optString("address");
        long pid = Long.parseLong(in.optString("pid", "0").replace("geo", ""));
        long time = Long.parseLong(in.optString("time", "0"));
        boolean found = false;
        JSONArray h = history(imei);
        for (int i = 0; i < h.length(); i++) {
            JSONObject s = h.getJSONObject(i);
            if (pid > 0 ? s.optLong("id") == pid : s.optLong("date") == time) {
                s.put("address", address);
                found = true;
            }
        }
        JSONObject status = deviceEntry(imei).getJSONObject("device").getJSONObject("status");
        if (status.optLong("date") == time) {
            status.put("addr", URLEncoder.encode(address, "UTF-8"));
            found = true;
        }
        return code(found ? 0 : -1);
    }

    // journeys are worked out from the history: a run of ignition-on snapshots up to the snapshot
    // where the ignition goes off; grouped by day in the request's time_zone (hours)
    private JSONObject journeys(String user, Map<String, String> q) throws JSONException {
        String imei = q.get("imei");
        List<JSONObject> s = owns(user, imei) ? inRange(imei, q) : new ArrayList<JSONObject>();
        long tz = Math.round(Double.parseDouble(q.getOrDefault("time_zone", "0")) * 3600000);
        JSONObject config = owns(user, imei) ? deviceEntry(imei).getJSONObject("device").getJSONObject("config") : new JSONObject();
        double perKm = (config.optDouble("min_fuel_consume", 0) + config.optDouble("max_fuel_consume", 0)) / 2 / 100;
        JSONArray days = new JSONArray();
        JSONObject day = null;
        long amount = 0, distance = 0, duration = 0, idling = 0;
        int i = 0;
        while (i < s.size()) {
            if (s.get(i).optInt("acc") != 1) {
                i++;
                continue;
            }
            int first = i;
            while (i < s.size() && s.get(i).optInt("acc") == 1) i++;
            int last = i < s.size() ? i : s.size() - 1;
            if (last == first) continue;
            JSONObject a = s.get(first), b = s.get(last);
            long dist = b.optLong("mileage") - a.optLong("mileage");
            long dur = (b.optLong("date") - a.optLong("date")) / 1000;
            long idle = 0;
            double max = 0;
            for (int k = first; k <= last; k++) {
                max = Math.max(max, s.get(k).optDouble("speed", 0));
                if (k < last && s.get(k).optInt("acc") == 1 && s.get(k).optDouble("speed", 0) == 0) {
                    idle += (s.get(k + 1).optLong("date") - s.get(k).optLong("date")) / 1000;
                }
            }
            double fuel = dist / 1000.0 * perKm;
            JSONObject j = new JSONObject().put("start_date", a.optLong("date")).put("end_date", b.optLong("date"))
                    .put("start_lat", a.optDouble("latitude")).put("start_lng", a.optDouble("longitude"))
                    .put("end_lat", b.optDouble("latitude")).put("end_lng", b.optDouble("longitude"))
                    .put("start_addr", a.optString("address")).put("end_addr", b.optString("address"))
                    .put("start_pid", a.optLong("id")).put("end_pid", b.optLong("id")).put("distance", dist).put("duration", dur)
                    .put("idling", idle).put("max_speed", max).put("avg_speed", dur > 0 ? dist / 1000.0 / (dur / 3600.0) : 0)
                    .put("fuel_consumption", fuel).put("trip_cost", fuel * config.optDouble("fuel_price", 0));
            long dayStart = Math.floorDiv(a.optLong("date") + tz, 86400000L) * 86400000L - tz;
            if (day == null || day.getLong("date") != dayStart) {
                day = new JSONObject().put("date", dayStart).put("distance", 0L).put("duration", 0L).put("idling", 0L)
                        .put("max_speed", 0.0).put("datas", new JSONArray());
                days.put(day);
            }
            day.getJSONArray("datas").put(j);
            day.put("distance", day.getLong("distance") + dist).put("duration", day.getLong("duration") + dur)
                    .put("idling", day.getLong("idling") + idle).put("max_speed", Math.max(day.getDouble("max_speed"), max));
            amount++;
            distance += dist;
            duration += dur;
            idling += idle;
        }
        JSONObject all = new JSONObject().put("imei", imei).put("amount", amount).put("distance", distance).put("duration", duration)
                .put("idling", idling).put("days_datas", days);
        return ok().put("journey-printdatas", new JSONArray().put(all));
    }

    // ---- alarm policies (per user) ----

    private JSONObject policies(String user) throws JSONException {
        JSONObject all = state.getJSONObject("alarm_policies");
        if (!all.has(user)) all.put(user, new JSONObject().put("defaultName", "").put("strategys", new JSONArray()));
        return all.getJSONObject(user);
    }

    private static JSONObject strategy(JSONArray list, String name) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString("sname").equals(name)) return list.getJSONObject(i);
        }
        return null;
    }

    // the whole list as the app sends it back ("values": JSON text); is_default marks the default
    private JSONObject putPolicies(String user, JSONObject in) throws JSONException {
        JSONObject policies = policies(user);
        JSONArray values = new JSONArray(in.optString("values"));
        JSONArray list = new JSONArray();
        String defaultName = null;
        for (int i = 0; i < values.length(); i++) {
            JSONObject v = values.getJSONObject(i);
            if (v.has("is_default")) {
                if (v.optBoolean("is_default")) defaultName = v.optString("sname");
                else if (defaultName == null) defaultName = "";
            }
            Object devs = v.opt("devices");
            list.put(new JSONObject().put("sname", v.optString("sname")).put("code", v.optLong("code")).put("towed", v.optInt("towed"))
                    .put("vibration", v.optInt("vibration")).put("devices", devs instanceof JSONArray ? devs : imeiList(String.valueOf(devs == null ? "" : devs))));
        }
        policies.put("strategys", list);
        if (defaultName != null) policies.put("defaultName", defaultName);
        return ok();
    }

    private JSONObject putPolicy(String user, String name, JSONObject in) throws JSONException {
        JSONObject policies = policies(user);
        JSONArray list = policies.getJSONArray("strategys");
        JSONObject st = strategy(list, name);
        if (st == null) return code(-1);
        if (in.has("sname")) {
            String newName = in.optString("sname");
            if (newName.isEmpty() || (!newName.equals(name) && strategy(list, newName) != null)) return code(-1);
            st.put("sname", newName);
            if (name.equals(policies.optString("defaultName"))) policies.put("defaultName", newName);
        }
        if (in.has("devices")) st.put("devices", imeiList(in.optString("devices")));
        return ok();
    }

    // a Java List.toString as the app sends it: "[imei1, imei2]"
    private static JSONArray imeiList(String text) {
        JSONArray out = new JSONArray();
        for (String part : text.replace("[", "").replace("]", "").split(",")) {
            if (!part.trim().isEmpty()) out.put(part.trim());
        }
        return out;
    }

    // ---- POIs, geofences ----

    private static JSONArray owned(JSONArray all, String user) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.optString("owner").equals(user)) {
                JSONObject copy = new JSONObject(o.toString());
                copy.remove("owner");
                out.put(copy);
            }
        }
        return out;
    }

    private JSONArray linked(JSONArray links, String user) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < links.length(); i++) {
            if (owns(user, links.getJSONObject(i).optString("imei"))) out.put(links.getJSONObject(i));
        }
        return out;
    }

    // ---- device icons: one solid-colour JPEG per imei that has an icon entry ----

    private byte[] icon(String user, String imei) throws JSONException, IOException {
        JSONObject entry = state.getJSONObject("device_icons").optJSONObject(imei);
        if (entry == null || !owns(user, imei)) return null;
        String key = imei + "@" + entry.optLong("timestamp");
        if (!iconCache.containsKey(key)) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.decode(entry.optString("color", "#808080")));
            g.fillRect(0, 0, 96, 96);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            iconCache.put(key, out.toByteArray());
        }
        return iconCache.get(key);
    }

    // ---- reverse geocoding ----

    private String nearestPlace(double lat, double lng) throws JSONException {
        JSONArray places = state.getJSONArray("places");
        String best = null;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            double d = distance(lat, lng, p.getDouble("lat"), p.getDouble("lng"));
            if (d < bestDist) {
                bestDist = d;
                best = p.getString("name");
            }
        }
        return best;
    }

    // metres between two points (haversine)
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static JSONObject ok() throws JSONException {
        return code(0);
    }

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    // ---- websocket: {"token":...,"event":"signin"} keeps the socket for the token's user ----

    private class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Sockets(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            synchronized (TrackerStubServer.this) {
                try {
                    JSONObject m = new JSONObject(message);
                    if (!"signin".equals(m.optString("event"))) return;
                    Map<String, String> q = new HashMap<>();
                    q.put("access-token", m.optString("token"));
                    String user = user(q);
                    if (user == null) return;
                    Set<WebSocket> set = sockets.get(user);
                    if (set == null) sockets.put(user, set = new HashSet<>());
                    set.add(conn);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (TrackerStubServer.this) {
                for (Set<WebSocket> set : sockets.values()) set.remove(conn);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
        }
    }
}
