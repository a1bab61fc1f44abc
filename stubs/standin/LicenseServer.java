package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the licence server: an HTTP server on 127.0.0.1 that refuses every request with 403
 * and never hands out a licence. start() points the JVM's http.proxyHost and http.proxyPort at it,
 * so the app's fixed licence URL reaches it unchanged.
 */
public class LicenseServer {
    /** The request lines (path and query) it has refused, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private LicenseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
    }

    public static LicenseServer start() throws IOException {
        LicenseServer licenseServer = new LicenseServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + licenseServer.server.getAddress().getPort());
        return licenseServer;
    }

    public void stop() {
        server.stop(0);
    }
}
