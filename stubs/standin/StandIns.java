// Stands in for the hosts the app talks to, all on this machine: the cloud web service (HTTPS),
// the MQTT broker (TLS) and one garage controller per registered device.
// System properties: standin.dir (target/standin: keystore.p12, truststore.p12, reports/),
// standin.mail (target/standin-mail.log), standin.firmware (stubs/standin/firmware.txt),
// standin.httpsPort (443), standin.mqttPort (444), standin.lanPort (0 = any free port),
// standin.tokenSeconds (3600).
package standin;

import java.io.File;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

public class StandIns {
    private static Store store;
    private static CloudService cloud;
    private static Broker broker;
    private static ExecutorService executor;
    private static SSLSocketFactory controllerSsl;
    private static final Map<String, Controller> controllers = new HashMap<>();

    /** The loopback address the stand-ins listen on; the hosts file points the app's host names at it. */
    public static final String ADDRESS = System.getProperty("standin.address", "127.0.0.1");

    /** Starts everything once; later calls do nothing. Threads are daemons (Moquette's Netty ones aside). */
    public static synchronized void start() {
        if (store != null) return;
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin");
            thread.setDaemon(true);
            return thread;
        });
        try {
            // Started from a daemon thread so that the servers' own threads are daemons too.
            executor.submit(() -> {
                File dir = new File(System.getProperty("standin.dir", "target/standin"));
                Certs certs = new Certs(dir);
                controllerSsl = certs.clientContext().getSocketFactory();
                store = new Store(System.getProperty("standin.mail", "target/standin-mail.log"),
                        System.getProperty("standin.firmware", "stubs/standin/firmware.txt"));
                broker = new Broker();
                broker.start(Integer.getInteger("standin.mqttPort", 444), certs, store);
                byte[] secret = new byte[32];
                new SecureRandom().nextBytes(secret);
                cloud = new CloudService(store, new Jwt(secret), Long.getLong("standin.tokenSeconds", 3600), new File(dir, "reports"));
                cloud.onDeviceAdded = device -> executor.execute(() -> startController(device));
                cloud.onDeviceRemoved = id -> executor.execute(() -> stopController(id));
                cloud.start(Integer.getInteger("standin.httpsPort", 443), certs.serverContext(), executor);
                return null;
            }).get();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stand-ins did not start", e);
        }
    }

    public static synchronized void stop() {
        synchronized (controllers) {
            for (Controller controller : controllers.values()) controller.stop();
            controllers.clear();
        }
        if (cloud != null) cloud.stop();
        if (broker != null) broker.stop();
        if (executor != null) executor.shutdownNow();
        store = null;
        cloud = null;
        broker = null;
        executor = null;
    }

    /** Where the controller of a device listens on the LAN ("127.0.0.1:port"), as mDNS would find it; null if none. */
    public static String lanHost(String deviceId) {
        synchronized (controllers) {
            Controller controller = controllers.get(deviceId);
            return controller == null ? null : controller.lanHost();
        }
    }

    private static void startController(Store.Device device) {
        Controller controller = new Controller(store, device);
        try {
            controller.start("ssl://" + ADDRESS + ":" + Integer.getInteger("standin.mqttPort", 444), controllerSsl,
                    Integer.getInteger("standin.lanPort", 0));
            synchronized (controllers) {
                controllers.put(device.id, controller);
            }
        } catch (Exception e) {
            controller.stop();
            System.err.println("controller " + device.id + " did not start: " + e);
        }
    }

    private static void stopController(String deviceId) {
        Controller controller;
        synchronized (controllers) {
            controller = controllers.remove(deviceId);
        }
        if (controller != null) controller.stop();
    }
}
