// Stands in for the cloud service's database: users, devices and their doors, meta, shares,
// schedules, notification choices, beacon configs, door history, sessions and the outgoing mail.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class Store {

    public static class User {
        public int id, role = 3, parentId;
        public String email, password, fullName = "", authPin;
        public boolean pending, eula;
    }

    public static class Door {
        public String id, name;
        public int bit;
        public boolean open;
    }

    public static class Device {
        public String id, mac, name, address, timeZone, deviceKey, setupCode, firmware, created, modified;
        public int ownerId, garageCount, isNmode;
        /** -1: no night-mode time set yet, as the app reads it (NightModeConfigFragment). */
        public int enterHours = -1, enterMinutes = -1, exitHours = -1, exitMinutes = -1;
        public long enterTime = -1, exitTime = -1;
        public double latitude, longitude;
        public Firmware pendingFirmware;
        public boolean online;
        public final List<Door> doors = new ArrayList<>();
    }

    public static class Firmware {
        public float version;
        public String name, url;
    }

    public static class Meta {
        public int id, userId;
        public String key, value, datetime;
    }

    public static class Share {
        public int guestId, status = 1;
        public String deviceId, modified;
        public Set<Integer> allowedEvents = new LinkedHashSet<>(), guestEvents = new LinkedHashSet<>();
    }

    public static class Schedule {
        public long id, start, end;
        public String deviceId, guestId, freq, date;
        public int repeat, status;
    }

    public static class Beacon {
        public int id, userId, openDistance, closeDistance;
        public String deviceId, garageId, bluetoothName, uuid, major, minor, vehicleName;
    }

    public static class History {
        public int id, userId;
        public String deviceId, message, status, garageName, datetime, fullName, garageId;
    }

    /**
     * The notification events a user can choose from: id, event_type, title. A heading has
     * event_type = its own id; its choices carry the heading's id (NotificationSettingAdapter).
     */
    public static final String[][] EVENTS = {
            {"1", "1", "Door opened"}, {"2", "1", "By me"}, {"3", "1", "By guests"}, {"4", "1", "None"},
            {"5", "5", "Door closed"}, {"6", "5", "By me"}, {"7", "5", "By guests"}, {"8", "5", "None"},
            {"9", "9", "Door left open"},
            {"10", "10", "Controller went offline"}};

    /** Every event but the "None" choices: what a new device or guest starts with. */
    public static Set<Integer> defaultEvents() {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String[] e : EVENTS) if (!e[2].equals("None")) ids.add(Integer.parseInt(e[0]));
        return ids;
    }

    /** The custom door images the service offers (ids served under images/door_variant/). */
    public static final int[] DOOR_VARIANTS = {101, 102, 103};

    public final Map<Integer, User> users = new HashMap<>();
    public final Map<String, Device> devices = new LinkedHashMap<>();
    public final List<Meta> metas = new ArrayList<>();
    public final List<Share> shares = new ArrayList<>();
    public final List<Schedule> schedules = new ArrayList<>();
    public final List<Beacon> beacons = new ArrayList<>();
    public final List<History> history = new CopyOnWriteArrayList<>();
    public final List<Firmware> firmwares = new ArrayList<>();
    /** user id + "/" + device id → the events that user wants for that device. */
    public final Map<String, Set<Integer>> ownEvents = new HashMap<>();
    /** session id → user id; refresh token → session id. */
    public final Map<String, Integer> sessions = new HashMap<>();
    public final Map<String, String> refreshTokens = new HashMap<>();
    /** password-reset token → user id; user id → e-mail address waiting to replace the current one. */
    public final Map<String, Integer> resetTokens = new HashMap<>();
    public final Map<Integer, String> pendingEmails = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final String mailLog;
    private int nextId = 1;

    public Store(String mailLog, String firmwareFile) {
        this.mailLog = mailLog;
        loadFirmware(firmwareFile);
        // The door image catalogue is a meta row of the service itself (user 0), sent to everyone.
        StringBuilder images = new StringBuilder("{\"doorImageDetails\":[");
        for (int i = 0; i < DOOR_VARIANTS.length; i++) {
            images.append(i > 0 ? "," : "").append("{\"id\":").append(DOOR_VARIANTS[i])
                    .append(",\"order\":").append(i).append(",\"index\":").append(i).append("}");
        }
        putMeta(0, 0, "door_custom_images", images.append("]}").toString());
        // The iBeacon UUID all the service's car sensors advertise; the app offers only those.
        putMeta(0, 0, "BEACON_UUID", "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        // The voice assistants a user can link (the id is the integration account's role) and the
        // phone makers with a help page: rows of the service too.
        putMeta(0, 0, "integration_alexa", "{\"integration_id\":\"5\",\"integration_title\":\"Alexa\",\"status\":\"1\","
                + "\"is_require_device_set\":true,\"is_require_pin_set\":true}");
        putMeta(0, 0, "integration_googlehome", "{\"integration_id\":\"6\",\"integration_title\":\"Google Home\",\"status\":\"1\","
                + "\"is_require_device_set\":true,\"is_require_pin_set\":false}");
        for (String maker : new String[]{"samsung", "xiaomi", "huawei"}) putMeta(0, 0, "device_setting_instruction_" + maker, maker);
    }

    /** Lines of "version name url"; read from the class path, else from the file. */
    private void loadFirmware(String file) {
        try {
            InputStream in = Store.class.getResourceAsStream("firmware.txt");
            Reader reader = in != null ? new InputStreamReader(in, StandardCharsets.UTF_8) : Files.newBufferedReader(Paths.get(file));
            try (BufferedReader lines = new BufferedReader(reader)) {
                for (String line; (line = lines.readLine()) != null; ) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length < 3 || line.startsWith("#")) continue;
                    Firmware firmware = new Firmware();
                    firmware.version = Float.parseFloat(parts[0]);
                    firmware.name = parts[1];
                    firmware.url = parts[2];
                    firmwares.add(firmware);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("firmware list " + file, e);
        }
    }

    public synchronized int newId() {
        return nextId++;
    }

    public String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public String randomDigits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(random.nextInt(10));
        return s.toString();
    }

    public static String md5(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                s.append(String.format("%02x", b));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The wall clock. Read through java.time so that it stays the real one when these classes
     * run inside Robolectric's sandbox, which redirects direct System.currentTimeMillis() calls.
     */
    public static long millis() {
        return Instant.now().toEpochMilli();
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC, as the app reads dates. */
    public static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis()));
    }

    /** The id the app derives from a MAC (Utils.reformatEspDeviceId): "0A:1B:.." → "_a_1b_.._". */
    public static String deviceIdOf(String mac) {
        if (!mac.contains(":")) return mac;
        StringBuilder id = new StringBuilder("_");
        for (String part : mac.trim().toLowerCase().split(":")) {
            id.append(part.startsWith("0") ? part.substring(1) : part).append("_");
        }
        return id.toString();
    }

    public synchronized User userByEmail(String email) {
        if (email == null) return null;
        for (User user : users.values()) {
            // Integrations (role 5 and up) may carry their owner's address; they are not accounts.
            if (user.role < 5 && user.email.equalsIgnoreCase(email.trim())) return user;
        }
        return null;
    }

    public synchronized Meta putMeta(int metaId, int userId, String key, String value) {
        Meta meta = null;
        for (Meta m : metas) {
            if (metaId > 0 ? m.id == metaId : m.userId == userId && m.key.equals(key)) meta = m;
        }
        if (meta == null) {
            meta = new Meta();
            meta.id = newId();
            meta.userId = userId;
            metas.add(meta);
        }
        meta.key = key;
        meta.value = value;
        meta.datetime = now();
        return meta;
    }

    public synchronized Share share(String deviceId, int guestId) {
        for (Share share : shares) {
            if (share.deviceId.equals(deviceId) && share.guestId == guestId) return share;
        }
        return null;
    }

    /** Sets the number of doors (1..3, bits 1, 2, 4); doors beyond the count are dropped. */
    public synchronized void setDoorCount(Device device, int count) {
        count = Math.max(1, Math.min(3, count));
        device.garageCount = count;
        while (device.doors.size() > count) device.doors.remove(device.doors.size() - 1);
        while (device.doors.size() < count) {
            Door door = new Door();
            door.bit = 1 << device.doors.size();
            door.id = device.id + door.bit;
            door.name = "Door " + (device.doors.size() + 1);
            device.doors.add(door);
        }
    }

    public synchronized int bitmask(Device device) {
        int mask = 0;
        for (Door door : device.doors) mask |= door.open ? door.bit : 0;
        return mask;
    }

    public synchronized void addHistory(Device device, Door door, int userId, String status, String what) {
        User user = users.get(userId);
        History entry = new History();
        entry.id = newId();
        entry.userId = userId;
        entry.deviceId = device.id;
        entry.status = status;
        entry.garageName = door.name;
        entry.garageId = door.id;
        entry.message = "### " + what;
        entry.fullName = user != null ? user.fullName : "Local network";
        entry.datetime = now();
        history.add(0, entry);
    }

    public Firmware latestFirmware() {
        Firmware latest = firmwares.get(0);
        for (Firmware f : firmwares) if (f.version > latest.version) latest = f;
        return latest;
    }

    /** Appends an e-mail the service would send to the mail log, where a person can read it. */
    public synchronized void mail(String to, String subject, String body) {
        File file = new File(mailLog);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println("Date: " + now() + " UTC");
            out.println("To: " + to);
            out.println("Subject: " + subject);
            out.println();
            out.println(body);
            out.println("----");
        } catch (IOException e) {
            throw new IllegalStateException("mail log " + mailLog, e);
        }
    }
}
