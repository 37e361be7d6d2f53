// Stands in for the cloud web service (garage_app_ws/WebPortalService.php?Service=...): the JSON
// calls of WebserviceWrapper, the token refresh, the error-report upload and the door images.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

import standin.Store.Beacon;
import standin.Store.Device;
import standin.Store.Door;
import standin.Store.Firmware;
import standin.Store.History;
import standin.Store.Meta;
import standin.Store.Schedule;
import standin.Store.Share;
import standin.Store.User;

public class CloudService {
    private static final String BASE = "/garage_app_ws/";
    private static final Set<String> DEVICE_CALLS = Set.of("app_add_night_mode", "app_get_firmware_version",
            "app_update_firmware_version", "app_delete_garage_device", "app_get_device_history", "app_add_share_device",
            "app_get_guest_user", "app_crud_guest_user", "app_crud_access_schedule",
            "app_crud_notification_setting", "app_get_beacon_config", "app_crud_beacon_config");
    private final Store store;
    private final Jwt jwt;
    private final long tokenSeconds;
    private final File reportDir;
    private HttpsServer server;
    /** Told when a device is registered or linked, and when one is deleted. */
    public Consumer<Device> onDeviceAdded = d -> { };
    public Consumer<String> onDeviceRemoved = id -> { };

    public CloudService(Store store, Jwt jwt, long tokenSeconds, File reportDir) {
        this.store = store;
        this.jwt = jwt;
        this.tokenSeconds = tokenSeconds;
        this.reportDir = reportDir;
    }

    public void start(int port, SSLContext ssl, ExecutorService executor) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(StandIns.ADDRESS, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith(BASE + "images/door_variant/")) {
                serveArt(exchange, path.substring((BASE + "images/door_variant/").length()).split("/"));
            } else if (path.equals(BASE + "firmware_bcon/firmware.zip")) {
                reply(exchange, 200, "application/zip", sensorFirmware());
            } else if (path.equals(BASE + "reset_password")) {
                reply(exchange, 200, "text/plain", resetPassword(query.get("token"), query.get("password")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(BASE + "WebPortalService.php") && query.containsKey("Service")) {
                String service = query.get("Service");
                String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                JsonObject out;
                if (service.equals("app_send_error_report")) {
                    out = errorReport(auth, contentType, body);
                } else {
                    String text = new String(body, StandardCharsets.UTF_8).trim();
                    JsonElement in = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                    synchronized (store) {
                        out = call(service, auth, in.isJsonObject() ? in.getAsJsonObject() : new JsonObject());
                    }
                }
                reply(exchange, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The car sensors' firmware as a Nordic DFU package: manifest, init packet and image (placeholder bytes). */
    private static byte[] sensorFirmware() throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("manifest.json"));
            zip.write(("{\"manifest\":{\"application\":{\"bin_file\":\"sensor.bin\",\"dat_file\":\"sensor.dat\"}}}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("sensor.dat"));
            zip.write(new byte[32]);
            zip.putNextEntry(new java.util.zip.ZipEntry("sensor.bin"));
            zip.write(new byte[4096]);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private void serveArt(HttpExchange exchange, String[] parts) throws IOException {
        int variant;
        try {
            variant = Integer.parseInt(parts[0]);
        } catch (NumberFormatException e) {
            variant = -1;
        }
        if (variant > 0 && parts.length == 2 && parts[1].equals(variant + ".zip")) {
            reply(exchange, 200, "application/zip", DoorArt.zip(variant));
        } else if (variant > 0 && parts.length == 2 && parts[1].equals("door_animation.gif")) {
            reply(exchange, 200, "image/gif", DoorArt.gif(variant));
        } else {
            reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- JSON helpers ----

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof JsonElement) o.add(key, (JsonElement) value);
            else if (value instanceof Number) o.addProperty(key, (Number) value);
            else if (value instanceof Boolean) o.addProperty(key, (Boolean) value);
            else if (value != null) o.addProperty(key, value.toString());
        }
        return o;
    }

    private static JsonObject ok(String message) {
        return obj("status", 1, "message", message);
    }

    private static JsonObject fail(String message) {
        return obj("status", 0, "message", message);
    }

    private static String s(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    private static String s(JsonObject in, String key, String otherwise) {
        String value = s(in, key);
        return value == null || value.isEmpty() ? otherwise : value;
    }

    private static long l(JsonObject in, String key) {
        try {
            return (long) Double.parseDouble(s(in, key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double d(String value, double otherwise) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static boolean b(JsonObject in, String key) {
        String value = s(in, key, "false");
        return value.equals("true") || value.equals("1");
    }

    private static Set<Integer> ids(String list) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String id : (list == null ? "" : list).split(",")) {
            if (!id.trim().isEmpty()) ids.add(Integer.parseInt(id.trim()));
        }
        return ids;
    }

    // ---- the shapes the app's models read ----

    private JsonObject userJson(User u) {
        return obj("id", u.id, "email", u.email, "email_id", u.email, "password", u.password, "role", u.role,
                "is_active", 1, "user_full_name", u.fullName, "parent_id", u.parentId);
    }

    private JsonArray usersJson(List<User> users) {
        JsonArray array = new JsonArray();
        for (User u : users) array.add(userJson(u));
        return array;
    }

    private static JsonObject firmwareJson(Firmware f) {
        return obj("name", f.name, "version", f.version, "url", f.url);
    }

    private JsonObject deviceJson(Device d, User viewer) {
        JsonArray versions = new JsonArray();
        for (Firmware f : store.firmwares) {
            if (f.version > (float) d(d.firmware, 0)) versions.add(firmwareJson(f));
        }
        JsonArray garages = new JsonArray();
        for (Door door : d.doors) {
            boolean allocated = false;
            for (Beacon beacon : store.beacons) allocated |= beacon.userId == viewer.id && door.id.equals(beacon.garageId);
            garages.add(obj("id", door.id, "command", door.open, "command_num", door.bit, "is_open", door.open,
                    "garage_name", door.name, "device_id", d.id, "is_enabled", true, "is_allocated", allocated,
                    "is_locked", 0, "start_open", false));
        }
        return obj("id", d.id, "device_name", d.name, "is_shared_device", d.ownerId != viewer.id,
                "user_id", d.ownerId, "firmware_version", d.firmware, "firmware_link", store.latestFirmware().url,
                "device_type_id", 1, "device_type_title", "Garage controller", "created_date", d.created,
                "modified_date", d.modified, "is_delete", 0, "garage_count", d.garageCount, "is_nmode", d.isNmode,
                "enter_time", d.enterTime, "exit_time", d.exitTime, "enter_hours", d.enterHours,
                "enter_minutes", d.enterMinutes, "exit_hours", d.exitHours, "exit_minutes", d.exitMinutes,
                "address", d.address, "latitude", d.latitude, "longitude", d.longitude, "is_online", d.online ? 1 : 0,
                "is_device_online", d.online, "status", String.valueOf(store.bitmask(d)),
                "device_time_zone", d.timeZone, "versions", versions, "device_key", d.deviceKey,
                "setup_code", d.setupCode, "garages", garages);
    }

    private List<Device> devicesOf(User u) {
        List<Device> list = new ArrayList<>();
        for (Device d : store.devices.values()) {
            if (d.ownerId == u.id || store.share(d.id, u.id) != null) list.add(d);
        }
        return list;
    }

    private JsonArray devicesJson(User u) {
        JsonArray array = new JsonArray();
        for (Device d : devicesOf(u)) array.add(deviceJson(d, u));
        return array;
    }

    private static JsonObject metaJson(Meta m) {
        return obj("meta_id", m.id, "user_id", m.userId, "meta_key", m.key, "meta_value", m.value, "datetime", m.datetime);
    }

    /** The service's own rows, the user's, their integrations', and those of one more user. */
    private JsonArray metasJson(User u, int alsoUser) {
        JsonArray array = new JsonArray();
        for (Meta m : store.metas) {
            User owner = store.users.get(m.userId);
            if (m.userId == 0 || m.userId == u.id || m.userId == alsoUser || owner != null && owner.parentId == u.id) {
                array.add(metaJson(m));
            }
        }
        return array;
    }

    private static JsonObject beaconJson(Beacon b) {
        return obj("beaconId", b.id, "device_id", b.deviceId, "garage_id", b.garageId, "user_id", String.valueOf(b.userId),
                "bluetooth_name", b.bluetoothName, "uuid", b.uuid, "major", b.major, "minor", b.minor, "tx", "",
                "password", "", "vehicle_name", b.vehicleName, "open_distance", b.openDistance,
                "close_distance", b.closeDistance);
    }

    private JsonArray beaconsJson(User u, String deviceId) {
        JsonArray array = new JsonArray();
        for (Beacon b : store.beacons) {
            if (b.userId == u.id && (deviceId == null || b.deviceId.equals(deviceId))) array.add(beaconJson(b));
        }
        return array;
    }

    private static JsonObject scheduleJson(Schedule s) {
        return obj("id", s.id, "device_id", s.deviceId, "guest_user_id", s.guestId, "is_repeat", s.repeat, "freq", s.freq,
                "schedule_date", s.date, "status", s.status, "start_time_millis", s.start, "end_time_millis", s.end);
    }

    private JsonArray schedulesJson(String deviceId, String guestId) {
        JsonArray array = new JsonArray();
        for (Schedule s : store.schedules) {
            if (s.deviceId.equals(deviceId) && s.guestId.equals(guestId)) array.add(scheduleJson(s));
        }
        return array;
    }

    /** The events offered (null: all of them), status 1 where chosen. */
    private static JsonArray eventsJson(Set<Integer> offered, Set<Integer> chosen) {
        JsonArray array = new JsonArray();
        for (String[] e : Store.EVENTS) {
            int id = Integer.parseInt(e[0]);
            if (offered == null || offered.contains(id)) {
                array.add(obj("id", id, "event_type", Integer.parseInt(e[1]), "title", e[2], "status", chosen.contains(id) ? 1 : 0));
            }
        }
        return array;
    }

    private Set<Integer> ownEvents(User u, String deviceId) {
        return store.ownEvents.computeIfAbsent(u.id + "/" + deviceId, k -> Store.defaultEvents());
    }

    private JsonArray guestsJson(String deviceId) {
        JsonArray array = new JsonArray();
        for (Share share : store.shares) {
            if (!share.deviceId.equals(deviceId)) continue;
            User guest = store.users.get(share.guestId);
            array.add(obj("guest_user_id", String.valueOf(guest.id), "user_full_name", guest.fullName,
                    "email", guest.email, "email_id", guest.email, "status", share.status, "is_accept", !guest.pending,
                    "modified_datetime", share.modified, "device_id", deviceId,
                    "access_schedule", schedulesJson(deviceId, String.valueOf(guest.id)),
                    "notification_setting", eventsJson(null, share.allowedEvents)));
        }
        return array;
    }

    private JsonArray historyJson(String deviceId) {
        JsonArray array = new JsonArray();
        for (History h : store.history) {
            if (h.deviceId.equals(deviceId)) {
                array.add(obj("gtrack_id", h.id, "user_id", h.userId, "device_id", h.deviceId, "message", h.message,
                        "status", h.status, "garage_name", h.garageName, "datetime", h.datetime, "FullName", h.fullName,
                        "garage_id", h.garageId));
            }
        }
        return array;
    }

    // ---- sessions ----

    private void addSession(JsonObject out, User u) {
        String sessionId = store.randomHex(16);
        String refresh = store.randomHex(32);
        store.sessions.put(sessionId, u.id);
        store.refreshTokens.put(refresh, sessionId);
        out.addProperty("token", jwt.issue(u.id, sessionId, tokenSeconds));
        out.addProperty("refresh_token", refresh);
    }

    private String sessionOf(String token) {
        JsonObject claims = token == null ? null : jwt.verify(token);
        String sessionId = claims == null ? null : claims.get("sid").getAsString();
        return sessionId != null && store.sessions.containsKey(sessionId) ? sessionId : null;
    }

    private String sendCode(String email, String why) {
        String code = store.randomDigits(4);
        store.mail(email, "Your verification code", "Your verification code " + why + " is " + code + ".");
        return Store.md5(code);
    }

    private Device newDevice(User owner, String mac, JsonObject in) {
        Device d = new Device();
        d.id = Store.deviceIdOf(mac);
        d.mac = mac.contains(":") ? mac.toUpperCase() : mac;
        d.ownerId = owner.id;
        d.name = s(in, "device_name", "My garage");
        d.address = s(in, "address", "");
        d.latitude = d(s(in, "latitude"), 0);
        d.longitude = d(s(in, "longitude"), 0);
        d.timeZone = s(in, "device_time_zone", "UTC");
        d.deviceKey = store.randomHex(16);
        String code = store.randomDigits(8);
        d.setupCode = code.substring(0, 3) + "-" + code.substring(3, 5) + "-" + code.substring(5);
        d.firmware = String.valueOf(store.firmwares.get(0).version);
        d.created = d.modified = Store.now();
        store.setDoorCount(d, (int) Math.max(1, l(in, "garage_count")));
        store.devices.put(d.id, d);
        onDeviceAdded.accept(d);
        return d;
    }

    // ---- the calls ----

    JsonObject call(String service, String auth, JsonObject in) {
        switch (service) {
            case "app_login": {
                User u = store.userByEmail(s(in, "email_id"));
                if (u == null || u.pending || !u.password.equalsIgnoreCase(s(in, "password", ""))) {
                    return fail("Invalid e-mail address or password.");
                }
                JsonObject out = ok("Logged in successfully.");
                addSession(out, u);
                out.add("user", usersJson(List.of(u)));
                out.addProperty("isEULAAgreed", u.eula ? 1 : 0);
                return out;
            }
            case "app_register": {
                String email = s(in, "email_id"), mac = s(in, "device_id");
                if (email == null || s(in, "password") == null || mac == null) return fail("Please fill in all details.");
                User u = store.userByEmail(email);
                if (u != null && !u.pending) return fail("This e-mail address is already registered.");
                if (store.devices.containsKey(Store.deviceIdOf(mac))) {
                    return fail("This device is already registered with another account.");
                }
                if (u == null) {
                    u = new User();
                    u.id = store.newId();
                    u.email = email;
                    store.users.put(u.id, u);
                }
                u.pending = false;
                u.password = s(in, "password");
                u.fullName = s(in, "user_full_name", "");
                u.role = (int) l(in, "role") > 0 ? (int) l(in, "role") : 3;
                newDevice(u, mac, in);
                JsonObject out = ok("Registered successfully.");
                addSession(out, u);
                out.add("user", usersJson(List.of(u)));
                out.add("devices", devicesJson(u));
                return out;
            }
            case "app_forgot_password": {
                User u = store.userByEmail(s(in, "email_id"));
                if (u == null || u.pending) return fail("No account found for this e-mail address.");
                String token = store.randomHex(16);
                store.resetTokens.put(token, u.id);
                store.mail(u.email, "Reset your password", "To choose a new password, open\nhttps://service.example"
                        + BASE + "reset_password?token=" + token + "&password=<your new password>");
                return ok("We have sent a link to reset your password to " + u.email + ".");
            }
            case "app_email_verification": {
                String email = s(in, "email_id", "");
                User u = store.userByEmail(email);
                if (u != null && !u.pending) return fail("This e-mail address is already registered.");
                JsonObject out = ok("A verification code has been sent to " + email + ".");
                out.addProperty("globalPassword", sendCode(email, "to sign up"));
                return out;
            }
            case "app_check_device_firmware": {
                if (store.devices.containsKey(Store.deviceIdOf(s(in, "device_id", "")))) {
                    return fail("This device is already registered with another account. Ask its owner to share it with you, or contact support.");
                }
                return ok("The device is ready to be set up.");
            }
            case "web_refresh_token": {
                String sessionId = auth == null ? null : store.refreshTokens.get(auth.trim());
                if (sessionId == null || !store.sessions.containsKey(sessionId)) {
                    return obj("status", 2, "message", "Your session has expired, please log in again.");
                }
                JsonObject out = ok("Token refreshed.");
                out.addProperty("token", jwt.issue(store.sessions.get(sessionId), sessionId, tokenSeconds));
                out.addProperty("refresh_token", auth.trim());
                return out;
            }
        }
        String sessionId = sessionOf(auth);
        User u = sessionId == null ? null : store.users.get(store.sessions.get(sessionId));
        if (u == null) return obj("status", 2, "message", "Your session has expired, please log in again.");
        return signedIn(service, u, sessionId, in);
    }

    private JsonObject signedIn(String service, User u, String sessionId, JsonObject in) {
        String deviceId = s(in, "device_id") == null ? null : Store.deviceIdOf(s(in, "device_id"));
        Device device = deviceId == null ? null : store.devices.get(deviceId);
        Device owned = device != null && device.ownerId == u.id ? device : null;
        Device visible = device != null && (owned != null || store.share(device.id, u.id) != null) ? device : null;
        switch (service) {
            case "web_get_user_and_device_details": {
                JsonArray schedules = new JsonArray();
                for (Schedule s : store.schedules) {
                    Device d = store.devices.get(s.deviceId);
                    if (d != null && d.ownerId == u.id || s.guestId.equals(String.valueOf(u.id))) schedules.add(scheduleJson(s));
                }
                JsonObject out = devicesOf(u).isEmpty() ? fail("No device found for you.") : ok("Success");
                out.add("user", usersJson(List.of(u)));
                out.add("devices", devicesJson(u));
                out.add("meta", metasJson(u, 0));
                out.add("beacon_config", beaconsJson(u, null));
                out.add("access_schedule", schedules);
                return out;
            }
            case "app_link_device": {
                String message;
                if (device == null) {
                    if (deviceId == null) return fail("Please enter the device id.");
                    newDevice(u, s(in, "device_id"), in);
                    message = "Device linked successfully.";
                } else if (owned == null) {
                    return fail("This device is already registered with another account.");
                } else {
                    owned.name = s(in, "device_name", owned.name);
                    owned.address = s(in, "address", owned.address);
                    owned.latitude = d(s(in, "latitude"), owned.latitude);
                    owned.longitude = d(s(in, "longitude"), owned.longitude);
                    owned.timeZone = s(in, "device_time_zone", owned.timeZone);
                    if (l(in, "garage_count") > 0) store.setDoorCount(owned, (int) l(in, "garage_count"));
                    owned.modified = Store.now();
                    message = "Device updated successfully.";
                }
                JsonObject out = ok(message);
                out.add("devices", devicesJson(u));
                return out;
            }
            case "app_logout": {
                store.sessions.remove(sessionId);
                store.refreshTokens.values().remove(sessionId);
                return ok("Logged out successfully.");
            }
            case "app_update_eula":
                u.eula = true;
                return ok("Thank you.");
            case "app_update_user_detail": {
                u.fullName = s(in, "user_full_name", u.fullName);
                JsonObject out = ok("Profile updated successfully.");
                out.add("user", usersJson(List.of(u)));
                return out;
            }
            case "app_update_password": {
                if (!Store.md5(s(in, "old_password", "")).equalsIgnoreCase(u.password)) {
                    return fail("Your current password is not correct.");
                }
                u.password = Store.md5(s(in, "password", ""));
                return ok("Password updated successfully.");
            }
            case "app_get_auth_pin": {
                if (u.authPin == null) u.authPin = store.randomDigits(6);
                JsonObject out = ok("Success");
                out.addProperty("auth_pin", u.authPin);
                return out;
            }
            case "app_change_email_verification": {
                String email = s(in, "email_id", ""), newEmail = s(in, "new_email_id", "");
                JsonObject out;
                if (l(in, "status") == 0) {
                    if (!email.equalsIgnoreCase(u.email)) return fail("This is not the e-mail address of your account.");
                    out = ok("A verification code has been sent to " + u.email + ".");
                    out.addProperty("globalPassword", sendCode(u.email, "to change your e-mail address"));
                } else {
                    if (store.userByEmail(newEmail) != null) return fail("This e-mail address is already registered.");
                    store.pendingEmails.put(u.id, newEmail);
                    out = ok("A verification code has been sent to " + newEmail + ".");
                    out.addProperty("globalPassword", sendCode(newEmail, "to make this your account's e-mail address"));
                }
                return out;
            }
            case "app_change_email_after_verification": {
                String newEmail = s(in, "new_email_id", "");
                if (!newEmail.equalsIgnoreCase(store.pendingEmails.get(u.id))) return fail("Please verify the new e-mail address first.");
                if (store.userByEmail(newEmail) != null) return fail("This e-mail address is already registered.");
                store.mail(u.email, "Your e-mail address was changed", "Your account now uses " + newEmail + ".");
                u.email = newEmail;
                store.pendingEmails.remove(u.id);
                return ok("Your e-mail address has been changed to " + newEmail + ".");
            }
            case "app_get_integrations":
            case "app_delete_integration":
            case "app_add_integration": {
                List<User> children = new ArrayList<>();
                for (User c : store.users.values()) if (c.parentId == u.id && c.role >= 5) children.add(c);
                if (service.equals("app_add_integration")) {
                    int role = (int) l(in, "role");
                    String email = s(in, "email_id", "");
                    if (role < 5) return fail("This integration is not supported.");
                    for (User c : children) if (c.role == role && c.email.equalsIgnoreCase(email)) return fail("This integration is already added.");
                    User c = new User();
                    c.id = store.newId();
                    c.role = role;
                    c.parentId = u.id;
                    c.email = email;
                    c.fullName = s(in, "user_full_name", "");
                    c.password = Store.md5(s(in, "password", ""));
                    store.users.put(c.id, c);
                    children.add(c);
                    return ok("Integration added successfully.");
                }
                if (service.equals("app_delete_integration")) {
                    User c = store.users.get((int) l(in, "id"));
                    if (c == null || !children.remove(c)) return fail("Integration not found.");
                    store.users.remove(c.id);
                    store.metas.removeIf(m -> m.userId == c.id);
                }
                JsonObject out = ok(service.equals("app_delete_integration") ? "Integration removed successfully." : "Success");
                out.add("user", usersJson(children));
                return out;
            }
            case "app_get_user_meta": {
                JsonObject out = ok("Success");
                out.add("meta", metasJson(u, 0));
                return out;
            }
            case "app_add_user_meta":
            case "app_delete_user_meta": {
                int target = l(in, "user_id") > 0 ? (int) l(in, "user_id") : u.id;
                Meta meta = null;
                for (Meta m : store.metas) if (m.id == l(in, "meta_id")) meta = m;
                if (meta != null) target = meta.userId;
                if (!mayEdit(u, target)) return fail("You may not change these settings.");
                if (service.equals("app_delete_user_meta")) {
                    if (meta == null) return fail("No record found");
                    store.metas.remove(meta);
                } else {
                    store.putMeta(meta == null ? 0 : meta.id, target, s(in, "meta_key", ""), s(in, "meta_value", ""));
                }
                JsonObject out = ok(service.equals("app_delete_user_meta") ? "Setting deleted successfully." : "Settings saved successfully.");
                out.add("meta", metasJson(u, target));
                return out;
            }
            case "app_update_door_name": {
                // The door's id comes in device_id.
                for (Device d : store.devices.values()) {
                    for (Door door : d.doors) {
                        if (door.id.equals(s(in, "device_id")) && d.ownerId == u.id) {
                            door.name = s(in, "garage_name", door.name);
                            JsonObject out = ok("Door name updated successfully.");
                            out.add("devices", devicesJson(u));
                            return out;
                        }
                    }
                }
                return fail("Door not found.");
            }
            case "app_check_user_exist": {
                String email = s(in, "email_id", "");
                if (email.equalsIgnoreCase(u.email)) return fail("You cannot share a device with yourself.");
                User other = store.userByEmail(email);
                return ok(other != null && !other.pending ? "Registered" : "Not registered");
            }
            case "app_get_share_user_meta": {
                int guest = (int) l(in, "user_id");
                if (owned == null || store.share(owned.id, guest) == null) return fail("No record found");
                JsonArray metas = new JsonArray();
                for (Meta m : store.metas) if (m.userId == guest) metas.add(metaJson(m));
                JsonObject out = ok("Success");
                out.add("meta", metas);
                return out;
            }
        }
        // The calls below are about one device.
        if (!DEVICE_CALLS.contains(service)) return fail("Unknown service " + service + ".");
        if (visible == null) return fail("Device not found.");
        switch (service) {
            case "app_add_night_mode": {
                if (owned == null) return fail("Only the owner can change night mode.");
                owned.isNmode = b(in, "is_nmode") ? 1 : 0;
                if (owned.isNmode == 1) {
                    owned.enterTime = l(in, "enter_time");
                    owned.exitTime = l(in, "exit_time");
                    owned.enterHours = (int) l(in, "enter_hours");
                    owned.enterMinutes = (int) l(in, "enter_minutes");
                    owned.exitHours = (int) l(in, "exit_hours");
                    owned.exitMinutes = (int) l(in, "exit_minutes");
                }
                JsonObject out = ok(owned.isNmode == 1 ? "Night mode is on." : "Night mode is off.");
                out.add("devices", devicesJson(u));
                return out;
            }
            case "app_get_firmware_version": {
                JsonArray versions = new JsonArray();
                for (Firmware f : store.firmwares) if (f.version > (float) d(visible.firmware, 0)) versions.add(firmwareJson(f));
                if (versions.size() == 0) return fail("Your controller already has the latest firmware.");
                JsonObject out = ok("Success");
                out.add("versions", versions);
                return out;
            }
            case "app_update_firmware_version": {
                if (owned == null) return fail("Only the owner can update the firmware.");
                Firmware chosen = null;
                for (Firmware f : store.firmwares) if (Math.abs(f.version - versionCode(in)) < 0.001) chosen = f;
                if (chosen == null) return fail("Unknown firmware version.");
                owned.pendingFirmware = chosen;
                JsonObject out = ok("The firmware update has started.");
                out.addProperty("device_id", owned.id);
                return out;
            }
            case "app_delete_garage_device": {
                Share share = store.share(visible.id, u.id);
                if (share != null) {
                    store.shares.remove(share);
                    store.schedules.removeIf(x -> x.deviceId.equals(visible.id) && x.guestId.equals(String.valueOf(u.id)));
                    return ok("The device has been removed from your account.");
                }
                store.devices.remove(owned.id);
                store.shares.removeIf(x -> x.deviceId.equals(owned.id));
                store.schedules.removeIf(x -> x.deviceId.equals(owned.id));
                store.beacons.removeIf(x -> x.deviceId.equals(owned.id));
                store.history.removeIf(x -> x.deviceId.equals(owned.id));
                onDeviceRemoved.accept(owned.id);
                return ok("Device deleted successfully.");
            }
            case "app_get_device_history": {
                JsonObject out = ok("Success");
                out.add("DoorHistory", historyJson(visible.id));
                return out;
            }
            case "app_add_share_device": {
                String email = s(in, "email_id", "");
                if (owned == null) return fail("Only the owner can share this device.");
                if (email.equalsIgnoreCase(u.email)) return fail("You cannot share a device with yourself.");
                User guest = store.userByEmail(email);
                if (guest == null) {
                    guest = new User();
                    guest.id = store.newId();
                    guest.email = email;
                    guest.pending = true;
                    store.users.put(guest.id, guest);
                }
                if (store.share(owned.id, guest.id) != null) return fail("This device is already shared with " + email + ".");
                Share share = new Share();
                share.guestId = guest.id;
                share.deviceId = owned.id;
                share.modified = Store.now();
                share.allowedEvents.addAll(Store.defaultEvents());
                share.guestEvents.addAll(share.allowedEvents);
                store.shares.add(share);
                store.mail(email, u.fullName + " shared a garage with you", guest.pending
                        ? u.fullName + " invites you to open \"" + owned.name + "\". Install the app and sign up with " + email + " to accept."
                        : u.fullName + " shared \"" + owned.name + "\" with you. It is now in your device list.");
                return ok("The device has been shared with " + email + ".");
            }
            case "app_get_guest_user": {
                if (owned == null) return fail("Only the owner can see the guests.");
                JsonObject out = ok("Success");
                out.add("guest_users", guestsJson(owned.id));
                return out;
            }
            case "app_crud_guest_user": {
                Share share = owned == null ? null : store.share(owned.id, (int) l(in, "guest_user_id"));
                if (share == null) return fail("Guest user not found.");
                if ("delete".equals(s(in, "action"))) {
                    store.shares.remove(share);
                    store.schedules.removeIf(x -> x.deviceId.equals(owned.id) && x.guestId.equals(String.valueOf(share.guestId)));
                    JsonObject out = ok("The guest user has been removed.");
                    out.add("guest_users", guestsJson(owned.id));
                    return out;
                }
                share.status = (int) l(in, "status");
                share.modified = Store.now();
                return ok("Guest user status updated.");
            }
            case "app_crud_access_schedule": {
                String action = s(in, "action", "select"), guest = s(in, "guest_user_id", "");
                if (!action.equals("select") && owned == null) return fail("Only the owner can change schedules.");
                Schedule schedule = null;
                for (Schedule x : store.schedules) if (x.id == l(in, "id") && x.deviceId.equals(visible.id)) schedule = x;
                JsonObject out;
                if (action.equals("insert") || action.equals("update")) {
                    if (schedule == null) {
                        if (action.equals("update")) return fail("Schedule not found.");
                        schedule = new Schedule();
                        schedule.id = store.newId();
                        schedule.deviceId = visible.id;
                        schedule.guestId = guest;
                        store.schedules.add(schedule);
                    }
                    schedule.repeat = (int) l(in, "is_repeat");
                    schedule.freq = s(in, "freq", "one");
                    schedule.date = s(in, "schedule_date", "");
                    schedule.start = l(in, "start_time_millis");
                    schedule.end = l(in, "end_time_millis");
                    schedule.status = (int) l(in, "status");
                    out = ok("Schedule saved successfully.");
                    JsonArray one = new JsonArray();
                    one.add(scheduleJson(schedule));
                    out.add("access_schedule", one);
                    return out;
                }
                if (action.equals("delete")) {
                    if (schedule == null) return fail("Schedule not found.");
                    store.schedules.remove(schedule);
                    out = ok("Schedule deleted successfully.");
                } else {
                    out = ok("Success");
                }
                out.add("access_schedule", schedulesJson(visible.id, guest));
                return out;
            }
            case "app_crud_notification_setting": {
                String action = s(in, "action", "select"), guestId = s(in, "guest_user_id");
                Share guestShare = guestId != null && owned != null ? store.share(owned.id, Integer.parseInt(guestId)) : null;
                Share myShare = store.share(visible.id, u.id);
                JsonObject out = ok(action.startsWith("select") ? "Success" : "Notification settings updated.");
                if (action.equals("insert") && guestShare != null) {
                    guestShare.allowedEvents = ids(s(in, "event_type_id"));
                    guestShare.guestEvents.retainAll(guestShare.allowedEvents);
                    out.add("notification_setting", eventsJson(null, guestShare.allowedEvents));
                } else if (myShare != null && (action.equals("update") || action.equals("select_guest_user_setting"))) {
                    if (action.equals("update")) {
                        myShare.guestEvents = ids(s(in, "event_type_id"));
                        myShare.guestEvents.retainAll(myShare.allowedEvents);
                    }
                    out.add("notification_setting", eventsJson(myShare.allowedEvents, myShare.guestEvents));
                } else {
                    if (action.equals("insert")) store.ownEvents.put(u.id + "/" + visible.id, ids(s(in, "event_type_id")));
                    out.add("notification_setting", eventsJson(null, ownEvents(u, visible.id)));
                }
                return out;
            }
            case "app_get_beacon_config": {
                JsonObject out = ok("Success");
                out.add("beacon_config", beaconsJson(u, visible.id));
                return out;
            }
            case "app_crud_beacon_config": {
                Beacon beacon = null;
                for (Beacon x : store.beacons) if (x.userId == u.id && String.valueOf(x.id).equals(s(in, "beaconId"))) beacon = x;
                if ("delete".equals(s(in, "action"))) {
                    if (beacon == null) return fail("Assignment not found.");
                    store.beacons.remove(beacon);
                } else {
                    if (beacon == null) {
                        beacon = new Beacon();
                        beacon.id = store.newId();
                        beacon.userId = u.id;
                        store.beacons.add(beacon);
                    }
                    beacon.deviceId = visible.id;
                    beacon.garageId = s(in, "garage_id", "");
                    beacon.vehicleName = s(in, "vehicle_name", "");
                    beacon.bluetoothName = s(in, "vehicle_bluetooth", "");
                    beacon.uuid = s(in, "bluetooth_address", "");
                    beacon.major = s(in, "ble_major", "0");
                    beacon.minor = s(in, "ble_minor", "0");
                    beacon.openDistance = (int) l(in, "distance_to_open");
                    beacon.closeDistance = (int) l(in, "distance_to_close");
                }
                JsonObject out = ok("delete".equals(s(in, "action")) ? "Assignment deleted successfully." : "Assignment saved successfully.");
                out.add("beacon_config", beaconsJson(u, null));
                return out;
            }
        }
        throw new IllegalStateException(service);
    }

    private static float versionCode(JsonObject in) {
        return (float) d(s(in, "version_code"), 0);
    }

    /** Whose settings u may change: their own, their integrations', their guests'. */
    private boolean mayEdit(User u, int target) {
        User t = store.users.get(target);
        if (target == u.id || t != null && t.parentId == u.id) return true;
        for (Share share : store.shares) {
            Device d = store.devices.get(share.deviceId);
            if (share.guestId == target && d != null && d.ownerId == u.id) return true;
        }
        return false;
    }

    private String resetPassword(String token, String password) {
        synchronized (store) {
            Integer userId = token == null ? null : store.resetTokens.get(token);
            if (userId == null || password == null || password.length() < 6 || password.startsWith("<")) {
                return "This link is not valid, or the password is shorter than 6 characters.";
            }
            store.resetTokens.remove(token);
            store.users.get(userId).password = Store.md5(password);
            return "Your password has been changed. You can log in with it in the app.";
        }
    }

    /** The multipart upload of SendErrorReport: fields and the log_file, kept in reportDir. */
    private JsonObject errorReport(String auth, String contentType, byte[] body) {
        synchronized (store) {
            if (sessionOf(auth) == null) return obj("status", "2", "message", "Your session has expired, please log in again.");
        }
        int at = contentType.indexOf("boundary=");
        if (at < 0) return obj("status", "0", "message", "Expected a multipart upload.");
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder fields = new StringBuilder();
        String logFile = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) logFile = value;
            else fields.append(name).append(": ").append(new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).append('\n');
        }
        try {
            reportDir.mkdirs();
            File report = new File(reportDir, "report-" + Store.millis() + ".txt");
            Files.write(report.toPath(), (fields + "\n" + (logFile == null ? "" : logFile)).getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            return obj("status", "0", "message", "The report could not be stored.");
        }
        return obj("status", "1", "message", "Thank you, your report has been received.");
    }
}
