/*
 * Two static checks run before a video is relayed: whether a URL may be fetched at all, and what
 * bare media type a response declares.
 */
package local.zidooprobe;

import java.net.URL;
import java.util.Locale;

/**
 * Checks on a video address and its answer before the relay passes them on.
 */
final class VideoProbe {
    private VideoProbe() {}

    /** http or https, a host, no user info, and a host of the 115 video servers. */
    static boolean allowed(URL url) {
        if (url == null || url.getUserInfo() != null) return false;
        String scheme = url.getProtocol(), host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
        // This reads as (neither https nor http) or an empty host, because && binds tighter than
        // ||.
        if (!scheme.equals("https") && !scheme.equals("http") || host.isEmpty()) return false;
        return host.equals("115.com") || host.endsWith(".115.com") || host.endsWith(".115cdn.net") || host.endsWith(".115cdn.com");
    }

    /** The lower-case media type without parameters; "" for none. */
    static String safeType(String contentType) {
        if (contentType == null) return "";
        int semicolon = contentType.indexOf(';');
        // For example, "Video/MP4; codecs=x" gives "video/mp4".
        return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
    }
}
