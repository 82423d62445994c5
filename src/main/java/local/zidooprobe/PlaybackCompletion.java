/*
 * Counts playback as watched when it ended, or when an item longer than a minute stopped within
 * its last 30 seconds.
 */
package local.zidooprobe;

final class PlaybackCompletion {
    static boolean watched(long position, long duration, boolean playbackEnded) {
        if (playbackEnded) return true;
        // The 5-second slack accepts positions slightly past a reported duration.
        return duration > 60_000 && position > 0 && position <= duration + 5_000
            && duration - position <= 30_000;
    }
}
