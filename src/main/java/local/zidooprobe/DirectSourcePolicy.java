/*
 * Decides what the embedded catalogue browser may load. path accepts only the root, short detail
 * paths, or a search query, rebuilding the search path from the decoded query. requestAllowed lets
 * the home host use GET, HEAD or POST and one static host only GET or HEAD, both over HTTPS on the
 * default port. ttl gives cache lifetimes.
 */
package local.zidooprobe;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

final class DirectSourcePolicy {
    static final int MAX_HTML = 1024 * 1024;

    // Also allowed when the stored time lies far ahead, as after a clock change.
    static boolean loginAllowed(long now, long notBefore) {
        // For example, now 1,000 and notBefore 400,000 differ by 399,000, which exceeds 300,000,
        // so login is allowed.
        return now >= notBefore || notBefore - now > 300_000L;
    }

    static String path(String path) {
        // Rejects null, over 1600 characters, or any control character or space.
        if (path == null || path.length() > 1600 || path.matches("(?s).*[\\x00-\\x20].*")) {
            throw new IllegalArgumentException();
        }
        // Paths such as /mv/abc123 are returned unchanged.
        if (path.equals("/") || path.matches("/(mv|tv|ac)/[A-Za-z0-9]{1,32}")) return path;
        try {
            URI uri = new URI(path);
            if (uri.isAbsolute() || uri.getRawAuthority() != null
                    || uri.getRawFragment() != null
                    || !"/search".equals(uri.getRawPath())) {
                throw new IllegalArgumentException();
            }
            Map<String, String> values = new HashMap<>();
            // Entries without '=' or with a repeated key are rejected. A path with no query makes
            // getRawQuery return null, which the catch below turns into rejection.
            for (String part : uri.getRawQuery().split("&", -1)) {
                String[] entry = part.split("=", 2);
                if (entry.length != 2 || values.put(entry[0],
                        URLDecoder.decode(entry[1], "UTF-8")) != null) {
                    throw new IllegalArgumentException();
                }
            }
            String query = values.get("q");
            // Exactly q, type=0 and mode=2 are required, so "q=film&type=0&mode=2" passes while
            // any extra parameter makes the size 4 and fails.
            if (values.size() != 3 || !"0".equals(values.get("type"))
                    || !"2".equals(values.get("mode"))
                    || query == null || query.trim().isEmpty() || query.length() > 120
                    || query.matches("(?s).*[\\x00-\\x1f].*")) {
                throw new IllegalArgumentException();
            }
            return ExtraSource.searchPath(query);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid catalogue route");
        }
    }

    static boolean requestAllowed(String url, String method, String homeHost) {
        if (sameOrigin(url, homeHost)) {
            return "GET".equals(method) || "HEAD".equals(method)
                    || "POST".equals(method);
        }
        return ("GET".equals(method) || "HEAD".equals(method))
                && sameOrigin(url, "static.1234cdn.com");
    }

    static boolean sameOrigin(String address, String expected) {
        try {
            URI uri = new URI(address);
            // A port of -1 means none was given; an explicit 443 is accepted too.
            return "https".equals(uri.getScheme())
                    && expected.equals(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    static long ttl(String path) {
        // The root page is cached 10 minutes and every other path 5 minutes.
        return path.equals("/") ? 600_000L : 300_000L;
    }
}
