/*
 * Indexes results by episode group and episode number, keeping one row per distinct torrent in
 * each episode. DiscoverySource.Detail.update reads episodic(), firstGroup() and firstEpisode() to
 * summarise availability, while rows() and label() serve lookups for a single episode.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Groups playable results by episode group and episode number. */
final class EpisodeCatalog {
    static final String CONTINUOUS = "全剧集", OTHER = "整季与其他版本";
    /**
     * Groups keep the order in which they first appear, except OTHER, which the constructor moves
     * last. Episodes sort in descending order, so firstKey is the highest episode.
     */
    final LinkedHashMap<String, TreeMap<Integer, List<MagnetSearch.Result>>> groups = new LinkedHashMap<>();

    EpisodeCatalog(List<MagnetSearch.Result> results) {
        for (MagnetSearch.Result result : results) {
            if (!ResourceQuality.playable(result.title + " " + result.detail)) continue;
            EpisodeInfo info = result.episode;
            TreeMap<Integer, List<MagnetSearch.Result>> episodes = groups.computeIfAbsent(info == null ? OTHER : info.group, key -> new TreeMap<>(Collections.reverseOrder()));
            // Results without episode info go under episode 0 in OTHER. A range files the same
            // result under every episode it covers, e.g. 3 to 5 fills 3, 4 and 5. If start exceeds
            // end, the group exists but stays empty.
            int first = info == null ? 0 : info.start, last = info == null ? 0 : info.end;
            for (int episode = first; episode <= last; episode++) {
                List<MagnetSearch.Result> rows = episodes.computeIfAbsent(episode, key -> new ArrayList<>());
                boolean sameTorrent = false;
                // Duplicates are matched by magnet hash, or by the raw path when it does not parse
                // as a magnet link.
                for (MagnetSearch.Result existing : rows) if (identity(existing.path).equals(identity(result.path))) { sameTorrent = true; break; }
                if (!sameTorrent) rows.add(result);
            }
        }
        // Removing and re-inserting OTHER moves it to the end of the insertion order.
        if (groups.containsKey(OTHER)) groups.put(OTHER, groups.remove(OTHER));
    }
    private static String identity(String path) { try { return MagnetLink.parse(path).hash; } catch (IllegalArgumentException invalid) { return path; } }
    boolean episodic() {
        for (Map.Entry<String, TreeMap<Integer, List<MagnetSearch.Result>>> group : groups.entrySet()) if (!group.getKey().equals(OTHER)) return true;
        return false;
    }
    /**
     * Returns the highest episode, or 0 when the group is absent or empty.
     */
    int firstEpisode(String group) { TreeMap<Integer, List<MagnetSearch.Result>> values = groups.get(group); return values == null || values.isEmpty() ? 0 : values.firstKey(); }
    /**
     * Prefers CONTINUOUS when it has a positive episode, then the first group with one, then the
     * first group at all; returns "" when there are no groups.
     */
    String firstGroup() { if (firstEpisode(CONTINUOUS) > 0) return CONTINUOUS; for (String group : groups.keySet()) if (firstEpisode(group) > 0) return group; return groups.isEmpty() ? "" : groups.keySet().iterator().next(); }
    String label(String group, int episode) { return group + (episode == 0 ? "" : " · 第" + episode + "集"); }
    List<MagnetSearch.Result> rows(String group, int episode) { Map<Integer, List<MagnetSearch.Result>> values = groups.get(group); return values == null || !values.containsKey(episode) ? Collections.emptyList() : values.get(episode); }
}
