/*
 * The caller counts misses; these helpers give the wait and the stop point.
 */
package local.zidooprobe;

// 离线文件尚不可读时复查，退避时间封顶。
final class PreparationPolicy {
    private static final long STARTING_MISSING_MILLIS = 2500;
    private static final long CAPPED_MISSING_MILLIS = 30000;

    static boolean stopMissing(int misses) {
        return misses >= 5;
    }

    /**
     * Misses 0 to 3 wait 2500, 5000, 10000 and 20000 ms; four or more hit the 30000 cap.
     */
    static long missingDelay(int misses) {
        return Math.min(CAPPED_MISSING_MILLIS,
                STARTING_MISSING_MILLIS << Math.min(4, Math.max(0, misses)));
    }

    static boolean resumable(String state) {
        return "preparing".equals(state) || "waiting".equals(state);
    }
}
