/*
 * Stand-in for the channel REST backend, which cannot be reached from here. It serves HTTPS on
 * localhost with the certificate in stubs/localhost.p12:
 * GET /1/classes/<className> answers {"results":[...]} with the objects that the data file holds
 * for that class, and an empty list for a class it does not hold. The data file is a JSON object
 * of class name to array of objects; it is read again on each request, so a change shows at once.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChannelBackend {
    private static final String CLASSES = "/1/classes/";
    private final File mDataFile;
    private final HttpsServer mServer;
    /** The paths asked for, in order. */
    public final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

    public ChannelBackend(File dataFile, File keyStoreFile, String password) throws Exception {
        mDataFile = dataFile;
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStoreFile, password)));
        mServer.createContext(CLASSES, this::handle);
        mServer.start();
    }

    /** A server-side TLS context with the key in the PKCS12 key store. */
    public static SSLContext sslContext(File keyStoreFile, String password) throws Exception {
        KeyStore key_store = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(keyStoreFile);
        key_store.load(in, password.toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key_store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** The base URL to give news.service.base.url. */
    public String getBaseUrl() {
        return "https://localhost:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        // Only the path is used: query parameters and request headers are ignored, so every
        // request for a class gets all of that class's stored objects, unfiltered, whatever the
        // caller asks for.
        String path = exchange.getRequestURI().getPath();
        requested.add(path);
        int status = 200;
        JSONObject body = new JSONObject();
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body.put("error", "method not allowed");
            } else {
                String class_name = path.substring(CLASSES.length());
                JSONObject data = new JSONObject(new String(Files.readAllBytes(mDataFile.toPath()), StandardCharsets.UTF_8));
                JSONArray results = data.optJSONArray(class_name);
                body.put("results", results == null ? new JSONArray() : results);
            }
        } catch (Exception err) {
            status = 500;
            body = new JSONObject(Collections.singletonMap("error", String.valueOf(err)));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
