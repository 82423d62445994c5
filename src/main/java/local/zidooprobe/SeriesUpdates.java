/*
 * Derives episode-update information from magnet search results. Each playable result is expanded
 * into "group:number" keys, and added diffs those keys between two result lists, which feedback
 * turns into a status message. merge folds fresh results into current ones by season and drops
 * duplicates, key builds a normalized title-plus-year key, and next finds the following episode in
 * a catalog group.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class SeriesUpdates {
	/**
	 * Keys found after but not before, keeping the order of the after list.
	 */
	static Set<String> added(List<MagnetSearch.Result> before, List<MagnetSearch.Result> after) {
		Set<String> result = episodes(after);
		result.removeAll(episodes(before));
		return result;
	}

	static Set<String> episodes(List<MagnetSearch.Result> candidates) {
		Set<String> result = new LinkedHashSet<>();
		for (MagnetSearch.Result candidate : candidates) {
			if (candidate.episode == null || !ResourceQuality.playable(candidate.title + " " + candidate.detail)) continue;
			// A range 3–5 in group G yields G:3, G:4 and G:5; a start of 0 or less adds nothing.
			for (int number = candidate.episode.start; number > 0 && number <= candidate.episode.end; ++number)
				result.add(candidate.episode.group + ":" + number);
		}
		return result;
	}

	/**
	 * Splits each key at its last colon, so colons inside group names survive. A contiguous run
	 * prints as a range, e.g. {4,5,6} gives 第 4—6 集 while {4,6} gives 2 集; group names are
	 * prefixed only when there are several groups.
	 */
	static String feedback(Set<String> added, boolean partial) {
		if (added.isEmpty())
			return partial ? "检查未完成，暂未发现新增剧集，请重试" : "暂无新增剧集";
		LinkedHashMap<String, List<Integer>> grouped = new LinkedHashMap<>();
		for (String item : added) {
			int split = item.lastIndexOf(':');
			grouped.computeIfAbsent(item.substring(0, split), name -> new ArrayList<>())
					.add(Integer.parseInt(item.substring(split + 1)));
		}
		List<String> parts = new ArrayList<>();
		for (Map.Entry<String, List<Integer>> item : grouped.entrySet()) {
			List<Integer> numbers = item.getValue();
			Collections.sort(numbers);
			String range = numbers.get(numbers.size() - 1) - numbers.get(0) + 1 == numbers.size()
					? "第 " + numbers.get(0) + (numbers.size() == 1 ? "" : "—" + numbers.get(numbers.size() - 1)) + " 集"
					: numbers.size() + " 集";
			parts.add((grouped.size() > 1 ? item.getKey() + " · " : "") + range);
		}
		return "发现新增 " + String.join("、", parts) + (partial ? "；部分来源检查未完成，可稍后重试" : "");
	}

	static String key(MagnetSearch.Result item) {
		// Strips punctuation, separators and whitespace from the query and lower-cases it, then
		// appends the year taken from detail.
		return ResourceMatch.query(item).replaceAll("[\\p{P}\\p{Z}\\s]", "")
				.toLowerCase(Locale.ROOT) + "|" + DiscoverySource.year(item.detail);
	}

	static int latest(EpisodeCatalog catalog, String group) {
		return catalog.firstEpisode(group);
	}

	static List<MagnetSearch.Result> merge(List<MagnetSearch.Result> current,
			List<MagnetSearch.Result> fresh, int season) {
		List<MagnetSearch.Result> scoped = new ArrayList<>();
		for (MagnetSearch.Result item : fresh) {
			if (item.episode == null || item.episode.start <= 0) continue;
			// Keeps a fresh item when no season is asked for, when seasons match, when season 1 is
			// asked and the item has season 0, or when the group is 全剧集.
			if (season != 0 && item.episode.season != season &&
					!(season == 1 && item.episode.season == 0) && !item.episode.group.equals("全剧集")) continue;
			scoped.add(item);
		}
		LinkedHashMap<String, MagnetSearch.Result> result = new LinkedHashMap<>();
		// Current items come first, so putIfAbsent keeps them over fresh items with the same
		// magnet hash (or raw path if parsing fails), group and range.
		for (List<MagnetSearch.Result> group : new List[]{current, scoped})
			for (MagnetSearch.Result item : group) {
				if (item.episode == null) continue;
				String identity;
				try { identity = MagnetLink.parse(item.path).hash; }
				catch (IllegalArgumentException invalidMagnet) { identity = item.path; }
				result.putIfAbsent(identity + ":" + item.episode.group + ":"
						+ item.episode.start + ":" + item.episode.end, item);
			}
		return new ArrayList<>(result.values());
	}

	/**
	 * Smallest episode number above watched, or 0 if none or the group is missing, e.g. keys
	 * {1,2,5} with watched 2 gives 5.
	 */
	static int next(EpisodeCatalog catalog, String group, int watched) {
		Map<Integer, ?> episodes = catalog.groups.get(group);
		if (episodes == null) return 0;
		int result = 0;
		for (int number : episodes.keySet())
			if (number > watched && (result == 0 || number < result)) result = number;
		return result;
	}
}
