/*
 * Picks the single search result to play. choose drops results whose title and detail are not
 * playable, then sorts the rest by a mode-specific order and returns the first, or null when none
 * remain. The mode indexes LABELS: 0 favours 4K, 1 favours disc or REMUX releases, and 2 favours a
 * quick start by putting already-cached resources first and smaller files ahead. Cached paths and
 * result paths are compared by magnet hash where they parse as magnet links.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PlaybackChoice {
    /**
     * Index in this array is the mode value passed to choose.
     */
    static final String[] LABELS = {"优先 4K", "优先原盘 / REMUX", "更快开播（优先已存资源）"};

    static MagnetSearch.Result choose(List<MagnetSearch.Result> source, int mode, Set<String> cached) {
        return choose(source, mode, cached, false);
    }

    static MagnetSearch.Result choose(List<MagnetSearch.Result> source, int mode,
            Set<String> cached, boolean requireZh) {
        Set<String> warm = new HashSet<>();
        // Cached paths are reduced to the same identity as result paths so a magnet link and its
        // bare form compare equal.
        for (String path : cached) warm.add(identity(path));
        List<MagnetSearch.Result> candidates = new ArrayList<>();
        for (MagnetSearch.Result result : source) {
            if (ResourceQuality.playable(result.title + " " + result.detail)) candidates.add(result);
        }
        Map<MagnetSearch.Result, Boolean> zh = new IdentityHashMap<>();
        // Subtitle checks run once per result before sorting; the identity map keys by reference
        // so equal-looking results stay separate.
        if (requireZh) for (MagnetSearch.Result result : candidates) zh.put(result, ResourceQuality.chineseSubtitles(result));
        candidates.sort((a, b) -> {
            if (mode == 2) {
                // Only the quick-start mode lets cached status outrank quality.
                boolean av = warm.contains(identity(a.path)), bv = warm.contains(identity(b.path));
                if (av != bv) return av ? -1 : 1;
            }
            // A lower index in the mode's group order wins.
            int byQuality = Integer.compare(rank(a, mode), rank(b, mode));
            if (byQuality != 0) return byQuality;
            boolean a4k = ResourceQuality.fourK(a.title + " " + a.detail);
            boolean b4k = ResourceQuality.fourK(b.title + " " + b.detail);
            if (a4k != b4k) return a4k ? -1 : 1;
            // The subtitle preference is consulted only when the caller asked for it.
            if (requireZh && zh.get(a) != zh.get(b)) return zh.get(a) ? -1 : 1;
            double as = ResourceQuality.sizeBytes(a), bs = ResourceQuality.sizeBytes(b);
            // Unknown sizes (negative) sort last.
            if (as < 0 || bs < 0) return as < 0 ? (bs < 0 ? 0 : 1) : -1;
            // Quick start prefers the smaller file; the other modes prefer the larger one.
            return mode == 2 ? Double.compare(as, bs) : Double.compare(bs, as);
        });
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    private static int rank(MagnetSearch.Result result, int mode) {
        String group = ResourceQuality.group(result.title + " " + result.detail);
        // Group order per mode: 1 puts 原盘 first, 2 puts 1080P before 原盘, and 0 puts 4K first.
        List<String> order = mode == 1 ? Arrays.asList("原盘", "4K", "1080P")
            : mode == 2 ? Arrays.asList("4K", "1080P", "原盘") : Arrays.asList("4K", "原盘", "1080P");
        return order.indexOf(group);
    }

    private static String identity(String path) {
        // Paths that are not parseable magnet links are compared as raw strings.
        try { return MagnetLink.parse(path).hash; } catch (IllegalArgumentException ignored) { return path; }
    }
}
