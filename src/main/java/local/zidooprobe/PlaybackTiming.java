/*
 * Picks the delay before the next poll. Failures back off (1 → 2 s, 2 → 4 s, 3 → 8 s, more → 12 s
 * cap); otherwise it is 1 s for the first 30 s, 2.5 s up to 2 min, then 5 s.
 */
package local.zidooprobe;

final class PlaybackTiming {
    static long pollDelay(long elapsedMillis, int consecutiveFailures) {
        if (consecutiveFailures > 0) {
            return Math.min(12_000L, 2_000L << Math.min(3, consecutiveFailures - 1));
        }
        return elapsedMillis < 30_000L ? 1_000L
            : elapsedMillis < 120_000L ? 2_500L : 5_000L;
    }

    static long pollDelay(long elapsedMillis, int consecutiveFailures, int tickets) {
        long normal = pollDelay(elapsedMillis, consecutiveFailures);
        // More tickets raise a floor: over 1 gives 10 s, over 5 gives 30 s.
        long floor = tickets > 5 ? 30_000L : tickets > 1 ? 10_000L : 0L;
        return Math.max(normal, floor);
    }
}
