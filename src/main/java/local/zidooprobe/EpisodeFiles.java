/*
 * Finds the video file for a chosen episode and optional season inside a resource fetched through
 * an OfflineFlow.Source. A lone file is checked directly, while a folder is walked breadth-first,
 * page by page, under caps on time, page calls, entries and depth. Each main video's name goes
 * through numbers(), which pulls a season and episode out of it. The result is a Target holding
 * the matching file, or a Target holding no file that asks the user to pick, or a list of distinct
 * matches when one episode has several versions.
 */
package local.zidooprobe;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EpisodeFiles {
    static OfflineFlow.Target locate(OfflineFlow.Source source, String root, int episode,
            int season, boolean singleMovie) throws Exception {
        // An episode of zero or less means no episode was chosen, so the resource is located as a
        // whole.
        if (episode <= 0) return OfflineFlow.locate(source, root);
        if (!OfflineFlow.validId(root)) throw new OfflineFlow.NotReady("正在确认所选集数的位置");
        long started = System.nanoTime();
        OfflineFlow.Item first = source.file(root);
        // The source must return exactly the requested id; null or a different id aborts before
        // any walk.
        if (first == null || !root.equals(first.id))
            throw new IOException("资源位置尚未确认");
        // A disc structure takes precedence over episode matching, both here and for any entry
        // during the walk.
        if (OfflineFlow.discStructure(first)) return OfflineFlow.discTarget(first);
        if (!first.directory) {
            // With singleMovie, a name that carries no episode number and no conflicting season is
            // also accepted.
            if (mainVideo(first) && (matches(first.name, episode, season)
                    || singleMovie && unknownSingle(first.name, season)))
                return new OfflineFlow.Target(first, first, "所选集数已就绪");
            throw new IOException("资源文件与所选集数不一致，请选择其他版本");
        }

        // Breadth-first walk. depths maps each queued folder id to its depth, with root at 0.
        ArrayDeque<String> queue = new ArrayDeque<String>();
        Map<String, Integer> depths = new HashMap<String, Integer>();
        queue.add(root); depths.put(root, 0);
        // Collects every matching file, so the caller can offer versions when several differ.
        List<OfflineFlow.Item> matches = new ArrayList<OfflineFlow.Item>();
        OfflineFlow.Item video = null;
        int calls = 0, entries = 0, contentFiles = 0;
        // previous is the last main video seen, matching or not; contentFiles only grows when a
        // video differs in content from the one just before it.
        OfflineFlow.Item previous = null; boolean multiple = false;
        while (!queue.isEmpty()) {
            // seen is reset per folder, so it only catches an id repeated across pages of the same
            // listing.
            String folder = queue.remove(); Set<String> seen = new HashSet<String>();
            for (int offset = 0; ; ) {
                // 30000000000 ns is a 30 second budget from entry, checked before every page
                // request.
                if (Thread.currentThread().isInterrupted()
                        || System.nanoTime() - started > 30000000000L)
                    throw new IOException("选集查询未完成，请重试");
                // More than 50 page requests gives up and returns a Target with no file, asking
                // for a manual choice.
                if (++calls > 50) return new OfflineFlow.Target(first, null,
                        "请在资源目录中选择所需集数");
                OfflineFlow.Files page = source.children(folder, offset);
                // Reported count must cover offset plus returned items, and an empty page before
                // count is reached means the listing shrank; e.g. offset 40, 10 items, count 45
                // fails.
                if (page.count < offset + page.items.size()
                        || page.items.isEmpty() && page.count > offset)
                    throw new IOException("剧集目录分页未完整，请重试");
                for (OfflineFlow.Item item : page.items) {
                    if (++entries > 1000)
                        return new OfflineFlow.Target(first, null,
                                "请在资源目录中选择所需集数");
                    if (!OfflineFlow.validId(item.id) || !seen.add(item.id))
                        throw new IOException("剧集目录发生变化，请重试");
                    if (OfflineFlow.discStructure(item)) return OfflineFlow.discTarget(first);
                    if (item.directory) {
                        Integer depth = depths.get(folder);
                        // Children of a depth-8 folder are not queued, so depths never exceed 8; a
                        // folder id reached twice also stops the walk instead of looping.
                        if (depth >= 8 || depths.containsKey(item.id))
                            return new OfflineFlow.Target(first, null,
                                    "请在资源目录中选择所需集数");
                        depths.put(item.id, depth + 1); queue.add(item.id);
                    } else if (mainVideo(item)) {
                        if (previous == null || !previous.sameContent(item)) contentFiles++;
                        if (matches(item.name, episode, season)) {
                            // video always ends as the last match; multiple is set only when a
                            // match differs in content from the one before it.
                            if (video != null && !video.sameContent(item)) multiple = true;
                            video = item; matches.add(item); previous = item;
                        } else previous = item;
                    }
                }
                offset += page.items.size();
                // An empty folder reports count 0, so the first page ends its loop at once.
                if (offset >= page.count) break;
            }
        }
        // Several distinct matches win over a single found video.
        if (multiple) return new OfflineFlow.Target(first, null,
                "同一集有多个文件，请选择版本", false, matches);
        if (video != null) return new OfflineFlow.Target(first, video, "已找到所选集数");
        // The single-movie fallback needs exactly one distinct content file with no episode
        // number; previous is then that file.
        if (singleMovie && contentFiles == 1 && unknownSingle(previous.name, season))
            return new OfflineFlow.Target(first, previous, "单集视频已就绪");
        // No main video at all means the resource is treated as not ready yet, rather than as a
        // mismatch.
        if (contentFiles == 0) throw new OfflineFlow.NotReady("所选集数尚在整理");
        return new OfflineFlow.Target(first, null, "请在资源目录中选择所需集数");
    }
    static boolean mainVideo(OfflineFlow.Item item) {
        return OfflineFlow.mainVideo(item);
    }
    static boolean matches(String name, int episode, int season) {
        int[] parsed = numbers(name);
        // A season of 0 on either side acts as a wildcard: "Show.S02E05.mkv" matches episode 5
        // with season 0 or 2, but not season 1.
        return parsed[1] == episode && (season == 0 || parsed[0] == 0 || parsed[0] == season);
    }
    static int[] numbers(String value) {
        // Full-width hyphens become ASCII hyphens so the separator classes below match them.
        String text = value.replace('－', '-');
        // Paired form first, e.g. "Show.S01E03.1080p" gives [1, 3]; S must not follow a letter or
        // digit.
        Matcher paired = Pattern.compile("(?i)(?:^|[^A-Za-z0-9])S([0-9]{1,2})[ ._-]*E(?:P)?([0-9]{1,3})(?![0-9])").matcher(text);
        if (paired.find()) return new int[] { Integer.parseInt(paired.group(1)), Integer.parseInt(paired.group(2)) };
        int parsedSeason = 0;
        // Without a paired form, the season comes from a lone Sxx or a 第…季 tag with Chinese
        // numerals, decoded by EpisodeInfo.chinese.
        Matcher seasonMatch = Pattern.compile("(?i)(?:^|[^A-Za-z0-9])S([0-9]{1,2})(?![0-9])|第([一二三四五六七八九十0-9]{1,3})季").matcher(text);
        if (seasonMatch.find()) parsedSeason = EpisodeInfo.chinese(
                seasonMatch.group(1) == null ? seasonMatch.group(2) : seasonMatch.group(1));
        Matcher episode = Pattern.compile("(?i)(?:^|[^A-Za-z0-9])E(?:P)?([0-9]{1,3})(?![0-9])|第([零一二三四五六七八九十0-9]{1,3})[集话]").matcher(text);
        if (episode.find()) return new int[] { parsedSeason, EpisodeInfo.chinese(
                episode.group(1) == null ? episode.group(2) : episode.group(1)) };
        // Last resort, a bare number followed by a quality tag or extension, e.g. "Show 07.mkv"
        // gives episode 7; the guard before it skips numbers after a digit or hyphen.
        Matcher plainEpisode = Pattern.compile("(?i)(?:^|[^0-9-])([0-9]{1,3})(?:集|话)?[ ._-]+(?:2160[pi]?|1080[pi]?|720p|4k|WEB|HD|mkv$|mp4$)").matcher(text);
        return plainEpisode.find()
                ? new int[] { parsedSeason, Integer.parseInt(plainEpisode.group(1)) }
                : new int[] { parsedSeason, 0 };
    }
    static boolean unknownSingle(String value, int season) {
        int[] parsed = numbers(value);
        // True only when no episode number was found and the season does not conflict.
        return parsed[1] == 0 && (season == 0 || parsed[0] == 0 || parsed[0] == season);
    }
}
