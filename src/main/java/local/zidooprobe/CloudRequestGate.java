/*
 * Serializes outgoing cloud requests through a fair lock, starting them at least intervalMs apart.
 * After a throttling or refusal response it blocks further requests for a cooling period. Callers
 * pair enter() with leave() and hold the lock across the request, and statistics() reports request
 * and blocked counts plus the remaining cooldown seconds.
 */
package local.zidooprobe;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

final class CloudRequestGate {
  private final ReentrantLock lock = new ReentrantLock(true);
  private final long intervalMs;
  private final AtomicLong requests = new AtomicLong();
  private final AtomicLong blocked = new AtomicLong();
  private long nextStart;
  private volatile long coolUntil;

  CloudRequestGate(long intervalMs) {
    this.intervalMs = intervalMs;
  }

  /**
   * Monotonic milliseconds, so nextStart and coolUntil are unaffected by wall-clock changes.
   */
  private static long now() {
    return System.nanoTime() / 1_000_000L;
  }

  static long retrySeconds(String header, long nowMs) {
    if (header != null) {
      header = header.trim();
      try {
        // A numeric header below 60 is raised to 60, e.g. "30" gives 60 and "120" gives 120.
        if (header.matches("[0-9]{1,18}")) return Math.max(60, Long.parseLong(header));
      } catch (NumberFormatException ignored) {
      }
      try {
        DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        format.setLenient(false);
        // An HTTP date becomes seconds from now, rounded up, so a date 90500 ms ahead gives 91.
        return Math.max(60, (format.parse(header).getTime() - nowMs + 999) / 1000);
      } catch (ParseException ignored) {
      }
    }
    return 60;
  }

  // On success the lock stays held until the matching leave() call.
  void enter() throws InterruptedException, CoolingDown {
    lock.lockInterruptibly();
    try {
      long cool = coolUntil - now();
      if (cool > 0) {
        blocked.incrementAndGet();
        // Rounds the remaining milliseconds up, so 1500 ms reports 2 seconds.
        throw new CoolingDown(cool / 1000 + (cool % 1000 == 0 ? 0 : 1));
      }
      long wait = nextStart - now();
      if (wait > 0) Thread.sleep(wait);
      // Catches an interrupt flag that was set when no sleep happened.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      nextStart = now() + intervalMs;
      requests.incrementAndGet();
    } catch (Throwable error) {
      lock.unlock();
      throw error;
    }
  }

  void leave(int code, String retryAfter) {
    try {
      if (code == 429 || code == 401 || code == 403 || (code == 503 && retryAfter != null)) {
        long seconds = retrySeconds(retryAfter, System.currentTimeMillis());
        // Clamps to Long.MAX_VALUE instead of overflowing on huge delays.
        long delay = seconds > Long.MAX_VALUE / 1_000L ? Long.MAX_VALUE : seconds * 1_000L;
        long now = now();
        coolUntil = delay > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + delay;
      }
    } finally {
      lock.unlock();
    }
  }

  long[] statistics() {
    long cool = Math.max(0, coolUntil - now());
    return new long[] {requests.get(), blocked.get(), cool / 1000 + (cool % 1000 == 0 ? 0 : 1)};
  }

  static final class CoolingDown extends IOException {
    final long seconds;

    CoolingDown(long seconds) {
      super("115 暂时限制访问，请稍后再试");
      this.seconds = seconds;
    }
  }
}
