/*
 * Serves HTTP connections to a video address for a relay. open reads the current address and its
 * generation together, connects, and on a 401, 403 or 410 asks the refresher once for a new
 * address and reconnects. refresh runs under a lock and uses the generation counter so that
 * concurrent callers trigger a single refresh; attempts are spaced at least a minute apart.
 * Throttling answers set a cooldown during which connect throws Throttled. Each live connection is
 * kept in a set so close can abort requests still in flight.
 */
package local.zidooprobe;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class PlaybackSource implements PlaybackRelay.Upstream {
    interface Refresher {
        String refresh() throws Exception;
    }

    private final Object refreshLock = new Object();
    private final Refresher refresher;
    private final Opener opener;
    /**
     * Connections that are open right now; close disconnects all of them.
     */
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();
    private final AtomicLong refreshed = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private volatile String address;
    /**
     * Bumped on each successful refresh and guarded by refreshLock, so a caller can tell whether
     * the address changed since it read it.
     */
    private long generation;
    private boolean attempted;
    private long lastAttempt;
    private volatile boolean closed;
    /**
     * Monotonic milliseconds before which no new request is made.
     */
    private volatile long coolUntil;

    PlaybackSource(String address, Refresher refresher) {
        this(address, refresher, PlaybackRelay::openVideo);
    }

    PlaybackSource(String address, Refresher refresher, Opener opener) {
        this.address = address;
        this.refresher = refresher;
        this.opener = opener;
    }

    private void check() throws InterruptedIOException {
        if (closed || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("播放已结束");
    }

    private HttpURLConnection connect(String address, String range,
            String method) throws Exception {
        check();
        long now = System.nanoTime() / 1_000_000L;
        long wait = coolUntil - now;
        // The remaining wait is rounded up to whole seconds: 1500 ms gives 2, 2000 ms gives 2.
        if (wait > 0) throw new Throttled(wait / 1_000 + (wait % 1_000 == 0 ? 0 : 1));
        // Track the connection as soon as it exists so close() can abort it mid-request.
        HttpURLConnection connection = opener.open(address, range, method, item -> {
            connections.add(item);
            if (closed) {
                // If close won the race while the opener registered the connection, it is dropped
                // at once and the open is aborted.
                item.disconnect(); connections.remove(item);
                throw new CancellationException();
            }
        }, connections::remove);
        // close may run after the opener returns, so the connection is checked again before it is
        // handed out.
        if (closed) {
            release(connection);
            throw new InterruptedIOException("播放已结束");
        }
        return connection;
    }

    private void cool(String value) {
        long wait = CloudRequestGate.retrySeconds(value, System.currentTimeMillis());
        long current = System.nanoTime() / 1_000_000L;
        // Guards the millisecond conversion and the addition against overflow by clamping to
        // Long.MAX_VALUE.
        coolUntil = wait <= (Long.MAX_VALUE - current) / 1_000L
            ? current + wait * 1_000L : Long.MAX_VALUE;
    }

    private static boolean expired(int code) {
        return code == 401 || code == 403 || code == 410;
    }

    /**
     * Returns true when a newer address is available, and false when there is no refresher or the
     * last attempt was under a minute ago. A failing refresher or an empty result starts a
     * cooldown and throws.
     */
    private boolean refresh(long observed) throws Exception {
        synchronized (refreshLock) {
            check();
            // Another caller already refreshed since this address was read.
            if (generation != observed) return true;
            if (refresher == null) return false;
            long now = System.nanoTime();
            // The first attempt always goes ahead; later ones need a full minute since the
            // previous one.
            if (attempted && now - lastAttempt < TimeUnit.MINUTES.toNanos(1)) return false;
            attempted = true; lastAttempt = now;
            String value;
            try {
                value = refresher.refresh();
            } catch (Exception ignored) {
                cool(null);
                throw new IOException("播放地址刷新失败");
            }
            // The refresh call can be slow, so closure during it is checked before the result is
            // stored.
            check();
            if (value == null || value.isEmpty()) {
                cool(null);
                throw new IOException("播放地址暂不可用");
            }
            address = value; generation++; refreshed.incrementAndGet();
            return true;
        }
    }

    /**
     * Hands out the current address unless the source is closed.
     */
    String castAddress() throws IOException {
        if (closed) throw new IOException("播放已结束");
        return address;
    }

    @Override public void close() {
        // closed is set before disconnecting so any connect in progress also sees it and aborts.
        closed = true;
        for (HttpURLConnection connection : connections) connection.disconnect();
        connections.clear();
    }

    @Override public long failures() { return failed.get(); }

    @Override public HttpURLConnection open(String range,
            String method) throws Exception {
        String addressNow;
        long generationNow;
        synchronized (refreshLock) {
            // Address and generation are read under the lock so they describe the same refresh.
            check(); addressNow = address; generationNow = generation;
        }
        HttpURLConnection connection = null;
        try {
            connection = connect(addressNow, range, method);
            if (expired(connection.getResponseCode())) {
                failed.incrementAndGet();
                if (refresh(generationNow)) {
                    release(connection);
                    // The retry reads the field again, picking up the address written by this
                    // refresh or by another caller's.
                    connection = connect(address, range, method);
                    // A second expiry is only counted; there is no further retry.
                    if (expired(connection.getResponseCode())) failed.incrementAndGet();
                }
            }
            int code = connection.getResponseCode();
            // Expiry, 429, and 503 with Retry-After all start a cooldown; the header may be
            // absent, and the null value goes to retrySeconds as well.
            if (expired(code) || code == 429
                    || code == 503 && connection.getHeaderField("Retry-After") != null)
                cool(connection.getHeaderField("Retry-After"));
            return connection;
        } catch (Exception error) {
            // Any failure releases the connection so it neither leaks nor stays in the tracked
            // set.
            if (connection != null) release(connection);
            throw error;
        }
    }

    @Override public long refreshes() { return refreshed.get(); }

    @Override public void release(HttpURLConnection connection) {
        connections.remove(connection);
        connection.disconnect();
    }

    interface Opener {
        HttpURLConnection open(String address, String range, String method,
            Consumer<HttpURLConnection> registered,
            Consumer<HttpURLConnection> unregistered) throws Exception;
    }

    /**
     * Carries the cooldown left, rounded up to whole seconds.
     */
    static final class Throttled extends IOException {
        final long seconds;

        Throttled(long seconds) {
            super("视频服务器限制访问");
            this.seconds = seconds;
        }
    }
}
