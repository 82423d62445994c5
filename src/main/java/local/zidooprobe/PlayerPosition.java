/*
 * Two helpers that bound playback positions before they are saved.
 */
package local.zidooprobe;

// 断点位置限制在片长前一秒以内，片长未知时以 int 上限为界。
final class PlayerPosition {
    private static final long END_MARGIN_MILLIS = 1000;
    private static final int UNKNOWN_DURATION_MILLIS = Integer.MAX_VALUE;

    /**
     * E.g. duration 90000 caps position 95000 at 89000; duration 500 caps everything at 0;
     * negatives become 0.
     */
    static long clamp(long position, long duration) {
        long lastSavable = duration > 0 ? Math.max(0, duration - END_MARGIN_MILLIS)
                : UNKNOWN_DURATION_MILLIS;
        return Math.max(0, Math.min(position, lastSavable));
    }

    static int storable(long position) {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, position));
    }
}
