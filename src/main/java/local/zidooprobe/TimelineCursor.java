/*
 * Tracks a pending seek target apart from playback. begin activates it at a clamped position, scan
 * steps a signed speed gear, advance moves the target by that speed, and reset deactivates; target
 * -1 means inactive.
 */
package local.zidooprobe;

final class TimelineCursor {
    private long target = -1;
    private int gear;
    private boolean resume;

    boolean active() {
        return target >= 0;
    }

    boolean begin(long position, long duration, boolean resume) {
        // An unknown duration refuses to start; an already active cursor keeps its target and
        // resume flag.
        if (duration <= 0) return false;
        if (!active()) {
            target = PlayerPosition.clamp(position, duration);
            this.resume = resume;
        }
        return true;
    }

    int gear() {
        return gear;
    }

    void position(long position, long duration) {
        if (active()) {
            target = PlayerPosition.clamp(position, duration);
            // An outside position sync moves the target and stops scanning.
            gear = 0;
        }
    }

    void reset() {
        target = -1;
        gear = 0;
        resume = false;
    }

    boolean resume() {
        return resume;
    }

    void advance(long elapsed, long duration) {
        if (!active() || elapsed <= 0) return;
        // Elapsed is capped at 250 ms; seconds per second times milliseconds gives milliseconds,
        // e.g. gear 2 gives 30 × 100 ms = +3000 ms.
        target = PlayerPosition.clamp(target
                + secondsPerSecond() * Math.min(250, elapsed), duration);
        // Reaching 0 or one second before the end stops scanning.
        if (target == 0 || target == Math.max(0, duration - 1000)) gear = 0;
    }

    void scan(int direction) {
        if (!active() || (direction != -1 && direction != 1)) return;
        // The same direction raises the magnitude up to 4; the opposite direction or gear 0 sets
        // ±1, e.g. gear 2 with scan(1) gives 3, gear 3 with scan(-1) gives -1.
        gear = gear * direction > 0 ? direction * Math.min(4, Math.abs(gear) + 1) : direction;
    }

    int secondsPerSecond() {
        if (gear == 0) return 0;
        int[] speeds = {10, 30, 60, 120};
        return speeds[Math.abs(gear) - 1] * (gear > 0 ? 1 : -1);
    }

    long target() {
        return target;
    }
}
