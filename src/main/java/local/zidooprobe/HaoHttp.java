/*
 * Fetches pages from one fixed HTTPS site through an injected connection factory. Each public
 * method checks its path or title first, then hands off to the shared request loop. That loop
 * follows redirects by hand, rechecking every target host, reads at most 2 MiB, unwraps gzip and
 * decodes the text. close sets a shared flag and disconnects the in-flight connection, which read
 * and request both check so another thread can abort a fetch.
 */
package local.zidooprobe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

final class HaoHttp implements Closeable {
    /**
     * request obtains every connection through this, including one per redirect hop.
     */
    interface Connections {
        HttpURLConnection open(URL url) throws IOException;
    }

    private final Connections connections;
    /**
     * Both fields are volatile because close may run on a different thread from the one inside
     * request.
     */
    private volatile boolean closed;
    private volatile HttpURLConnection active;

    HaoHttp(Connections connections) { this.connections = connections; }

    /**
     * Copies the whole stream and closes it. Cancellation is checked after each chunk. The
     * 2097152-byte (2 MiB) cap also applies to decompressed gzip data, since that goes through
     * here too.
     */
    private byte[] read(InputStream input) throws IOException {
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = stream.read(buffer)) != -1) {
                if (closed || Thread.currentThread().isInterrupted()) throw new IOException("已取消");
                if (output.size() + count > 2097152) throw new IOException("影片页面过大");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private String request(String pathAndQuery, byte[] post) throws IOException {
        URL url = new URL(HaoSource.BASE + pathAndQuery);
        // The first request counts as one of the four passes, so at most three redirects are
        // followed before the loop gives up.
        for (int redirects = 0; redirects < 4; redirects++) {
            // Checked on every pass so that a redirect to another host or scheme is refused before
            // any connection opens.
            if (closed || !HaoSource.allowed(url.toString())) throw new IOException("影片请求已停止");
            HttpURLConnection connection = connections.open(url); active = connection;
            try {
                connection.setConnectTimeout(6000); connection.setReadTimeout(8000); connection.setUseCaches(false);
                // Automatic redirects are off so each Location can go through the host check at
                // the top of the loop.
                connection.setInstanceFollowRedirects(false); connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // The server may still send gzip anyway, so the body is sniffed for the gzip magic
                // bytes 0x1f 0x8b below.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (post != null) {
                    connection.setRequestMethod("POST"); connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Referer", HaoSource.BASE + "/");
                    connection.setFixedLengthStreamingMode(post.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(post); }
                }
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("影片地址不可用");
                    // Resolving against the current URL handles relative Location values.
                    url = new URL(url, location);
                    // 301, 302 and 303 continue as a GET, so the form body is dropped; 307 and 308
                    // resend it unchanged.
                    if (status == 301 || status == 302 || status == 303) post = null;
                    continue;
                }
                if (status != 200) throw new IOException("影片详情暂不可用");
                byte[] data = read(connection.getInputStream());
                if (data.length > 1 && (data[0] & 255) == 31 && (data[1] & 255) == 139) data = read(new GZIPInputStream(new ByteArrayInputStream(data)));
                // ISO-8859-1 maps each byte to one char, so the first 1500 bytes can be scanned
                // for a charset declaration without decoding errors. Without a UTF-8 declaration
                // the page is decoded as GB18030.
                String prefix = new String(data, 0, Math.min(1500, data.length), "ISO-8859-1").toLowerCase(Locale.ROOT);
                String charset = prefix.matches("(?s).*charset[=\\s\"']+utf-8.*") ? "UTF-8" : "GB18030";
                return new String(data, charset);
            } finally { connection.disconnect(); active = null; }
        }
        throw new IOException("影片地址跳转过多");
    }

    String fetch(String path) throws IOException {
        if (!HaoSource.detailPath(path)) throw new IOException("影片地址不可用");
        return request(path, null);
    }

    String browse(String path) throws IOException {
        if (!DiscoverySource.browsePath(path) && !LatestCatalog.path(path)) throw new IOException("片单地址不可用");
        return request(path, null);
    }

    String catalog(String path) throws IOException {
        if (!TitleCatalog.path(path)) throw new IOException("词库地址不可用");
        return request(path, null);
    }

    String search(String title) throws IOException {
        if (title.trim().isEmpty() || title.length() > 100) throw new IOException("片名不可用");
        // The length limit uses the untrimmed title, but the trimmed title is sent, encoded in
        // GB18030 to match the form's charset.
        String query = "show=title&tempid=1&keyboard=" + URLEncoder.encode(title.trim(), "GB18030") + "&tbname=article&x=0&y=0";
        return request("/e/search/index.php", query.getBytes("US-ASCII"));
    }

    /**
     * Disconnecting the active connection interrupts a blocking read in request, and the closed
     * flag stops any further hops.
     */
    @Override public void close() { closed = true; HttpURLConnection connection = active; if (connection != null) connection.disconnect(); }
}
