/*
 * Fetches a page from a fixed set of HTTPS hosts, following redirects by hand and capping the body
 * size. Each hop is checked against the host list before connecting. The live connection is
 * published so close, called from another thread, can disconnect it and make the fetch fail with a
 * cancellation IOException. Connection creation is injected, so the same logic runs over plain
 * HttpURLConnection or another transport.
 */
package local.zidooprobe;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class SearchHttp implements Closeable {
    interface Progress {
        void stage(String message);
    }

    interface Connections {
        HttpURLConnection open(URL url) throws IOException;
    }

    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            "sidhub.cc", "seedog.cc", "seeduck.cc", "hubdog.cc"));
    private final Connections connections;
    private volatile HttpURLConnection connection;
    private volatile boolean closed;

    /**
     * Requires https, a listed host compared case-insensitively, the default port or 443, and no
     * user info.
     */
    static boolean allowed(URL url) {
        return "https".equals(url.getProtocol()) && HOSTS.contains(url.getHost().toLowerCase(Locale.ROOT)) &&
                (url.getPort() == -1 || url.getPort() == 443) && url.getUserInfo() == null;
    }

    SearchHttp() {
        this(url -> (HttpURLConnection) url.openConnection());
    }

    SearchHttp(Connections connections) {
        this.connections = connections;
    }

    @Override
    public void close() {
        // The flag is set before disconnecting, so a fetch that has not yet published its next
        // connection still stops at its next check.
        closed = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    String fetch(String path, Progress progress) throws IOException {
        // The path must start with exactly one slash before it is appended to the fixed origin.
        if (!path.startsWith("/") || path.startsWith("//")) throw new IOException("搜索路径异常");
        URL url = new URL("https://sidhub.cc" + path);
        // Redirects are followed by hand so every hop is checked against the allowed hosts.
        for (int attempt = 0; attempt < 4; attempt++) {
            if (closed) throw new IOException("搜索已取消");
            if (!allowed(url)) throw new IOException("来源跳转到未配置域名（" + url.getHost() + "），已停止");
            progress.stage("连接 SeedHub，读取网页正文…");
            HttpURLConnection connection = connections.open(url);
            // Published so close can disconnect this hop from another thread.
            this.connection = connection;
            try {
                try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(10000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("User-Agent",
                            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36");
                    connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.7");
                    connection.setRequestProperty("Accept",
                            "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8");
                    // Asks for an uncompressed body, so the size cap counts the real page bytes.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    // Checked again just before the blocking request, because close may have run
                    // while headers were being set.
                    if (closed) throw new IOException("搜索已取消");
                    int code = connection.getResponseCode();
                    if (code >= 300 && code < 400) {
                        String target = connection.getHeaderField("Location");
                        if (target == null) throw new IOException("来源跳转地址缺失");
                        // Relative Location values resolve against the current URL, and the next
                        // iteration validates the result.
                        url = new URL(url, target);
                        // The finally block still disconnects this hop before the next one opens.
                        continue;
                    }
                    if (code != 200) throw new IOException("SeedHub HTTP " + code + "，未返回搜索内容");
                    progress.stage("SeedHub 已响应，读取结果…");
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int size;
                        while ((size = input.read(buffer)) != -1) {
                            if (closed) throw new IOException("搜索已取消");
                            // The 2 MiB limit is checked before writing. At 2,097,000 stored
                            // bytes, an 8192-byte read would exceed 2,097,152 and abort.
                            if (result.size() + size > 2 * 1024 * 1024) {
                                throw new IOException("搜索内容超过大小限制");
                            }
                            result.write(buffer, 0, size);
                        }
                    }
                    String body = result.toString("UTF-8");
                    // The body is returned only if SourcePage.requireContent completes without
                    // throwing.
                    SourcePage.requireContent(body);
                    return body;
                }
            } finally {
                connection.disconnect();
                // Cleared so a later close does not disconnect a finished hop.
                this.connection = null;
            }
        }
        throw new IOException("来源重定向次数过多");
    }
}
