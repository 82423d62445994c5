/*
 * Turns a list of downloaded files into season and episode chapters, and round-trips them through
 * a comma-separated `season:episode` string. `identify` accepts the list only when every main
 * video carries an explicit episode marker with numbers in range, and any violation yields an
 * empty list. `encode` writes chapter keys and `decode` parses them back into `EpisodeInfo`.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class OutputEpisodes {
    static final class Chapter {
        final int season;
        final int episode;
        /**
         * This is null for chapters rebuilt by `decode`.
         */
        final OfflineFlow.Item file;

        Chapter(int season, int episode, OfflineFlow.Item file) {
            this.season = season;
            this.episode = episode;
            this.file = file;
        }

        EpisodeInfo info() {
            // The label is built from the season number, or a fixed fallback label when the season
            // is 0. The episode is passed as both start and end.
            return new EpisodeInfo(season > 0 ? "第" + season + "季" : "剧集",
                    season, episode, episode);
        }

        String key() {
            return season + ":" + episode;
        }
    }

    /**
     * Input longer than 8000 characters is rejected outright. Duplicate tokens and episode 0 are
     * skipped; for example "1:2,1:2,0:5,1:0" yields two entries, 1:2 and 0:5.
     */
    static List<EpisodeInfo> decode(String encoded) {
        ArrayList<EpisodeInfo> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (encoded == null || encoded.length() > 8_000) return result;
        for (String token : encoded.split(",")) {
            if (!token.matches("[0-9]{1,2}:[0-9]{1,3}") || !seen.add(token)) continue;
            String[] parts = token.split(":");
            int season = Integer.parseInt(parts[0]);
            int episode = Integer.parseInt(parts[1]);
            if (episode > 0) result.add(new Chapter(season, episode, null).info());
        }
        return result;
    }

    static String encode(List<Chapter> chapters) {
        StringBuilder output = new StringBuilder();
        for (Chapter chapter : chapters) {
            if (output.length() > 0) output.append(',');
            output.append(chapter.key());
        }
        return output.toString();
    }

    static List<Chapter> identify(List<OfflineFlow.Item> files) {
        TreeMap<Integer, Chapter> unique = new TreeMap<>();
        for (OfflineFlow.Item file : files) {
            if (!OfflineFlow.mainVideo(file) || OfflineFlow.discStructure(file)) continue;
            Pattern independent = Pattern.compile("(?i)(?:^|[^A-Za-z0-9])(?:S[0-9]{1,2}[ ._-]*)?EP?[0-9]{1,3}(?![0-9])|第[零一二三四五六七八九十0-9]{1,3}[集话]");
            // A single main video without an episode marker rejects the whole list.
            if (!independent.matcher(file.name).find()) return Collections.emptyList();
            int[] numbers = EpisodeFiles.numbers(file.name);
            if (numbers[1] < 1 || numbers[1] > 999 || numbers[0] < 0 || numbers[0] > 99) {
                return Collections.emptyList();
            }
            // For example, S02E05 becomes key 2005, so the TreeMap orders chapters by season and
            // then by episode. A repeated key with identical content is dropped, but one with
            // different content aborts the whole list.
            int key = numbers[0] * 1000 + numbers[1];
            Chapter previous = unique.get(key);
            if (previous != null) {
                if (!previous.file.sameContent(file)) return Collections.emptyList();
                continue;
            }
            unique.put(key, new Chapter(numbers[0], numbers[1], file));
        }
        return new ArrayList<>(unique.values());
    }
}
