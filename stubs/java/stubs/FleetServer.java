/*
 * Every request goes through handle. Paths under /firmware/ are served as files from the firmware
 * folder beside the data file. Any other path first moves queued remote commands on by elapsed
 * time, then its JSON or form body is parsed into a Req and the route for the path runs. Routes
 * and Req checks either return data or throw Reply, and any other runtime error becomes a 400
 * Reply. State lives in the data object and the session, token and command maps; handle and the
 * synchronized public methods use it under the instance lock, and reset rebuilds it from the file.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

/**
 * Stand-in for the fleet's HTTP API (the real server can't be had here): a small working
 * replacement on the JDK's HTTP server. State lives in memory, seeded from stubs/fleet-data.json:
 * it checks passwords and tokens, keeps locks, keys, settings, maintenance, trackings and remote
 * command status, and answers {"status": "success", "data": ...} or {"status": "error",
 * "message": ...} with the HTTP codes the app tests (507: lock not bonded to the merchant, 516:
 * lock of another merchant).
 * Run: java -cp gson.jar stubs/java/stubs/FleetServer.java [port] [data file]
 */
public class FleetServer {

    /** An answer: HTTP code and JSON body. */
    static class Reply extends RuntimeException {
        final int code;
        final JsonObject body = new JsonObject();

        Reply(int code, String message) {
            super(message, null, false, false);
            this.code = code;
            body.addProperty("status", "error");
            body.addProperty("message", message);
        }

        Reply(JsonElement data) {
            super(null, null, false, false);
            code = 200;
            body.addProperty("status", "success");
            if (data != null) body.add("data", data);
        }
    }

    /** One request: form fields or JSON body, and the login headers. */
    class Req {
        final Map<String, String> form = new HashMap<>();
        JsonObject json;
        String authToken, userId;

        String f(String name) {
            if (json != null && json.has(name)) return json.get(name).getAsString();
            return form.get(name);
        }

        JsonObject merchant() {
            String token = f("access_token");
            Long expiry = token == null ? null : accessTokens.get(token);
            if (expiry == null) throw new Reply(401, "Access Key not valid");
            if (expiry < System.currentTimeMillis()) throw new Reply(401, "Access token is expired");
            return byId(data.getAsJsonArray("merchants"), tokenMerchant.get(token));
        }

        JsonObject user() {
            String id = authToken == null ? null : sessions.get(authToken);
            if (id == null || !id.equals(userId)) throw new Reply(401, "You must be logged in to do this.");
            return byId(data.getAsJsonArray("users"), id);
        }

        JsonObject lock(String field) {
            JsonObject merchant = merchant();
            JsonObject lock = find(merchant.getAsJsonArray("locks"), "lock_serial_no", f(field));
            if (lock == null) {
                if (findLock(f(field)) != null) throw new Reply(516, "Lock is paired to another merchant");
                throw new Reply(507, "Lock is not bonded to this merchant");
            }
            return lock;
        }
    }

    final Path dataFile;
    JsonObject data;
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Long> accessTokens = new HashMap<>();
    final Map<String, String> tokenMerchant = new HashMap<>();
    final Map<String, JsonObject> commands = new HashMap<>();
    final Map<String, Function<Req, JsonElement>> routes = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    HttpServer http;
    /** How long a remote command takes to reach the lock and be done. */
    static final long COMMAND_DONE_MS = 1500;
    /** How long a merchant access token lives. */
    public long tokenLifetimeMs = 24 * 3600 * 1000L;

    static FleetServer shared;

    public FleetServer(Path dataFile) throws IOException {
        this.dataFile = dataFile.toAbsolutePath();
        reset();
        routes();
    }

    /** One server per process, on a free port, its state fresh from the data file. */
    public static synchronized FleetServer shared() throws IOException {
        if (shared == null) {
            shared = new FleetServer(Path.of("stubs/fleet-data.json"));
            shared.listen(0);
        }
        shared.reset();
        return shared;
    }

    /** Drops all state and reads the data file again. */
    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        sessions.clear();
        accessTokens.clear();
        tokenMerchant.clear();
        commands.clear();
    }

    public static void main(String[] args) throws IOException {
        FleetServer server = new FleetServer(Path.of(args.length > 1 ? args[1] : "stubs/fleet-data.json"));
        server.listen(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Fleet API stand-in at " + server.url());
    }

    public void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * The lock reached the server over cellular now, with a GPS fix or not; a fix goes into the
     * lock's live tracking, which the first fix starts.
     */
    public synchronized void cellReport(String serial, boolean gpsFix) {
        JsonObject lock = changed(findLock(serial));
        lock.addProperty("lastCellPing", now());
        if (!gpsFix) return;
        lock.addProperty("lastCellLocation", now());
        JsonObject live = null;
        for (JsonElement m : data.getAsJsonArray("merchants"))
            for (JsonElement t : m.getAsJsonObject().getAsJsonArray("trackings")) {
                JsonObject tracking = t.getAsJsonObject();
                if (tracking.get("lock_serial_no").getAsString().equals(serial) && !tracking.has("tracking_end_date")) live = tracking;
            }
        if (live == null) {
            live = new JsonObject();
            live.addProperty("_id", token().substring(0, 12));
            live.addProperty("lock_serial_no", serial);
            live.addProperty("tracking_start_date", now());
            live.addProperty("carrier", "LTE-M");
            live.addProperty("gps_fixes", 0);
            live.add("activities", new JsonArray());
            for (JsonElement m : data.getAsJsonArray("merchants"))
                if (find(m.getAsJsonObject().getAsJsonArray("locks"), "lock_serial_no", serial) != null)
                    m.getAsJsonObject().getAsJsonArray("trackings").add(live);
        }
        JsonArray position = lock.getAsJsonObject("location").getAsJsonArray("coordinates");
        int fixes = live.get("gps_fixes").getAsInt() + 1;
        JsonObject fix = new JsonObject();
        fix.addProperty("_id", token().substring(0, 12));
        fix.addProperty("lock_serial_no", serial);
        fix.addProperty("latitude", position.get(1).getAsDouble() + 0.001 * fixes);
        fix.addProperty("longitude", position.get(0).getAsDouble());
        fix.addProperty("uncertainty", 5);
        fix.addProperty("battery_percent", lock.get("lock_battery_percent").getAsInt());
        fix.addProperty("msg_desc", "fix");
        fix.addProperty("createdAt", now());
        live.getAsJsonArray("activities").add(fix);
        live.addProperty("gps_fixes", fixes);
    }

    /** Makes every merchant access token issued so far expired. */
    public synchronized void expireAccessTokens() {
        accessTokens.replaceAll((token, expiry) -> 0L);
    }

    public synchronized JsonObject lockAnywhere(String serial) {
        advanceCommands();
        return findLock(serial);
    }

    JsonObject findLock(String serial) {
        for (JsonElement merchant : data.getAsJsonArray("merchants")) {
            JsonObject lock = find(merchant.getAsJsonObject().getAsJsonArray("locks"), "lock_serial_no", serial);
            if (lock != null) return lock;
        }
        return null;
    }

    public synchronized JsonObject merchant(String id) {
        return byId(data.getAsJsonArray("merchants"), id);
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        byte[] file = null;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/firmware/")) {
                Path f = dataFile.getParent().resolve("firmware").resolve(Path.of(path).getFileName().toString());
                if (!Files.isRegularFile(f)) throw new Reply(404, "No such firmware");
                file = Files.readAllBytes(f);
                throw new Reply(null);
            }
            advanceCommands();
            Function<Req, JsonElement> route = routes.get(path);
            if (route == null) throw new Reply(404, "No such endpoint " + path);
            Req req = new Req();
            req.authToken = exchange.getRequestHeaders().getFirst("X-Auth-Token");
            req.userId = exchange.getRequestHeaders().getFirst("X-User-Id");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.startsWith("{")) {
                req.json = JsonParser.parseString(body).getAsJsonObject();
            } else {
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) req.form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            reply = new Reply(route.apply(req));
        } catch (Reply r) {
            reply = r;
        } catch (RuntimeException e) {
            reply = new Reply(400, "Bad request: " + e);
        }
        byte[] out = file != null ? file : new Gson().toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", file != null ? "application/octet-stream" : "application/json");
        // A file goes out chunked, with no length, as a file server streams it.
        exchange.sendResponseHeaders(reply.code, file != null ? 0 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    void routes() {
        // Sign-in and merchants
        routes.put("/api/login_v2", r -> {
            JsonObject user = find(data.getAsJsonArray("users"), "email", r.f("email"));
            if (user == null || !user.get("password").getAsString().equals(r.f("password")))
                throw new Reply(401, "Incorrect email or password");
            String token = token();
            sessions.put(token, user.get("_id").getAsString());
            JsonObject d = new JsonObject();
            d.addProperty("userEmail", user.get("email").getAsString());
            d.addProperty("userId", user.get("_id").getAsString());
            d.add("first_name", user.get("first_name"));
            d.add("last_name", user.get("last_name"));
            d.addProperty("authToken", token);
            return d;
        });
        routes.put("/api/logout", r -> {
            r.user();
            sessions.remove(r.authToken);
            return null;
        });
        routes.put("/api/merchants/merchant_list", r -> {
            String userId = r.user().get("_id").getAsString();
            JsonArray list = new JsonArray();
            for (JsonObject m : merchantsOf(userId)) {
                JsonObject d = pick(m, "_id", "name", "friendly_name", "linka_go");
                d.addProperty("access_token", issueAccessToken(m));
                d.addProperty("user_access_token", userId + ":" + m.get("_id").getAsString());
                list.add(d);
            }
            return list;
        });
        routes.put("/api/merchants/merchant_keys", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject m : merchantsOf(r.user().get("_id").getAsString())) list.add(pick(m, "_id", "api_key", "secret_key"));
            return list;
        });
        routes.put("/api/merchants/fetch_access_token", r -> {
            JsonObject m = find(data.getAsJsonArray("merchants"), "api_key", r.f("api_key"));
            if (m == null || !m.get("secret_key").getAsString().equals(r.f("secret_key"))) throw new Reply(401, "Invalid API keys");
            return merchantData(m, issueAccessToken(m));
        });
        routes.put("/api/merchants/test_access_token", r -> merchantData(r.merchant(), r.f("access_token")));
        routes.put("/api/leo/get_firmware", r -> {
            JsonObject firmware = data.getAsJsonObject("firmware").deepCopy();
            for (JsonElement f : firmware.getAsJsonArray("firmwares"))
                f.getAsJsonObject().addProperty("url", url() + f.getAsJsonObject().get("url").getAsString());
            return firmware;
        });

        // Locks and keys
        routes.put("/api/merchants/fetch_lock", r -> r.lock("lock_serial_no"));
        routes.put("/api/merchants/fetch_lock_by_number_v2", r -> {
            JsonObject lock = find(r.merchant().getAsJsonArray("locks"), "lock_number", r.f("lock_number"));
            if (lock == null) throw new Reply(404, "No lock with number " + r.f("lock_number"));
            return lock;
        });
        routes.put("/api/merchants/bond_lock", r -> {
            JsonObject merchant = r.merchant();
            String serial = r.f("lock_serial_no");
            if (find(merchant.getAsJsonArray("locks"), "lock_serial_no", serial) != null) throw new Reply(409, "Lock is already bonded");
            if (findLock(serial) != null) throw new Reply(516, "Lock is paired to another merchant");
            String number = r.f("lock_number") == null || r.f("lock_number").isEmpty() ? "0" : r.f("lock_number");
            if (!number.equals("0") && find(merchant.getAsJsonArray("locks"), "lock_number", number) != null)
                throw new Reply(409, "Lock number " + number + " is taken");
            JsonObject lock = new JsonObject();
            lock.addProperty("_id", token().substring(0, 12));
            lock.addProperty("lock_serial_no", serial);
            lock.addProperty("lock_number", Integer.parseInt(number));
            lock.addProperty("name", "Bike " + number);
            lock.addProperty("lock_type", r.f("lock_type"));
            lock.addProperty("is_key_registered", false);
            lock.addProperty("is_key_revoked", false);
            lock.addProperty("deploy_state", "DEPLOY");
            lock.addProperty("lock_state", "Locked");
            lock.addProperty("keyfob", "");
            lock.addProperty("createdAt", now());
            lock.add("setting_configuration", new JsonObject());
            merchant.getAsJsonArray("locks").add(lock);
            return changed(lock);
        });
        routes.put("/api/merchants/gen_master_key", r -> {
            JsonObject lock = r.lock("lock_serial_no");
            JsonObject d = new JsonObject();
            for (String k : new String[]{"access_key_master", "access_key_master_2", "access_key_origin", "access_key_origin_v2"})
                d.addProperty(k, key());
            lock.add("generated_keys", d);
            return d;
        });
        routes.put("/api/merchants/register_new_lock_keys", r -> {
            JsonObject lock = r.lock("lock_serial_no");
            String master = r.f("access_key_master"), master2 = r.f("access_key_master_2");
            if (master == null || master.isEmpty() || master2 == null || master2.isEmpty()) throw new Reply(400, "Both master keys are required");
            lock.addProperty("access_key_master", master);
            lock.addProperty("access_key_master_2", master2);
            lock.addProperty("is_key_registered", true);
            lock.addProperty("is_key_revoked", false);
            return changed(lock);
        });
        routes.put("/api/fleetview/merchantlocks", r -> {
            long since = Long.parseLong(r.f("date"));
            JsonArray list = new JsonArray();
            for (JsonElement lock : r.merchant().getAsJsonArray("locks"))
                if (!lock.getAsJsonObject().has("changed") || lock.getAsJsonObject().get("changed").getAsLong() > since) list.add(lock);
            return list;
        });
        routes.put("/api/merchants/geoblocks", r -> r.merchant().get("geoblocks"));
        routes.put("/api/leo/get_serial_number", r -> pick(lockAnywhereOrFail(r.f("lock_serial_no")), "serial_number", "modem_type", "is_modem_type_valid"));
        routes.put("/api/merchants/merchant_activities", r -> {
            JsonObject lock = r.lock("lock_serial_no");
            JsonObject activity = new JsonObject();
            for (Map.Entry<String, String> e : r.form.entrySet())
                if (!e.getKey().equals("access_token")) activity.addProperty(e.getKey(), e.getValue());
            activity.addProperty("createdAt", now());
            if (!lock.has("activities")) lock.add("activities", new JsonArray());
            lock.getAsJsonArray("activities").add(activity);
            lock.addProperty("lock_battery_percent", Integer.parseInt(r.f("battery_percent")));
            lock.addProperty("lastActivity", now());
            return changed(lock);
        });
        routes.put("/api/merchant_api/modify_settings_lock", r -> {
            JsonObject settings = r.lock("mac_addr").getAsJsonObject("setting_configuration");
            settings.addProperty("audio", Integer.parseInt(r.f("audio")));
            settings.addProperty("gpsOffBatteryPercent", Integer.parseInt(r.f("gpsOffBatteryPercent")));
            return null;
        });

        // Lock state
        routes.put("/api/merchant_api/set_deploy_state", r -> {
            String state = r.f("state");
            if (!"DEPLOY".equals(state) && !"SUSPEND".equals(state)) throw new Reply(400, "Unknown deploy state " + state);
            changed(r.lock("lock_serial_no")).addProperty("deploy_state", state);
            return null;
        });
        routes.put("/api/merchant_api/set_service_state", r -> {
            changed(r.lock("lock_serial_no")).addProperty("out_of_service", Boolean.parseBoolean(r.f("out_of_service")));
            return null;
        });
        routes.put("/api/merchant_api/set_recovery_mode", r -> {
            changed(r.lock("lock_serial_no")).addProperty("recovery_mode", Boolean.parseBoolean(r.f("enable")));
            return null;
        });
        routes.put("/api/merchants/rental", r -> {
            JsonObject lock = find(r.merchant().getAsJsonArray("locks"), "lock_number", r.f("lock_number"));
            if (lock == null) throw new Reply(404, "No lock with number " + r.f("lock_number"));
            if (!"0".equals(r.f("command"))) throw new Reply(400, "Unknown rental command " + r.f("command"));
            if (lock.get("rental_bitmask").getAsInt() == 0) throw new Reply(409, "Bike has no active rental");
            changed(lock).addProperty("rental_bitmask", 0);
            return null;
        });

        // Remote (cellular) commands: queued (0), sent to the lock (1), done (2) a second later
        routes.put("/api/merchant_api/command_lock", r -> command(r, "lock"));
        routes.put("/api/merchant_api/command_unlock", r -> command(r, "unlock"));
        routes.put("/api/merchant_api/command_siren", r -> command(r, "siren"));
        routes.put("/api/merchant_api/get_remote_command", r -> {
            r.merchant();
            JsonObject command = commands.get(r.f("command_id"));
            if (command == null) throw new Reply(404, "No such command");
            return command;
        });
        routes.put("/api/merchant_api/sim_connection", r -> {
            if (!r.lock("mac_addr").get("cell_connected").getAsBoolean()) throw new Reply(409, "Lock is not connected to the cellular network");
            return null;
        });

        // Maintenance: 99 reported, 97 resolved, records of one issue share a maintenance_uuid
        routes.put("/api/merchants/maintenance_history", r -> r.merchant().get("maintenance"));
        routes.put("/api/merchants/maintenance", r -> {
            if (r.f("access_token") != null) {
                JsonObject merchant = r.merchant();
                JsonObject lock = r.lock("lock_serial_no");
                if (!"2".equals(r.f("maintenance_status"))) throw new Reply(400, "Unknown maintenance status");
                String open = null;
                for (JsonElement e : merchant.getAsJsonArray("maintenance")) {
                    JsonObject a = e.getAsJsonObject();
                    if (!a.get("lock_serial_no").getAsString().equals(r.f("lock_serial_no"))) continue;
                    String uuid = a.get("maintenance_uuid").getAsString();
                    if (a.get("linka_activity_status").getAsInt() == 99) open = uuid;
                    else if (uuid.equals(open)) open = null;
                }
                if (open == null) throw new Reply(404, "No open maintenance issue");
                maintenance(merchant, lock, open, "Resolved", 97, r.user());
                changed(lock).addProperty("maintenance_required", false);
            } else {
                JsonObject user = r.user();
                String serial = r.f("lock_serial_no");
                if (r.f("message") == null || r.f("message").trim().isEmpty()) throw new Reply(400, "Describe the issue");
                for (JsonObject merchant : merchantsOf(user.get("_id").getAsString())) {
                    JsonObject lock = find(merchant.getAsJsonArray("locks"), "lock_serial_no", serial);
                    if (lock == null) continue;
                    if (str(lock, "maintenance_required") != null && lock.get("maintenance_required").getAsBoolean())
                        throw new Reply(409, "Bike already in maintenance");
                    maintenance(merchant, lock, token().substring(0, 16), r.f("message"), 99, user);
                    changed(lock).addProperty("maintenance_required", true);
                    return null;
                }
                throw new Reply(404, "No such lock");
            }
            return null;
        });

        // Keyfobs
        routes.put("/api/keyfob/get", r -> {
            JsonObject fob = find(data.getAsJsonArray("keyfobs"), "mac_address", r.f("mac_address"));
            if (fob == null) throw new Reply(404, "Keyfob not found");
            return fob;
        });
        routes.put("/api/keyfob/assign", r -> {
            if (find(data.getAsJsonArray("keyfobs"), "mac_address", r.f("mac_address")) == null) throw new Reply(404, "Keyfob not found");
            changed(r.lock("lock_serial_no")).addProperty("keyfob", r.f("mac_address"));
            return null;
        });
        routes.put("/api/keyfob/revoke", r -> {
            changed(r.lock("lock_serial_no")).addProperty("keyfob", "");
            return null;
        });

        // Stations: current bikes counted from the locks, previous counts from the two last logs
        routes.put("/api/fleetview/get_all_beacons", r -> {
            JsonObject merchant = r.merchant();
            JsonArray list = new JsonArray();
            JsonArray logs = merchant.getAsJsonArray("prev_stations");
            for (JsonElement e : merchant.getAsJsonArray("stations")) {
                JsonObject station = e.getAsJsonObject().deepCopy();
                String id = station.get("_id").getAsString();
                int current = 0;
                for (JsonElement lock : merchant.getAsJsonArray("locks"))
                    if (id.equals(str(lock.getAsJsonObject(), "station_id"))) current++;
                station.addProperty("currentBikes", current);
                station.addProperty("prevBikes", logs.size() > 0 ? bikeCount(logs.get(0).getAsJsonObject(), id) : 0);
                station.addProperty("prev2Bikes", logs.size() > 1 ? bikeCount(logs.get(1).getAsJsonObject(), id) : 0);
                list.add(station);
            }
            return list;
        });
        routes.put("/api/fleetview/penultimate_stations_log", r -> prevLog(r.merchant(), 0));
        routes.put("/api/fleetview/penultimate_stations_log_2nd", r -> prevLog(r.merchant(), 1));

        // Tracking (dates in ms)
        routes.put("/api/fleetview/leo_tracking_history", r -> {
            JsonArray list = new JsonArray();
            for (JsonElement t : r.merchant().getAsJsonArray("trackings"))
                if (t.getAsJsonObject().get("lock_serial_no").getAsString().equals(r.f("lock_serial_no"))) list.add(t);
            return list;
        });
        routes.put("/api/fleetview/leo_current_tracking", r -> {
            for (JsonElement t : r.merchant().getAsJsonArray("trackings")) {
                JsonObject tracking = t.getAsJsonObject();
                if (tracking.get("lock_serial_no").getAsString().equals(r.f("lock_serial_no")) && !tracking.has("tracking_end_date"))
                    return since(tracking, Long.parseLong(r.f("date")));
            }
            throw new Reply(404, "No live tracking for this lock");
        });
        routes.put("/api/fleetview/leo_tracking_info", r -> {
            JsonObject tracking = byId(r.merchant().getAsJsonArray("trackings"), r.f("tracking_id"));
            if (tracking == null) throw new Reply(404, "No such tracking");
            return since(tracking, Long.parseLong(r.f("date")));
        });
    }

    JsonObject command(Req r, String kind) {
        JsonObject lock = r.lock("mac_addr");
        if (!lock.get("cell_connected").getAsBoolean()) throw new Reply(409, "Lock is not connected to the cellular network");
        JsonObject command = new JsonObject();
        command.addProperty("command_id", token().substring(0, 16));
        command.addProperty("mac_addr", lock.get("lock_serial_no").getAsString());
        command.addProperty("date", now());
        command.addProperty("status", 0);
        command.addProperty("status_desc", "Command queued");
        command.addProperty("kind", kind);
        command.addProperty("sent", System.currentTimeMillis());
        commands.put(command.get("command_id").getAsString(), command);
        return command;
    }

    /** Moves each command on by the time since it was sent; a done lock or unlock sets the lock's state. */
    void advanceCommands() {
        long now = System.currentTimeMillis();
        for (JsonObject command : commands.values()) {
            int was = command.get("status").getAsInt();
            long age = now - command.get("sent").getAsLong();
            int status = age >= COMMAND_DONE_MS ? 2 : age >= COMMAND_DONE_MS / 3 ? 1 : 0;
            if (status == was) continue;
            command.addProperty("status", status);
            command.addProperty("status_desc", status == 1 ? "Command sent to lock" : "Command done");
            String kind = command.get("kind").getAsString();
            if (status == 2 && !kind.equals("siren"))
                changed(findLock(command.get("mac_addr").getAsString())).addProperty("lock_state", kind.equals("lock") ? "Locked" : "Unlocked");
        }
    }

    void maintenance(JsonObject merchant, JsonObject lock, String uuid, String message, int status, JsonObject user) {
        JsonObject a = new JsonObject();
        a.addProperty("_id", token().substring(0, 12));
        a.addProperty("maintenance_uuid", uuid);
        a.addProperty("lock_serial_no", lock.get("lock_serial_no").getAsString());
        a.addProperty("lock_number", lock.get("lock_number").getAsString());
        a.addProperty("uuid", user.get("email").getAsString());
        a.addProperty("createdAt", now());
        a.addProperty("msg_desc", message);
        a.addProperty("linka_activity_status", status);
        merchant.getAsJsonArray("maintenance").add(a);
    }

    JsonObject merchantData(JsonObject m, String accessToken) {
        JsonObject d = pick(m, "_id", "name", "api_key", "linka_go");
        d.addProperty("access_token", accessToken);
        d.addProperty("access_token_expireAt", iso(new Date(accessTokens.get(accessToken))));
        d.add("firmware_version", data.getAsJsonObject("firmware").get("latestFirmware"));
        return d;
    }

    String issueAccessToken(JsonObject merchant) {
        String token = token();
        accessTokens.put(token, System.currentTimeMillis() + tokenLifetimeMs);
        tokenMerchant.put(token, merchant.get("_id").getAsString());
        return token;
    }

    Iterable<JsonObject> merchantsOf(String userId) {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement m : data.getAsJsonArray("merchants"))
            for (JsonElement u : m.getAsJsonObject().getAsJsonArray("users"))
                if (u.getAsString().equals(userId)) list.add(m.getAsJsonObject());
        return list;
    }

    JsonObject lockAnywhereOrFail(String serial) {
        JsonObject lock = lockAnywhere(serial);
        if (lock == null) throw new Reply(404, "No such lock");
        return lock;
    }

    static JsonElement prevLog(JsonObject merchant, int index) {
        JsonArray logs = merchant.getAsJsonArray("prev_stations");
        if (logs.size() <= index) throw new Reply(404, "No earlier stations log");
        return logs.get(index);
    }

    static int bikeCount(JsonObject log, String stationId) {
        JsonObject s = find(log.getAsJsonArray("stations"), "station_id", stationId);
        return s == null ? 0 : s.get("bike_count").getAsInt();
    }

    /** A copy of the tracking with only the activities after from (ms). */
    static JsonObject since(JsonObject tracking, long from) {
        JsonObject copy = tracking.deepCopy();
        JsonArray activities = new JsonArray();
        for (JsonElement a : tracking.getAsJsonArray("activities"))
            if (parse(a.getAsJsonObject().get("createdAt").getAsString()) > from) activities.add(a);
        copy.add("activities", activities);
        return copy;
    }

    static JsonObject changed(JsonObject lock) {
        lock.addProperty("changed", System.currentTimeMillis());
        return lock;
    }

    static JsonObject find(JsonArray array, String field, String value) {
        if (array == null || value == null) return null;
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) return o;
        }
        return null;
    }

    static JsonObject byId(JsonArray array, String id) {
        return find(array, "_id", id);
    }

    static JsonObject pick(JsonObject o, String... fields) {
        JsonObject d = new JsonObject();
        for (String f : fields) if (o.has(f)) d.add(f, o.get(f));
        return d;
    }

    static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    /** A fresh 128-bit key in hex. */
    String key() {
        return token();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String iso(Date date) {
        return isoFormat().format(date);
    }

    static String now() {
        return iso(new Date());
    }

    static long parse(String iso) {
        try {
            return isoFormat().parse(iso).getTime();
        } catch (java.text.ParseException e) {
            throw new Reply(400, "Bad date " + iso);
        }
    }
}
