/*
 * Decides when a title refresh runs: a recent attempt blocks it for 30 minutes; otherwise it is
 * due with no success recorded, a clock earlier than the last success, or the interval passed.
 */
package local.zidooprobe;

final class TitleRefresh {
    static final long DAY = 24 * 60 * 60 * 1000L;
    static final long RETRY = 30 * 60 * 1000L;

    static boolean cooling(long lastAttempt, long now) {
        // A clock earlier than lastAttempt ends cooling, e.g. attempt 1000 and now 500.
        return lastAttempt > 0 && now >= lastAttempt && now - lastAttempt < RETRY;
    }

    static boolean due(long lastSuccess, long lastAttempt, long now) {
        return due(lastSuccess, lastAttempt, now, DAY);
    }

    static boolean due(long lastSuccess, long lastAttempt, long now, long interval) {
        return !cooling(lastAttempt, now)
                && (lastSuccess <= 0 || now < lastSuccess || now - lastSuccess >= interval);
    }
}
