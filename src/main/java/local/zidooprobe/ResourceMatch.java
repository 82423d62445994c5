/*
 * Matches, filters and annotates search results against one selected title. candidates keeps each
 * result or alternate that matches accepts, judged by normalised title, season, 年番 number, year
 * and series-or-film kind, then caps the count per source. decorate and merge attach EpisodeInfo
 * ranges inferred by episode from title and detail text; decorate also drops other seasons and
 * relabels unscoped ranges, while merge deduplicates by magnet hash or path. season and annual
 * read numbers through the two shared patterns and convert them with EpisodeInfo.chinese.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.zidooprobe.MagnetSearch.Result;

final class ResourceMatch {
    /**
     * Captures up to three digits or Chinese numerals after 年番; used to read the number and, in
     * query, to strip the marker from titles.
     */
    private static final Pattern ANNUAL = Pattern.compile("年番\\s*([0-9一二三四五六七八九十两]{1,3})");
    /**
     * Three alternatives, each with its own capture group: 第N季, an S-number followed by E or a
     * word boundary (so "S02E05" gives 2), and "Season N".
     */
    private static final Pattern SEASON = Pattern.compile("(?i)(?:第\\s*([0-9一二三四五六七八九十两]{1,3})\\s*季|"
            + "\\bS([0-9]{1,2})(?=E|\\b)|\\bSeason\\s*([0-9]{1,2}))");

    static List<Result> candidates(Result selected, List<Result> all) {
        // Keyed by path, so a result seen both directly and as an alternate is kept once, at its
        // first-seen position.
        LinkedHashMap<String, Result> valid = new LinkedHashMap<>();
        for (Result result : all) {
            if (matches(selected, result)) valid.put(result.path, result);
            for (Result mirror : result.alternates)
                if (matches(selected, mirror)) valid.put(mirror.path, mirror);
        }
        // Collects the distinct year strings per source (extra, hao or seed), with an empty year
        // counting as one value.
        Map<String, Set<String>> dated = new HashMap<>();
        for (Result result : valid.values())
            dated.computeIfAbsent(source(result.path), key -> new HashSet<>())
                    .add(DiscoverySource.year(result.detail));
        List<Result> ranked = new ArrayList<>();
        Map<String, Integer> used = new HashMap<>();
        for (Result result : valid.values()) {
            String source = source(result.path);
            // With no year on the selection, a source whose matches span several years is
            // ambiguous and dropped whole; a hao source with 2019 and 2023 results yields nothing.
            // get never returns null here because every valid result's source was added above.
            if (DiscoverySource.year(selected.detail).isEmpty() && dated.get(source).size() > 1)
                continue;
            // At most three results per source survive, in the order of valid.
            int count = used.getOrDefault(source, 0);
            if (count < 3) {
                ranked.add(result);
                used.put(source, count + 1);
            }
        }
        return ranked;
    }

    static List<Result> decorate(Result selected, Result discovered, List<Result> results,
                                 List<Result> catalog) {
        // The season falls back to the discovered title when the selection names none.
        int annual = annual(selected.title), discoveredAnnual = annual(discovered.title),
                selectedSeason = season(selected.title);
        if (selectedSeason == 0) selectedSeason = season(discovered.title);
        // onlyMatchedAnnual: the selection has a 年番 number but the discovered hao:/zydy/ result
        // does not, so results must carry the same 年番 group or be unscoped. onlyMatchedSeason uses
        // the selection's own title season only, not the fallback; when set, results with no
        // detected season are dropped as well.
        boolean onlyMatchedAnnual = annual > 0 && discoveredAnnual == 0?
                discovered.path.startsWith("hao:/zydy/"):false, onlyMatchedSeason = season(selected.title) > 0
                && season(discovered.title) == 0 && discovered.path.startsWith("hao:");
        // A discovered 年番 number makes the catalog irrelevant, so ranges come from the text alone.
        EpisodeCatalog detectedCatalog = new EpisodeCatalog(
                discoveredAnnual > 0? Collections.emptyList() : catalog);
        List<Result> aligned = new ArrayList<>();
        for (Result result : results) {
            EpisodeInfo detected = result.episode != null? result.episode : episode(result.title
                    + " " + result.detail, discovered, detectedCatalog);
            // Order of preference: the detected season, then a number parsed from the group name
            // (group "第2季" gives 2), then the result title when nothing was detected.
            int detectedSeason = detected == null? season(result.title):detected.season > 0?
                    detected.season:season(detected.group);
            // Selected season 2 drops detected season 3. Detected season 0 is dropped only under
            // onlyMatchedSeason.
            if (selectedSeason > 0 && ((detectedSeason > 0 && detectedSeason != selectedSeason)
                    || (onlyMatchedSeason && detectedSeason != selectedSeason)))
                continue;
            if (onlyMatchedAnnual) {
                int groupAnnual = detected == null? 0:annual(detected.group);
                // Keeps a result only when its group's 年番 number equals the selection's, or when
                // the range has no 年番 number, starts above zero and is unscoped.
                if (groupAnnual != annual && !(groupAnnual == 0 && detected != null && detected.start > 0
                        && unscoped(detected))) continue;
                // Unscoped ranges are renamed 全剧集 with season 0, so they group as a whole-series
                // range.
                if (groupAnnual == 0 && detected != null) detected = new EpisodeInfo("全剧集",
                        0, detected.start, detected.end);
            } else if (discovered.path.startsWith("hao:/zydy/") && discoveredAnnual == 0
                    && detected != null && detected.start > 0 && unscoped(detected))
                detected = new EpisodeInfo("全剧集", 0, detected.start, detected.end);
            else if (discoveredAnnual > 0 && detected != null && unscoped(detected))
                detected = new EpisodeInfo("年番" + discoveredAnnual, 0, detected.start,
                        detected.end);
            // Identity check: the original Result is reused when its episode object is unchanged;
            // otherwise a copy carries the new range.
            aligned.add(detected == result.episode? result
                    : new Result(result.title, result.path, result.detail, result.poster, detected));
        }
        return aligned;
    }

    /**
     * Infers an episode range from free text, or returns null. Group and season come from catalog
     * groups whose episodes share the season. lastEpisode is the highest episode end among them.
     */
    private static EpisodeInfo episode(String text, Result selected, EpisodeCatalog catalog) {
        int season = season(text);
        // Falls back to the selection's title season when the text names none.
        if (season == 0) season = season(selected.title);
        // onlyGroup is true when the catalog has exactly one group, provided it is not named
        // 整季与其他版本.
        boolean onlyGroup = catalog.groups.size() == 1
                && !catalog.groups.containsKey("整季与其他版本");
        String group = "";
        int lastEpisode = 0;
        // Across all catalog entries with the wanted season, the last one seen sets the group and
        // lastEpisode keeps the highest end. In the single-group case, season-0 entries count for
        // seasons 0 or 1, unless the group name contains 篇, 年番 or 特别.
        for (Map.Entry<String, TreeMap<Integer, List<Result>>> entry : catalog.groups.entrySet())
            for (List<Result> episodes : entry.getValue().values())
                for (Result result : episodes)
                    if (result.episode != null && ((season > 0 && result.episode.season == season)
                            || (onlyGroup && result.episode.season == 0 && season <= 1
                            && !entry.getKey().matches(".*(?:篇|年番|特别).*")))) {
                        group = entry.getKey();
                        lastEpisode = Math.max(lastEpisode, result.episode.end);
                    }
        // No catalog match for a known season: synthesise the name, e.g. season 3 gives "第3季".
        if (group.isEmpty() && season > 0) group = "第" + season + "季";
        // A lone group still supplies the name; season and lastEpisode come from its episodes, the
        // last non-null season winning.
        if (group.isEmpty() && onlyGroup) {
            group = catalog.firstGroup();
            for (List<Result> episodes : catalog.groups.get(group).values())
                for (Result result : episodes)
                    if (result.episode != null) {
                        season = result.episode.season;
                        lastEpisode = Math.max(lastEpisode, result.episode.end);
                    }
        }
        int start = 0, end = 0;
        // English form: "EP05" gives 5..5 and "S01E03-E05" gives 3..5. The leading
        // non-alphanumeric guard stops an E inside a word, and the trailing lookahead rejects a
        // fourth digit.
        Matcher marker = Pattern.compile("(?i)(?:^|[^A-Za-z0-9])(?:S[0-9]{1,2}[ ._-]*)?E"
                + "P?([0-9]{1,3})(?:\\s*[-~至]\\s*(?:EP?)?([0-9]{1,3}))?(?![0-9])").matcher(text);
        if (marker.find()) {
            start = end = Integer.parseInt(marker.group(1));
            if (marker.group(2) != null) end = Integer.parseInt(marker.group(2));
        } else {
            // Chinese form, used only when the English form fails: "第3-5集" gives 3..5.
            marker = Pattern.compile("(?:第\\s*)?([0-9]{1,3})"
                    + "(?:\\s*[-~至]\\s*([0-9]{1,3}))?\\s*[集话]").matcher(text);
            if (marker.find()) {
                start = end = Integer.parseInt(marker.group(1));
                if (marker.group(2) != null) end = Integer.parseInt(marker.group(2));
            }
        }
        // A 全N集 count overrides any earlier range: "全24集" gives 1..24.
        marker = Pattern.compile("全\\s*([0-9]{1,3})\\s*集").matcher(text);
        if (marker.find()) {
            start = 1;
            end = Integer.parseInt(marker.group(1));
        }
        // A complete-season release without episode numbers spans the catalog's known episodes.
        if (start == 0 && lastEpisode > 0
                && text.matches("(?is).*(?:\\bCOMPLETE\\b|全集|全季|整季).*")) {
            start = 1;
            end = lastEpisode;
        }
        // A range with no group from the catalog or season gets the generic 剧集 group.
        if (group.isEmpty() && start > 0) group = "剧集";
        // Rejects an empty group, a start of zero, a reversed range, an end above 999, or a span
        // of 500 or more.
        return group.isEmpty() || start <= 0 || end < start || end > 999 || end - start >= 500?
            null:new EpisodeInfo(group, season, start, end);
    }

    static boolean matches(Result selected, Result result) {
        // Titles compare after query stripping and title normalisation, so season and 年番 markers,
        // punctuation and case are ignored.
        if (!title(selected).equals(title(result))) return false;
        int leftSeason = season(selected.title), rightSeason = season(result.title);
        // A season conflicts only when both sides state one; the 年番 check below follows the same
        // rule.
        if (leftSeason > 0 && rightSeason > 0 && leftSeason != rightSeason) return false;
        int leftAnnual = annual(selected.title), rightAnnual = annual(result.title);
        if (leftAnnual > 0 && rightAnnual > 0 && leftAnnual != rightAnnual) return false;
        // These two flags let a result that lacks the selection's 年番 or season number through
        // despite a different year.
        boolean matchedAnnual = (leftAnnual > 0 && rightAnnual == 0)
                && result.path.startsWith("hao:/zydy/");
        boolean matchedSeason = leftSeason > 0 && rightSeason == 0
                && result.path.startsWith("hao:") && HaoSource.series(result.path.substring(4));
        // Animated selections reject extra:/tv/, the listed hao categories, and titles containing
        // 真人.
        if (animated(selected) && (result.path.startsWith("extra:/tv/")
                || result.path.matches("hao:/(?:dlz|rj|mj)/.*")
                || result.title.contains("真人"))) return false;
        String year = DiscoverySource.year(selected.detail);
        String resultYear = DiscoverySource.year(result.detail);
        if (!year.isEmpty() && !resultYear.isEmpty() && !year.equals(resultYear)
                && !matchedAnnual && !matchedSeason) return false;
        if (series(selected) && result.path.startsWith("extra:/mv/")) return false;
        // A film selection matches only non-series results unless it is animated.
        return series(selected) || !series(result) || animated(selected);
    }

    static List<Result> merge(Collection<List<Result>> batches) {
        List<Result> combined = new ArrayList<>();
        // Empty catalog and neutral result: ranges come from the text alone, and the empty title
        // gives season fallback 0.
        EpisodeCatalog empty = new EpisodeCatalog(Collections.emptyList());
        Result neutral = new Result("", "", "");
        for (List<Result> batch : batches)
            for (Result result : batch) {
                EpisodeInfo detected = result.episode != null? result.episode
                        : episode(result.title + " " + result.detail, neutral, empty);
                combined.add(detected == result.episode? result
                        : new Result(result.title, result.path, result.detail,
                        result.poster, detected));
            }
        LinkedHashMap<String, Result> unique = new LinkedHashMap<>();
        for (Result result : ResourceQuality.eligible(combined, Collections.emptySet())) {
            if (!ResourceQuality.playable(result.title + " " + result.detail)) continue;
            String key = result.path;
            // Key is the magnet hash when the path parses, otherwise the path, so the same torrent
            // from two sources collapses to one entry.
            try {key = MagnetLink.parse(key).hash;} catch (IllegalArgumentException ignored) {}
            Result previous = unique.get(key);
            if (previous == null) {
                unique.put(key, result);
                continue;
            }
            // The first known range is kept, but a 全剧集 range from the later result takes
            // precedence.
            EpisodeInfo episode = previous.episode != null? previous.episode:result.episode;
            if (result.episode != null && result.episode.group.equals("全剧集"))
                episode = result.episode;
            // The larger size wins and ties keep the earlier entry; an empty poster is filled from
            // the earlier entry.
            Result preferred = ResourceQuality.sizeBytes(result)
                    > ResourceQuality.sizeBytes(previous)? result:previous;
            unique.put(key, new Result(preferred.title, preferred.path, preferred.detail,
                    preferred.poster.isEmpty()? previous.poster:preferred.poster, episode));
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Tried in order: 全剧集 for animated selections, the group with the selection's 年番 number, the
     * group with its season, then the catalog's first group. Each candidate needs a positive
     * firstEpisode.
     */
    static String preferredGroup(Result selected, EpisodeCatalog catalog) {
        int annual = annual(selected.title);
        if (animated(selected) && catalog.firstEpisode("全剧集") > 0) return "全剧集";
        if (annual > 0)
            for (String group : catalog.groups.keySet())
                if (annual(group) == annual && catalog.firstEpisode(group) > 0) return group;
        int season = season(selected.title);
        if (season > 0)
            for (String group : catalog.groups.keySet())
                if (season(group) == season && catalog.firstEpisode(group) > 0) return group;
        return catalog.firstGroup();
    }

    static boolean series(Result result) {
        // && binds tighter than ||, so the HaoSource check applies only to hao: paths; any season
        // or 年番 number in the title also marks a series.
        return result.path.startsWith("hao:") && HaoSource.series(result.path.substring(4))
                || result.path.startsWith("extra:/tv/")
                || result.detail.contains("电视剧") || result.detail.contains("剧集")
                || season(result.title) > 0 || annual(result.title) > 0;
    }

    static String source(String path) {
        // "hao" is tested without a colon, so any path starting with "hao" counts; everything else
        // is "seed".
        return path.startsWith("extra:")?"extra":path.startsWith("hao")?"hao":"seed";
    }

    private static String title(Result result) {
        // Removes punctuation, separators and whitespace and lowercases with the root locale, so
        // "Name: Part" and "name part" compare equal.
        return query(result).replaceAll("[\\p{P}\\p{Z}\\s]", "")
                .toLowerCase(java.util.Locale.ROOT);
    }

    private static boolean unscoped(EpisodeInfo episode) {
        // An unscoped range has no season and a generic group name.
        return episode.season == 0 && (episode.group.equals("剧集")
                || episode.group.equals("全剧集"));
    }

    static String query(Result result) {
        String title = ExtraSource.catalogTitle(result.title);
        title = SEASON.matcher(title).replaceAll("");
        // Season and 年番 markers are removed after ExtraSource.catalogTitle, then trailing
        // separators are trimmed: "Name 第2季" gives "Name".
        return ANNUAL.matcher(title).replaceAll("").replaceAll("[·:： _-]+$", "").trim();
    }

    private static boolean animated(Result result) {
        return result.path.startsWith("hao:/zydy/") || result.path.startsWith("extra:/ac/")
                || result.detail.contains("动画") || result.detail.contains("动漫")
                || annual(result.title) > 0;
    }

    static int season(String text) {
        Matcher matcher = SEASON.matcher(text);
        // Only the first match counts, and 0 means no season. Exactly one capture group is set,
        // depending on which alternative matched.
        if (!matcher.find()) return 0;
        String number = matcher.group(1) != null?matcher.group(1)
                :matcher.group(2) != null?matcher.group(2):matcher.group(3);
        return EpisodeInfo.chinese(number);
    }

    static int annual(String text) {
        Matcher matcher = ANNUAL.matcher(text);
        return matcher.find()?EpisodeInfo.chinese(matcher.group(1)):0;
    }
}
