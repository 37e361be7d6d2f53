// Stands in for one garage controller: 1-3 doors driven over MQTT (<id>command, <id>night_mode,
// <id>setting; replies on <id>status, <id>status_initial, <id>details) and over the LAN
// (POST /cmd, GET /status with header TOKEN); every door change goes into the cloud's history.
// Its MQTT messages go out a moment later, as from a controller on the network.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import standin.Store.Device;
import standin.Store.Door;

public class Controller {
    /** More commands than this for one door within the window lock that door out for the window. */
    private static final int LOCKOUT_COMMANDS = 8;
    private static final long LOCKOUT_WINDOW_MS = 60_000;
    /** How long a message takes to leave the controller; one thread keeps them in order. */
    private static final long REPLY_DELAY_MS = 150;

    private final Store store;
    private final Device device;
    private final Map<String, String> settings = new HashMap<>();
    private final Map<Integer, Deque<Long>> recentCommands = new HashMap<>();
    private final Map<Integer, Long> lockedUntil = new HashMap<>();
    private String nightMode = "0";
    private long bootMillis = Store.millis();
    private MqttAsyncClient client;
    private HttpServer lan;
    private final ScheduledExecutorService replies = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "controller replies");
        thread.setDaemon(true);
        return thread;
    });

    public Controller(Store store, Device device) {
        this.store = store;
        this.device = device;
    }

    public void start(String brokerUri, SSLSocketFactory ssl, int lanPort) throws MqttException, IOException {
        lan = HttpServer.create(new InetSocketAddress(StandIns.ADDRESS, lanPort), 0);
        lan.createContext("/cmd", exchange -> lan(exchange, true));
        lan.createContext("/status", exchange -> lan(exchange, false));
        lan.start();
        client = new MqttAsyncClient(brokerUri, "controller" + device.id, new MemoryPersistence());
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                synchronized (store) {
                    device.online = true;
                }
                try {
                    client.subscribe(new String[]{device.id + "command", device.id + "night_mode", device.id + "setting"}, new int[]{0, 0, 0});
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                publish(device.id + "status_initial", String.valueOf(mask()));
            }

            @Override
            public void connectionLost(Throwable cause) {
                synchronized (store) {
                    device.online = false;
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                // Utils.publish appends "#<millis>" to every payload.
                if (payload.lastIndexOf('#') >= 0) payload = payload.substring(0, payload.lastIndexOf('#'));
                try {
                    if (topic.endsWith("night_mode")) {
                        nightMode(payload);
                    } else if (topic.endsWith("setting")) {
                        setting(payload);
                    } else {
                        command(payload, true);
                    }
                } catch (RuntimeException e) {
                    // A malformed payload is dropped; throwing here would make paho drop the connection.
                    System.err.println("controller " + device.id + ": " + topic + " " + payload + ": " + e);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(device.id);
        options.setPassword(device.deviceKey.toCharArray());
        options.setSocketFactory(ssl);
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        client.connect(options).waitForCompletion(10_000);
        // connectComplete runs on paho's callback thread, where nothing may wait for paho: the
        // subscription and every publish there are asynchronous.
    }

    public void stop() {
        replies.shutdownNow();
        try {
            if (client != null) {
                client.disconnectForcibly(1000, 1000);
                client.close();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        if (lan != null) lan.stop(0);
        synchronized (store) {
            device.online = false;
        }
    }

    /** The LAN address as mDNS would report it ("host:port"). */
    public String lanHost() {
        return StandIns.ADDRESS + ":" + lan.getAddress().getPort();
    }

    private void lan(HttpExchange exchange, boolean isCommand) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("TOKEN");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int code = 200;
        String reply;
        if (token == null || !token.equalsIgnoreCase(Store.md5(device.deviceKey).substring(0, 10))) {
            code = 401;
            reply = "unauthorized";
        } else if (isCommand && exchange.getRequestMethod().equals("POST")) {
            try {
                reply = command(body, false);
            } catch (RuntimeException e) {
                code = 400;
                reply = "bad command";
            }
        } else if (!isCommand && exchange.getRequestMethod().equals("GET")) {
            reply = String.valueOf(mask());
        } else {
            code = 405;
            reply = "method not allowed";
        }
        byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private int mask() {
        synchronized (store) {
            return store.bitmask(device);
        }
    }

    private void publish(String topic, String payload) {
        replies.schedule(() -> {
            try {
                if (client != null && client.isConnected()) client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }, REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs one command; MQTT commands carry "*<user id>", LAN ones come from whoever holds the key.
     * Replies go to <id>status (and a LAN caller gets the first one); returns that reply.
     */
    private String command(String payload, boolean overMqtt) {
        List<String> replies = new ArrayList<>();
        boolean doorsChanged = false;
        String[] parts = payload.split("\\*");
        String cmd = parts[0].trim();
        switch (cmd) {
            case "9":
                publish(device.id + "status_initial", String.valueOf(mask()));
                return String.valueOf(mask());
            case "-3":
                publish(device.id + "details", details());
                return null;
            case "-9":
                bootMillis = Store.millis();
                // The echo tells the app the restart is done.
                publish(device.id + "status", "-9");
                publish(device.id + "status_initial", String.valueOf(mask()));
                return null;
            case "8":
                synchronized (store) {
                    Store.Firmware target = device.pendingFirmware != null ? device.pendingFirmware : store.latestFirmware();
                    device.firmware = String.valueOf(target.version);
                    device.pendingFirmware = null;
                }
                bootMillis = Store.millis();
                publish(device.id + "status_initial", String.valueOf(mask()));
                return null;
        }
        int userId = 0;
        synchronized (store) {
            if (parts.length > 1) {
                userId = Integer.parseInt(parts[1].trim());
                Store.Share share = store.share(device.id, userId);
                if (userId != device.ownerId && (share == null || share.status != 1)) replies.add("10");
            } else if (overMqtt) {
                replies.add("10");
            }
            if (replies.isEmpty() && cmd.equals("-7")) {
                for (Door door : device.doors) {
                    if (door.open && refusal(door) == null) {
                        door.open = false;
                        store.addHistory(device, door, userId, String.valueOf(-door.bit), "closed");
                        replies.add(String.valueOf(-door.bit));
                        doorsChanged = true;
                    }
                }
                if (replies.isEmpty()) replies.add("0");
            } else if (replies.isEmpty()) {
                boolean partial = cmd.contains(".");
                int n = Integer.parseInt(partial ? cmd.substring(0, cmd.indexOf('.')) : cmd);
                Door door = null;
                for (Door d : device.doors) if (d.bit == Math.abs(n)) door = d;
                if (door == null) return null;
                String refused = refusal(door);
                if (refused != null) {
                    replies.add(refused);
                } else {
                    if (door.open != n > 0) {
                        door.open = n > 0;
                        store.addHistory(device, door, userId, String.valueOf(n), partial ? "partially opened" : n > 0 ? "opened" : "closed");
                        doorsChanged = true;
                    }
                    replies.add(String.valueOf(n));
                }
            }
        }
        for (String reply : replies) publish(device.id + "status", reply);
        if (doorsChanged) publish(device.id + "status_initial", String.valueOf(mask()));
        return replies.get(0);
    }

    /** Why a door does not move: 4+bit while disabled, -(4+bit) while locked out; else null. */
    private String refusal(Door door) {
        long now = Store.millis();
        String disabled = settings.getOrDefault("Door_Disabled_" + door.bit, "0");
        if (disabled.equals("1") || disabled.length() > 1 && Long.parseLong(disabled) > now) {
            return String.valueOf(4 + door.bit);
        }
        Deque<Long> recent = recentCommands.computeIfAbsent(door.bit, b -> new ArrayDeque<>());
        while (!recent.isEmpty() && recent.peekFirst() < now - LOCKOUT_WINDOW_MS) recent.pollFirst();
        recent.addLast(now);
        if (recent.size() > LOCKOUT_COMMANDS) lockedUntil.put(door.bit, now + LOCKOUT_WINDOW_MS);
        return lockedUntil.getOrDefault(door.bit, 0L) > now ? String.valueOf(-(4 + door.bit)) : null;
    }

    private String details() {
        long seconds = (Store.millis() - bootMillis) / 1000;
        JsonObject json = new JsonObject();
        synchronized (store) {
            json.addProperty("ip", StandIns.ADDRESS);
            json.addProperty("rssi", "-52");
            json.addProperty("mac", device.mac);
            json.addProperty("model", "GDC-" + device.garageCount);
            json.addProperty("fw_version", device.firmware);
            json.addProperty("up_time", String.format("%dd %02d:%02d:%02d", seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60));
            json.addProperty("hw_revision", "1.2");
            json.addProperty("night_mode", nightMode);
        }
        return json.toString();
    }

    /** "1#enterUtcSeconds#exitUtcSeconds#flag" switches night mode on, "0" off. */
    private void nightMode(String payload) {
        if (payload.startsWith("1#") || payload.equals("0")) nightMode = payload;
    }

    /** {"device_details":{key: value, ...}}: door count, per-door pulse/partial/disabled settings, reminders. */
    private void setting(String payload) {
        JsonObject details = JsonParser.parseString(payload).getAsJsonObject().getAsJsonObject("device_details");
        boolean doorsChanged = false;
        synchronized (store) {
            for (String key : details.keySet()) {
                settings.put(key, details.get(key).getAsString());
                if (key.equals("garage_count") && details.get(key).getAsInt() != device.garageCount) {
                    store.setDoorCount(device, details.get(key).getAsInt());
                    doorsChanged = true;
                }
            }
        }
        if (doorsChanged) publish(device.id + "status_initial", String.valueOf(mask()));
    }
}
