// Stands in for the MQTT broker (ssl://broker.example:444): Moquette over TLS, letting in the
// cloud's users (e-mail + stored MD5 password) and the registered controllers (device id + key).
package standin;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.netty.handler.ssl.SslContextBuilder;

import java.util.Collections;
import java.util.Properties;

public class Broker {
    private final Server server = new Server();

    public void start(int port, Certs certs, Store store) throws Exception {
        Properties props = new Properties();
        props.setProperty("host", StandIns.ADDRESS);
        props.setProperty("port", "disabled");
        props.setProperty("ssl_port", String.valueOf(port));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        props.setProperty("netty.epoll", "false");
        server.startServer(new MemoryConfig(props), Collections.emptyList(),
                () -> {
                    try {
                        return SslContextBuilder.forServer(certs.keyManagers()).build();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                },
                (clientId, username, password) -> {
                    if (username == null || password == null) return false;
                    String secret = new String(password);
                    synchronized (store) {
                        Store.User user = store.userByEmail(username);
                        Store.Device device = store.devices.get(username);
                        return user != null && !user.pending && secret.equalsIgnoreCase(user.password)
                                || device != null && secret.equals(device.deviceKey);
                    }
                },
                new PermitAllAuthorizatorPolicy());
    }

    public void stop() {
        server.stopServer();
    }
}
