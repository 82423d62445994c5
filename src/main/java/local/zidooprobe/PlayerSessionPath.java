/*
 * Compares a loopback session URL with a full URL, a decoded path or a raw path; parse errors
 * answer false.
 */
package local.zidooprobe;

import java.net.URI;

// 判断地址是否为本机随机会话路径，并与给定地址或路径相符。
final class PlayerSessionPath {
    static boolean matches(String url, String path) {
        try {
            URI uri = new URI(url);
            String value = uri.getPath();
            // getPort is -1 without an explicit port, so one is required.
            if (!"http".equals(uri.getScheme())
                    || !"127.0.0.1".equals(uri.getHost()) || uri.getPort() < 1
                    || value == null || !value.matches("/[0-9a-f-]{36}/[^/]+")) return false;
            return url.equals(path) || value.equals(path) || uri.getRawPath().equals(path);
        } catch (Exception ignored) {
            return false;
        }
    }
}
