/*
 * Sorts search results into the ResourceQuality groups and precomputes per group a size-ordered
 * list, a copy with Chinese-subtitled results moved first, and the top five of each. Results that
 * are not playable or whose group is not one of the known groups are dropped. The lookups return
 * unmodifiable lists, and an empty list for an unknown group.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class ResourceIndex {
    static final int VISIBLE_LIMIT = 5;

    private final Map<String, List<MagnetSearch.Result>> groups = new HashMap<>();
    private final Map<String, List<MagnetSearch.Result>> chineseGroups = new HashMap<>();
    private final Map<String, List<MagnetSearch.Result>> shortlists = new HashMap<>();
    private final Map<String, List<MagnetSearch.Result>> chineseShortlists = new HashMap<>();

    ResourceIndex(List<MagnetSearch.Result> results) {
        // Identity maps give each result object its own size and subtitle flag, even when two
        // results are equal, and compute them once for the sorts.
        Map<MagnetSearch.Result, Double> sizes = new IdentityHashMap<>();
        Map<MagnetSearch.Result, Boolean> chinese = new IdentityHashMap<>();
        for (String group : ResourceQuality.GROUPS) groups.put(group, new ArrayList<>());
        for (MagnetSearch.Result item : results) {
            if (!ResourceQuality.playable(item.title + " " + item.detail)) continue;
            List<MagnetSearch.Result> bucket = groups.get(ResourceQuality.group(item.title + " " + item.detail));
            if (bucket != null) {
                bucket.add(item);
                sizes.put(item, ResourceQuality.sizeBytes(item));
                chinese.put(item, ResourceQuality.chineseSubtitles(item));
            }
        }
        for (String group : ResourceQuality.GROUPS) {
            List<MagnetSearch.Result> bucket = groups.get(group);
            bucket.sort((left, right) -> Double.compare(sizes.get(right), sizes.get(left)));
            groups.put(group, Collections.unmodifiableList(bucket));
            List<MagnetSearch.Result> subtitled = new ArrayList<>(bucket);
            // List.sort is stable, so size order survives on each side: A 4GB plain, B 2GB and C
            // 1GB subtitled go from A, B, C to B, C, A.
            subtitled.sort((left, right) -> Boolean.compare(chinese.get(right), chinese.get(left)));
            chineseGroups.put(group, Collections.unmodifiableList(subtitled));
            // Copied out so shortlists are not views over the group lists.
            shortlists.put(group,
                    Collections.unmodifiableList(new ArrayList<>(bucket.subList(0, Math.min(VISIBLE_LIMIT, bucket.size())))));
            chineseShortlists.put(group, Collections.unmodifiableList(new ArrayList<>(
                    subtitled.subList(0, Math.min(VISIBLE_LIMIT, subtitled.size())))));
        }
    }

    List<MagnetSearch.Result> rows(String group) {
        List<MagnetSearch.Result> rows = groups.get(group);
        return rows == null ? Collections.emptyList() : rows;
    }

    /**
     * chineseOnly reorders rather than filters: plain results still follow the subtitled ones.
     */
    List<MagnetSearch.Result> rows(String group, boolean chineseOnly) {
        return chineseOnly ? chineseGroups.getOrDefault(group, Collections.emptyList()) : rows(group);
    }

    List<MagnetSearch.Result> shortlist(String group, boolean chineseOnly) {
        return (chineseOnly ? chineseShortlists : shortlists).getOrDefault(group, Collections.emptyList());
    }
}
