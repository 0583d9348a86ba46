package example.messenger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the messenger server at https://messenger.example, which can't be had here. It
 * answers HTTPS on 127.0.0.1:443 with the key pair of the keystore that the build makes (the
 * tests' trust store, javax.net.ssl.trustStore); stubs/hosts points messenger.example at it.
 * POST /notify/ takes {"id": ...} as a delivery confirmation and records the id; GET /data/path
 * serves the file at that path in the data folder; anything else is 404.
 */
public class MessengerServer implements AutoCloseable {
    private final HttpsServer server;
    private final List<String> confirmedIds = new CopyOnWriteArrayList<>();

    public MessengerServer(Path dataFolder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> reply(exchange, 404, new byte[0]));
        server.createContext("/notify/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            try {
                confirmedIds.add(new JSONObject(body).getString("id"));
            } catch (JSONException e) {
                reply(exchange, 400, new byte[0]);
                return;
            }
            reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        });
        Path root = dataFolder.toAbsolutePath().normalize();
        server.createContext("/data/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring("/data/".length())).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, new byte[0]);
            }
        });
        server.start();
    }

    /** The ids posted to /notify/, in the order they came. */
    public List<String> confirmedIds() {
        return confirmedIds;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
