package local.zidooprobe;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlaybackRelay implements Closeable {
    /**
     * Supplies upstream connections: open gets a single Range value (null for the whole file) and
     * GET or HEAD, release disposes of a connection, and the two counters are added into summary
     * and statistics.
     */
    interface Upstream {
        HttpURLConnection open(String range, String method) throws Exception;
        default long refreshes() {
            return 0;
        }
        default long failures() {
            return 0;
        }
        default void release(HttpURLConnection connection) {
            connection.disconnect();
        }
        default void close() {
        }
    }

    /**
     * Marks a bad or inconsistent upstream reply; it is not a transient failure, so it is never
     * retried, and failed records its message rather than its class name.
     */
    private static final class BadResponse extends IOException {
        BadResponse(String message) {
            super(message);
        }
    }

    /**
     * Read by the accept loop, the copy loops and every retry; once close sets it, threads that
     * wake up because their sockets were closed stop quietly instead of recording errors.
     */
    private volatile boolean closed;
    private final Upstream upstream;
    private final String mime;
    private final String encodedName;
    private final String route;
    private final String decodedRoute;
    private final ServerSocket server;
    /**
     * Both sets track what may be blocked in I/O, so that close can break those calls from another
     * thread.
     */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
    /**
     * Four workers plus eight queued tasks allow at most twelve player sockets in flight; beyond
     * that execute rejects the task and the socket is closed unanswered.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8));
    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong bytes = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    private final AtomicLong retries = new AtomicLong();
    private final AtomicLong recoveries = new AtomicLong();
    /**
     * Counts bytes read from upstream, while bytes counts bytes actually written to the player;
     * they differ when a write fails after a read.
     */
    private final AtomicLong downloaded = new AtomicLong();
    private volatile int lastCode;
    private volatile String error = "无";
    private volatile long mediaSize;
    /**
     * Updated on each accepted request and on each chunk sent, so idleMillis measures time without
     * player activity.
     */
    private volatile long touched = System.currentTimeMillis();

    PlaybackRelay(String videoUrl, String fileName) throws IOException {
        this(fileName, new PlaybackSource(videoUrl, null));
    }

    /**
     * A random UUID path segment makes the address hard to guess. route holds the percent-encoded
     * name for address(), and decodedRoute holds the plain name for matchesRoute, which compares
     * decoded paths. For example, "a b.MKV" gives encodedName "a%20b.MKV" and mime
     * video/x-matroska; the '+' that URLEncoder uses for a space is replaced because a URI path
     * would not decode it back to a space.
     */
    PlaybackRelay(String fileName, Upstream upstream) throws IOException {
        this.upstream = upstream;
        String file = fileName(fileName);
        mime = mime(extension(file));
        encodedName = URLEncoder.encode(file, "UTF-8").replace("+", "%20");
        String token = "/" + UUID.randomUUID() + "/";
        route = token + encodedName;
        decodedRoute = token + file;
        // Port 0 lets the system choose a free port, the backlog is 8, and binding to loopback
        // keeps the relay off the network.
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!closed) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    try {
                        pool.execute(() -> serve(client));
                    } catch (RejectedExecutionException error) {
                        clients.remove(client);
                        client.close();
                    }
                } catch (IOException error) {
                    // An IOException after close is the expected way accept is unblocked, so it is
                    // recorded only while the relay is open.
                    if (!closed) {
                        PlaybackRelay.this.error = "监听中断";
                    }
                }
            }
        }, "video-loopback");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Same as the full overload, with hooks that do nothing.
     */
    static HttpURLConnection openVideo(String address, String range, String method) throws Exception {
        return openVideo(address, range, method, connection -> {
        }, connection -> {
        });
    }

    // Redirects are followed by hand so every hop is checked and https is never downgraded
    static HttpURLConnection openVideo(String address, String range, String method,
            Consumer<HttpURLConnection> prepare, Consumer<HttpURLConnection> discarded) throws Exception {
        URL url = new URL(address);
        // The loop makes at most four requests, so three redirects are followed; a fourth redirect
        // reply ends the loop and throws.
        for (int redirects = 0; redirects <= 3; redirects++) {
            // The check runs on every hop, including the first address, so a redirect cannot lead
            // outside the allowed hosts.
            if (!VideoProbe.allowed(url)) {
                throw new IOException("域名不在允许范围");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // prepare runs before the fixed settings below, so those settings win over
                // anything prepare sets for the same properties.
                prepare.accept(connection);
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setUseCaches(false);
                connection.setRequestMethod(method);
                connection.setRequestProperty("User-Agent", "");
                // Asking for the identity encoding keeps byte ranges and Content-Length in raw
                // file bytes, which Body then verifies.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (range != null) {
                    connection.setRequestProperty("Range", range);
                }
                // Sends the request; every status other than the five redirect codes, errors
                // included, is returned to the caller to judge.
                int code = connection.getResponseCode();
                if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) {
                    return connection;
                }
                String location = connection.getHeaderField("Location");
                if (location == null) {
                    throw new IOException("缺少跳转地址");
                }
                // A relative Location is resolved against the current hop.
                URL next = new URL(url, location);
                if (url.getProtocol().equals("https") && !next.getProtocol().equals("https")) {
                    throw new IOException("跳转降级");
                }
                connection.disconnect();
                discarded.accept(connection);
                url = next;
            } catch (Exception error) {
                connection.disconnect();
                discarded.accept(connection);
                throw error;
            }
        }
        throw new IOException("跳转次数过多");
    }

    /**
     * Replaces slashes, backslashes and control characters with '_' and falls back to a default
     * name for empty, "." or "..". Names over 240 code points are cut to 230 code points, and an
     * extension of up to six characters is kept: a 300-character "x…x.mkv" becomes 230 characters
     * plus ".mkv". Counting code points avoids splitting a surrogate pair.
     */
    static String fileName(String value) {
        String name = value == null ? "" : value.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = "影片.bin";
        }
        if (name.codePointCount(0, name.length()) > 240) {
            int dot = name.lastIndexOf('.');
            String suffix = dot < 0 || name.length() - dot > 7 ? "" : name.substring(dot);
            name = name.substring(0, name.offsetByCodePoints(0, 230)) + suffix;
        }
        return name;
    }

    /**
     * Yields the lower-cased text after the last dot when it is one to six ASCII letters or
     * digits, and otherwise "bin": "Movie.MKV" gives "mkv", while "a." and "noext" both give
     * "bin".
     */
    static String extension(String file) {
        int dot = file.lastIndexOf('.');
        String value = dot < 0 ? "bin" : file.substring(dot + 1).toLowerCase(Locale.ROOT);
        return value.matches("[a-z0-9]{1,6}") ? value : "bin";
    }

    /**
     * Only the listed extensions get a video type; anything else, including "bin", is sent as
     * application/octet-stream.
     */
    static String mime(String value) {
        if (value.equals("mp4") || value.equals("m4v")) {
            return "video/mp4";
        }
        if (value.equals("mkv")) {
            return "video/x-matroska";
        }
        if (value.equals("ts") || value.equals("m2ts")) {
            return "video/mp2t";
        }
        if (value.equals("mov")) {
            return "video/quicktime";
        }
        if (value.equals("avi")) {
            return "video/x-msvideo";
        }
        return "application/octet-stream";
    }

    String address() {
        return "http://127.0.0.1:" + server.getLocalPort() + route;
    }

    /**
     * Works only while the relay is open and only when the upstream is a PlaybackSource; otherwise
     * it throws an IOException.
     */
    String castAddress() throws IOException {
        if (closed || !(upstream instanceof PlaybackSource)) {
            throw new IOException("没有直连片源");
        }
        return ((PlaybackSource) upstream).castAddress();
    }

    String contentType() {
        return mime;
    }

    /**
     * Stays 0 until some 200 or 206 reply reports a known total size.
     */
    long fileSize() {
        return mediaSize;
    }

    long idleMillis() {
        return System.currentTimeMillis() - touched;
    }

    /**
     * The error count adds the upstream's own failures to this relay's count, the same sum that
     * statistics reports.
     */
    String summary() {
        return "本机通道：请求 " + requests.get() + " 次，视频服务器 HTTP " + lastCode
                + "\n已向播放器发送 " + bytes.get() + " 字节；续接成功 " + recoveries.get()
                + " 次，地址刷新 " + upstream.refreshes() + " 次；异常记录 "
                + (errors.get() + upstream.failures()) + " 次；最近通道异常：" + error;
    }

    private void serve(Socket client) {
        InputStream in = null;
        OutputStream out = null;
        HttpURLConnection upstreamConnection = null;
        boolean responseStarted = false;
        try {
            // The timeout applies to reads from the player, so a client that never finishes its
            // request line is dropped after 10 seconds.
            client.setSoTimeout(10000);
            in = new BufferedInputStream(client.getInputStream());
            out = client.getOutputStream();
            String[] start = line(in).split(" ", 3);
            // The && binds tighter, so the request is refused when the line lacks three parts, the
            // path is wrong, or the method is neither GET nor HEAD; shape and path errors get 404,
            // and a wrong method gets 405.
            if (start.length != 3 || !matchesRoute(start[1]) || !start[0].equals("GET") && !start[0].equals("HEAD")) {
                reply(out, start.length != 3 || !matchesRoute(start[1]) ? 404 : 405);
                return;
            }
            String range = null;
            int lines = 0;
            // At most 48 header lines are read; only Range is used, but every line must still have
            // a name before its colon.
            for (; lines < 48; lines++) {
                String value = line(in);
                if (value.isEmpty()) {
                    break;
                }
                int colon = value.indexOf(':');
                if (colon < 1) {
                    reply(out, 400);
                    return;
                }
                if (!value.substring(0, colon).equalsIgnoreCase("Range")) {
                    continue;
                }
                // A second Range header is treated as malformed rather than choosing between the
                // two.
                if (range != null) {
                    reply(out, 400);
                    return;
                }
                range = value.substring(colon + 1).trim();
                // Only one range in one of the forms "bytes=N-", "bytes=N-M" or "bytes=-N" is
                // accepted; multi-range requests get 416.
                if (!range.matches("bytes=(?:[0-9]{1,19}-[0-9]{0,19}|-[0-9]{1,19})")) {
                    reply(out, 416);
                    return;
                }
                try {
                    // Nineteen digits can still exceed Long.MAX_VALUE, and Body.number rejects
                    // those, so a value such as 9999999999999999999 gets 416 here instead of
                    // failing later.
                    for (String number : range.substring(6).split("-", -1)) {
                        if (!number.isEmpty()) {
                            Body.number(number);
                        }
                    }
                } catch (IOException malformed) {
                    reply(out, 416);
                    return;
                }
            }
            // No blank line within the header limit
            if (lines >= 48) {
                reply(out, 431);
                return;
            }
            // Only well-formed requests are counted and refresh touched.
            requests.incrementAndGet();
            touched = System.currentTimeMillis();
            // One budget covers the first open and every later resume of this request, so the
            // whole request gets three retries in total.
            Budget budget = new Budget();
            upstreamConnection = open(range, start[0], budget);
            if (closed) {
                return;
            }
            int code = upstreamConnection.getResponseCode();
            lastCode = code;
            if (code != 200 && code != 206) {
                if (code == 416) {
                    String contentRange = upstreamConnection.getHeaderField("Content-Range");
                    if (contentRange != null && contentRange.matches("bytes \\*/[0-9]+")) {
                        out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: " + contentRange
                                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII));
                        return;
                    }
                }
                // Other upstream 4xx and 5xx codes are forwarded and anything else becomes 502.
                // Retry-After is forwarded for 429, and for 503 only when the header is present.
                failed(new BadResponse("HTTP " + code));
                reply(out, code >= 400 && code < 600 ? code : 502,
                        code == 429 || code == 503 && upstreamConnection.getHeaderField("Retry-After") != null
                                ? CloudRequestGate.retrySeconds(upstreamConnection.getHeaderField("Retry-After"), System.currentTimeMillis()) : 0);
                return;
            }
            // Body throws BadResponse for non-video or inconsistent replies; since no header has
            // been written yet, the outer handler still answers 502.
            Body body = new Body(upstreamConnection, range);
            // The headers are built from scratch, not copied from upstream, and Connection: close
            // limits each socket to one request.
            StringBuilder headers = new StringBuilder("HTTP/1.1 " + code + (code == 206 ? " Partial Content" : " OK") + "\r\n");
            headers.append("Content-Type: ").append(mime).append("\r\nConnection: close\r\nCache-Control: no-store\r\n");
            headers.append("Content-Disposition: inline; filename*=UTF-8''").append(encodedName).append("\r\n");
            if (body.total > 0) {
                mediaSize = body.total;
            }
            // With an unknown length, no Content-Length is sent and the closing socket marks the
            // end of the body.
            if (body.length >= 0) {
                headers.append("Content-Length: ").append(body.length).append("\r\n");
            }
            if (code == 206) {
                // Built from the values Body has validated; an unknown total is written as "*".
                headers.append("Content-Range: bytes ").append(body.start).append('-').append(body.end).append('/')
                        .append(body.total < 0 ? "*" : body.total).append("\r\n");
            }
            if (code == 206 || "bytes".equalsIgnoreCase(upstreamConnection.getHeaderField("Accept-Ranges"))) {
                headers.append("Accept-Ranges: bytes\r\n");
            }
            byte[] header = headers.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII);
            write(out, header, header.length);
            // From here on no error status can be sent; later failures can only close the socket.
            responseStarted = true;
            if (start[0].equals("HEAD")) {
                return;
            }
            // The outer loop runs once per upstream connection, the first and each resume, and the
            // inner loop copies from it.
            byte[] buffer = new byte[65536];
            long copied = 0;
            boolean recovering = false;
            while (!closed) {
                InputStream payload = null;
                try {
                    payload = upstreamConnection.getInputStream();
                    while (!closed) {
                        // Stops once the declared length is sent, even if upstream would send
                        // more.
                        if (body.length >= 0 && copied >= body.length) {
                            return;
                        }
                        // The read is capped at the bytes still owed: with length 100000 and 65536
                        // copied, at most 34464 bytes are requested.
                        int requested = body.length < 0 ? buffer.length : (int) Math.min(buffer.length,
                                body.length - copied);
                        int count = payload.read(buffer, 0, requested);
                        if (count > 0) {
                            downloaded.addAndGet(count);
                        }
                        // End of stream is normal only when the length is unknown or fully sent;
                        // otherwise the EOFException counts as transient and leads to a resume.
                        if (count < 0) {
                            if (body.length < 0 || copied >= body.length) {
                                return;
                            }
                            throw new EOFException();
                        }
                        if (count != 0) {
                            write(out, buffer, count);
                            copied += count;
                            bytes.addAndGet(count);
                            touched = System.currentTimeMillis();
                            // A resume counts as recovered only after the new connection has
                            // delivered data.
                            if (recovering) {
                                recoveries.incrementAndGet();
                                recovering = false;
                            }
                        }
                    }
                    return;
                } catch (Exception downloadError) {
                    release(upstreamConnection);
                    upstreamConnection = null;
                    // Without a known length there is no end offset to resume toward, so the error
                    // is rethrown.
                    if (body.length < 0 || !retry(downloadError, budget)) {
                        throw downloadError;
                    }
                    if (closed) {
                        return;
                    }
                    // Resume the transfer where the player's stream stopped
                    String continuation = "bytes=" + (body.start + copied) + "-" + body.end;
                    upstreamConnection = open(continuation, "GET", budget);
                    lastCode = upstreamConnection.getResponseCode();
                    // A resume must come back as a partial reply; a 200 would restart the file
                    // from byte zero.
                    if (lastCode != 206) {
                        throw new BadResponse("续接 HTTP " + lastCode);
                    }
                    // The original body is kept, so each later resume is checked against the first
                    // reply.
                    body.continuation(new Body(upstreamConnection, continuation), copied, lastCode);
                    recovering = true;
                } finally {
                    if (payload != null) {
                        try {
                            payload.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } catch (ClientGone ignored) {
        } catch (Exception error) {
            if (!closed) {
                failed(error);
                // An error status is sent only if no response header was written: 429 with the
                // upstream's wait time when throttled, otherwise 502.
                if (!responseStarted && out != null) {
                    try {
                        reply(out, error instanceof PlaybackSource.Throttled ? 429 : 502,
                                error instanceof PlaybackSource.Throttled
                                        ? ((PlaybackSource.Throttled) error).seconds : 0);
                    } catch (IOException ignored) {
                    }
                }
            }
        } finally {
            // Runs on every path; release accepts null, so it works whether or not a connection is
            // still open.
            clients.remove(client);
            release(upstreamConnection);
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Opens through the upstream and retries transient failures within the shared budget. Each
     * connection joins connections before getResponseCode is called, so close can disconnect it
     * while it is blocked. Calling getResponseCode here makes connect and read errors surface
     * inside this retry loop. If the relay closes, InterruptedException ends the request, and
     * serve does not record it because closed is set.
     */
    private HttpURLConnection open(String range, String method, Budget budget) throws Exception {
        while (!closed) {
            HttpURLConnection connection = null;
            try {
                connection = upstream.open(range, method);
                connections.add(connection);
                if (closed) {
                    throw new InterruptedException();
                }
                connection.getResponseCode();
                return connection;
            } catch (Exception error) {
                release(connection);
                if (!retry(error, budget)) {
                    throw error;
                }
            }
        }
        throw new InterruptedException();
    }

    /**
     * Removes the connection from tracking before the upstream disposes of it, so close does not
     * disconnect it a second time.
     */
    private void release(HttpURLConnection connection) {
        if (connection != null) {
            connections.remove(connection);
            upstream.release(connection);
        }
    }

    /**
     * Waits 250, 750 and then 1500 ms before the first, second and third retry. The used >= 3
     * check keeps the index inside the array. The result is false if the relay closed during the
     * wait, and the interrupt from shutdownNow ends the wait with InterruptedException.
     */
    private boolean retry(Exception error, Budget budget) throws InterruptedException {
        if (closed || !transientFailure(error) || budget.used >= 3) {
            return false;
        }
        failed(error);
        retries.incrementAndGet();
        Thread.sleep(new long[]{250, 750, 1500}[budget.used++]);
        return !closed;
    }

    /**
     * Only network-level failures are retried; BadResponse, ClientGone and other IOExceptions are
     * not.
     */
    private static boolean transientFailure(Exception error) {
        return error instanceof SocketTimeoutException || error instanceof SocketException
                || error instanceof EOFException || error instanceof ProtocolException;
    }

    /**
     * Failures are ignored after close, so teardown does not fill the counters.
     */
    private void failed(Exception error) {
        if (!closed) {
            errors.incrementAndGet();
            this.error = error instanceof BadResponse ? error.getMessage() : error.getClass().getSimpleName();
        }
    }

    private static void reply(OutputStream stream, int code) throws IOException {
        reply(stream, code, 0);
    }

    /**
     * The reason phrase is always "Error" and the body is empty; Retry-After is added only when
     * seconds is positive.
     */
    private static void reply(OutputStream stream, int code, long seconds) throws IOException {
        stream.write(("HTTP/1.1 " + code + " Error\r\n"
                + (seconds > 0 ? "Retry-After: " + seconds + "\r\n" : "")
                + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        stream.flush();
    }

    /**
     * Accepts only a plain path: absolute forms, an authority, a query or a fragment all fail. The
     * path is compared after percent-decoding, so "/<token>/a%20b.mkv" matches a decodedRoute of
     * "/<token>/a b.mkv".
     */
    private boolean matchesRoute(String target) {
        try {
            URI uri = new URI(target);
            return !uri.isAbsolute() && uri.getRawAuthority() == null && uri.getRawQuery() == null
                    && uri.getRawFragment() == null && decodedRoute.equals(uri.getPath());
        } catch (URISyntaxException error) {
            return false;
        }
    }

    /**
     * Reads bytes up to LF, decodes them as US-ASCII and removes every CR. A line over 4096 bytes
     * throws, and end of stream before LF throws EOFException, so a truncated request never
     * parses.
     */
    private static String line(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (true) {
            int value = stream.read();
            if (value == -1) {
                throw new EOFException();
            }
            if (value == '\n') {
                return new String(output.toByteArray(), StandardCharsets.US_ASCII).replace("\r", "");
            }
            if (output.size() >= 4096) {
                throw new IOException("请求头过大");
            }
            output.write(value);
        }
    }

    /**
     * Turns every write failure into ClientGone, so serve can tell a departed player apart from an
     * upstream failure.
     */
    private static void write(OutputStream stream, byte[] data, int length) throws ClientGone {
        try {
            stream.write(data, 0, length);
        } catch (IOException error) {
            throw new ClientGone();
        }
    }

    /**
     * The flag is set first so that threads woken below stop silently. Closing the server unblocks
     * accept, closing clients and connections unblocks reads in the workers, and shutdownNow
     * interrupts any retry sleep.
     */
    @Override
    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
        for (HttpURLConnection connection : connections) {
            connection.disconnect();
        }
        upstream.close();
        pool.shutdownNow();
    }

    private static final class ClientGone extends IOException {
    }

    long downloadedBytes() {
        return downloaded.get();
    }

    /**
     * Seven entries in order: requests, bytes sent, last upstream code, errors including upstream
     * failures, retries, recoveries and address refreshes.
     */
    long[] statistics() {
        return new long[]{requests.get(), bytes.get(), lastCode, errors.get() + upstream.failures(),
                retries.get(), recoveries.get(), upstream.refreshes()};
    }

    /**
     * Retries used by one request; each request runs on a single worker thread, so the field needs
     * no synchronization.
     */
    private static final class Budget {
        int used;
    }

    /**
     * A validated view of an upstream 200 or 206 reply: start and end are inclusive offsets, and
     * total and length are -1 when unknown.
     */
    private static final class Body {
        final long start;
        final long end;
        final long total;
        final long length;
        final String etag;
        final String modified;

        /**
         * Rejects text or JSON content types and any encoding other than identity. A 206 reply
         * must carry a well-formed Content-Range that agrees with Content-Length and with the
         * range that was asked for. A 200 reply to a ranged request is accepted as the whole file.
         */
        Body(HttpURLConnection connection, String requestedRange) throws IOException {
            String type = VideoProbe.safeType(connection.getContentType());
            String encoding = connection.getHeaderField("Content-Encoding");
            if (type.startsWith("text/") || type.contains("json")) {
                throw new BadResponse("响应不是视频");
            }
            if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                throw new BadResponse("响应编码异常");
            }
            long contentLength = number(connection.getHeaderField("Content-Length"));
            if (connection.getResponseCode() == 206) {
                String range = connection.getHeaderField("Content-Range");
                Matcher match = Pattern.compile("bytes ([0-9]+)-([0-9]+)/(\\*|[0-9]+)")
                        .matcher(range == null ? "" : range);
                if (!match.matches()) {
                    throw new BadResponse("缺少视频范围");
                }
                start = number(match.group(1));
                end = number(match.group(2));
                total = match.group(3).equals("*") ? -1 : number(match.group(3));
                // Rejecting end == Long.MAX_VALUE keeps end - start + 1 from overflowing.
                if (start < 0 || end < start || end == Long.MAX_VALUE || total >= 0 && end >= total) {
                    throw new BadResponse("视频范围异常");
                }
                long rangeLength = end - start + 1;
                if (contentLength >= 0 && contentLength != rangeLength) {
                    throw new BadResponse("视频长度不一致");
                }
                length = rangeLength;
                // A partial reply to a request without a range is treated as an error.
                if (requestedRange == null) {
                    throw new BadResponse("非预期分段响应");
                }
                String[] parts = requestedRange.substring(6).split("-", -1);
                // For a suffix request, bytes=-500 against total 2000 must answer 1500-1999, and
                // against total 300 it must answer 0-299.
                if (parts[0].isEmpty()) {
                    long suffix = number(parts[1]);
                    if (total < 0 || suffix <= 0 || start != Math.max(0, total - suffix) || end != total - 1) {
                        throw new BadResponse("视频尾部范围不一致");
                    }
                } else {
                    // The start must match exactly. With an explicit end and a known total, the
                    // end must be the smaller of the two: bytes=100-199 against total 150 must end
                    // at 149. An open end with a known total must reach total - 1. With an unknown
                    // total, any end up to the requested one is allowed.
                    long requestedStart = number(parts[0]);
                    long requestedEnd = parts[1].isEmpty() ? -1 : number(parts[1]);
                    if (start != requestedStart || requestedEnd >= 0
                            && (end > requestedEnd || total >= 0 && end != Math.min(requestedEnd, total - 1))
                            || requestedEnd < 0 && total >= 0 && end != total - 1) {
                        throw new BadResponse("视频起止位置不一致");
                    }
                }
            } else {
                // A full reply covers bytes 0 to length - 1; without a Content-Length, end, total
                // and length are all -1.
                start = 0;
                end = contentLength < 0 ? -1 : contentLength - 1;
                total = contentLength;
                length = contentLength;
            }
            String value = connection.getHeaderField("ETag");
            // Weak ETags do not promise identical bytes, so only strong ones are kept for
            // comparison when resuming.
            etag = value == null || value.startsWith("W/") ? null : value;
            modified = connection.getHeaderField("Last-Modified");
        }

        /**
         * A missing header gives -1. Otherwise the value must be 1 to 19 digits that fit in a
         * long, so "", "-5" and 9999999999999999999 all throw BadResponse.
         */
        static long number(String value) throws IOException {
            if (value == null) {
                return -1;
            }
            try {
                if (!value.matches("[0-9]{1,19}")) {
                    throw new NumberFormatException();
                }
                return Long.parseLong(value);
            } catch (NumberFormatException error) {
                throw new BadResponse("视频长度格式异常");
            }
        }

        /**
         * The resumed piece must begin exactly at start + sent and share the end, the known total,
         * the strong ETag and Last-Modified. Example: start 0, sent 4096, end 9999 requires
         * 4096-9999.
         */
        void continuation(Body next, long sent, int code) throws IOException {
            if (code != 206 || next.start != start + sent || next.end != end
                    || total >= 0 && next.total != total
                    || etag != null && !etag.equals(next.etag)
                    || modified != null && !modified.equals(next.modified)) {
                throw new BadResponse("续接视频范围或文件已改变");
            }
        }
    }

}
