/*
 * Shared fixtures for the tests. It keeps one ChannelBackend per JVM whose data file is rewritten
 * per test, clears static singletons by reflection, and offers a wait loop that pumps the
 * Robolectric main looper. LocalServer is an in-process HTTP or HTTPS server that serves byte
 * arrays by path. Tests call resetSingletons in @Before, set data with backend, and poll with
 * waitFor.
 */
package uncle.cup.project;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.taltario.fl1.cr1.backend.interchange.ServiceController;
import com.taltario.fl1.lazyloader.cache.CacheManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import backend.ChannelBackend;

/** Helpers shared by the tests: the backend stand-in, a local web server, waiting, fresh state. */
public class TestSupport {
    /**
     * PKCS12 keystore that both servers use for TLS.
     */
    public static final File KEY_STORE = new File("stubs/localhost.p12");
    private static ChannelBackend mBackend;
    private static File mDataFile;

    /** The backend stand-in serving json; the app's base URL points at it. */
    public static synchronized ChannelBackend backend(String json) throws Exception {
        // Created on the first call only; later calls reuse the server and temp file, so the base
        // URL stays the same across tests.
        if (mBackend == null) {
            mDataFile = File.createTempFile("backend", ".json");
            mBackend = new ChannelBackend(mDataFile, KEY_STORE, "changeit");
            System.setProperty("news.service.base.url", mBackend.getBaseUrl());
        }
        // Replaces the file's contents each call; the cleared request log lets each test read only
        // its own requests.
        Files.write(mDataFile.toPath(), json.getBytes(StandardCharsets.UTF_8));
        mBackend.requested.clear();
        return mBackend;
    }

    /** Drops the process-wide singletons that an earlier test's application left behind. */
    public static void resetSingletons() throws Exception {
        // Pairs of class name and static field to set to null, so the next getInstance builds
        // afresh; a renamed class or field makes this throw.
        String[][] fields = {
                {"com.taltario.fl1.webappautoupdate.database.DataBaseManager", "mInstance"},
                {"uncle.cup.project.util.FontUtil", "mInstance"},
                {"com.taltario.fl1.webappautoupdate.CheckUpdateManager", "mInstance"},
                {"com.taltario.fl1.lazyloader.lazyload.LazyImageLoader", "mDirMemoryCache"},
        };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            // Needed to write a private field.
            field.setAccessible(true);
            field.set(null, null);
        }
        ServiceController.deleteInstance();
        CacheManager.deleteInstance();
    }

    /** Runs the main looper until cond holds, or fails after ten seconds. */
    public static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Ten-second deadline; each pass runs pending main-looper tasks before testing cond, so
        // results posted from background threads are seen. A true cond returns even past the
        // deadline, and waitFor(() -> true) just runs the looper once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drains the stream without closing it.
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A web server on 127.0.0.1 that serves given bytes by path and counts the requests. */
    public static class LocalServer {
        public final HttpServer server;
        /**
         * Concurrent maps because the handler runs on server threads while tests write and read.
         */
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        public final Map<String, Integer> hits = new ConcurrentHashMap<>();
        /** The last request: "METHOD path?query", then its body. */
        public volatile String lastRequest;
        public volatile byte[] lastBody;

        public LocalServer(boolean https) throws Exception {
            // Port 0 lets the system pick a free port; url reads it back from the bound address.
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
            if (https) {
                HttpsServer s = HttpsServer.create(address, 0);
                s.setHttpsConfigurator(new HttpsConfigurator(ChannelBackend.sslContext(KEY_STORE, "changeit")));
                server = s;
            } else {
                server = HttpServer.create(address, 0);
            }
            // The root context catches every path that no more specific context claims.
            server.createContext("/", this::handle);
            server.start();
        }

        public String url(String path) {
            return (server instanceof HttpsServer ? "https://localhost:" : "http://127.0.0.1:")
                    + server.getAddress().getPort() + path;
        }

        public int hits(String path) {
            return hits.getOrDefault(path, 0);
        }

        public void stop() {
            server.stop(0);
        }

        private void handle(HttpExchange exchange) throws java.io.IOException {
            String path = exchange.getRequestURI().getPath();
            // Counted first, so 404s and failed reads still count.
            hits.merge(path, 1, Integer::sum);
            lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            try {
                // The body is always read, even when the response ignores it.
                lastBody = read(exchange.getRequestBody());
            } catch (Exception err) {
                throw new java.io.IOException(err);
            }
            byte[] body = files.get(path);
            // /echo answers with the request line and body and sets a cookie, whatever the files
            // map holds.
            if (path.equals("/echo")) {
                exchange.getResponseHeaders().add("Set-Cookie", "sid=abc123; Path=/");
                body = (lastRequest + "\n" + new String(lastBody, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 sends no body for a 404; a 200 declares the exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            }
            exchange.close();
        }
    }
}
