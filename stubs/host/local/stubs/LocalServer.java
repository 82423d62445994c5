// Stand-in for the internet as the app sees it: one HTTPS server on 127.0.0.1:443 that answers for
// every host name in stubs/hosts, dispatching on the Host header to the site replacements in this
// folder. stubs/certificate.sh makes its key with the JDK's keytool at build time (nothing is
// committed) and the JVM trusts it through -Djavax.net.ssl.trustStore=target/stubs/trust.p12.
package local.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {
    private static final char[] PASSWORD = "stubs-run".toCharArray();
    private static final Map<String, HttpHandler> SITES = new HashMap<>();
    private static HttpsServer server;

    private LocalServer() {}

    /**
     * Registers every site replacement once per sandbox and starts the server; it takes the port
     * back when another sandbox's server has taken it since, so this sandbox's sites answer again.
     */
    public static synchronized void start() throws Exception {
        if (server != null && System.getProperties().get("local.stubs.sites") == server) return;
        if (server == null) {
            SITES.clear();
            Licence.register();
            Sidhub.register(); Wikidata.register();
            Cloud115.register();
            Hao6v.register(); Tmdb.register();
        }
        // Every host name is answered with the one key from server.p12, whereas on the internet
        // each site presents its own certificate.
        File keys = new File("target/stubs/server.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, PASSWORD); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        release("local.stubs.sites");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        System.getProperties().put("local.stubs.sites", server);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", LocalServer::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-site"); t.setDaemon(true); return t; }));
        server.start();
    }

    /**
     * Each Robolectric sandbox loads these classes anew; the server a former sandbox left on the
     * port is stopped, so the current sandbox's sites answer.
     */
    static void release(String key) { Object old = System.getProperties().get(key); if (old instanceof HttpServer) ((HttpServer) old).stop(0); }

    /** Registers a site replacement for the given host names. */
    static void site(HttpHandler handler, String... hosts) { for (String host : hosts) SITES.put(host, handler); }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "").toLowerCase(Locale.ROOT);
        HttpHandler site = SITES.get(host);
        try {
            // A host name with no site replacement gets this server's 404 page, not whatever its
            // real server would answer.
            if (site == null) send(exchange, 404, "text/plain", "no site " + host);
            else site.handle(exchange);
        } catch (Exception e) {
            try { send(exchange, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) { }
        } finally { exchange.close(); }
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type + (type.startsWith("text/") || type.contains("json") ? "; charset=utf-8" : ""), body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    /** Pairs of a query string or form body, decoded with the given charset. */
    static Map<String, String> pairs(String text, Charset charset) {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (text != null) for (String part : text.split("&")) {
            String[] pair = part.split("=", 2);
            if (!pair[0].isEmpty()) pairs.put(URLDecoder.decode(pair[0], charset), pair.length > 1 ? URLDecoder.decode(pair[1], charset) : "");
        }
        return pairs;
    }

    static Map<String, String> query(HttpExchange exchange) { return pairs(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8); }
}
