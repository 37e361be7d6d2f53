// Stands in for the services' TLS certificate: one self-signed key for every host name the app
// uses for the cloud and the broker, made with the JDK's keytool on first use, plus a trust store.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Certs {
    public static final String PASSWORD = "standin";
    /** The host names of the cloud, its image and upload hosts, and the broker (src/main/java). */
    public static final String[] HOSTS = {"service.example", "broker.example", "connect.example",
            "connect.vendor.example", "connect.garage-vendor.example", "api.vendor.example", "localhost"};

    public final File keyStore, trustStore;

    public Certs(File dir) {
        keyStore = new File(dir, "keystore.p12");
        trustStore = new File(dir, "truststore.p12");
        if (keyStore.exists() && trustStore.exists()) return;
        dir.mkdirs();
        keyStore.delete();
        trustStore.delete();
        File cert = new File(dir, "standin.crt");
        StringBuilder san = new StringBuilder("SAN=ip:" + StandIns.ADDRESS);
        for (String host : HOSTS) san.append(",dns:").append(host);
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=service.example", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "standin", "-file", cert.getPath(),
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD);
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
    }

    private static void keytool(String... args) {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) throw new IllegalStateException("keytool " + args[0] + ": " + output);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("keytool " + args[0], e);
        }
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    public KeyManagerFactory keyManagers() throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(load(keyStore), PASSWORD.toCharArray());
        return factory;
    }

    public SSLContext serverContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers().getKeyManagers(), null, null);
        return context;
    }

    /** A client context that trusts the stand-in certificate (used by the controller stand-ins). */
    public SSLContext clientContext() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(load(trustStore));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }
}
