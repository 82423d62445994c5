/*
 * Sorts release text into three quality groups (原盘, 4K, 1080P), filters out unplayable or
 * unsupported disc releases, and builds display badges, summaries and sizes. Every text test goes
 * through has, which compiles each regex once case-insensitively into a concurrent cache shared by
 * all callers. eligible first blocks the hash of any result whose text marks an unsupported disc,
 * so every other copy with that hash is dropped too.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.zidooprobe.MagnetSearch.Result;

final class ResourceQuality {
    /**
     * The order matters: group and playbackLabel pick entries by index.
     */
    static final String[] GROUPS = {"原盘", "4K", "1080P"};
    private static final ConcurrentHashMap<String, Pattern> patterns = new ConcurrentHashMap<>();
    /**
     * Display sizes omit KB and KiB, so a lone kilobyte figure shows the placeholder from size.
     * The lookahead rejects units followed by letters, as in "5 Gbit".
     */
    private static final Pattern DISPLAY_SIZE = Pattern.compile("(?i)([0-9]+(?:\\.[0-9]+)?)\\s*"
            + "(TiB|GiB|MiB|TB|GB|MB|G)(?![A-Za-z])");
    private static final Pattern NUMERIC_SIZE = Pattern.compile("(?i)([0-9]+(?:\\.[0-9]+)?)\\s*"
            + "(TiB|GiB|MiB|KiB|TB|GB|MB|KB|G)(?![A-Za-z])");

    static List<Result> eligible(List<Result> results, Set<String> invalidHashes) {
        // Works on a copy, so the caller's set is not extended.
        Set<String> blocked = new HashSet<>(invalidHashes);
        for (Result result : results)
            if (unsupportedDisc(result.title + " " + result.detail))
                try {blocked.add(MagnetLink.parse(result.path).hash);}
                catch (IllegalArgumentException ignored) {blocked.add(result.path);}
        List<Result> allowed = new ArrayList<>();
        for (Result result : results) {
            if (!playable(result.title + " " + result.detail)) continue;
            String hash = result.path;
            try {hash = MagnetLink.parse(hash).hash;} catch (IllegalArgumentException ignored) {}
            if (!blocked.contains(hash)) allowed.add(result);
        }
        return allowed;
    }

    static boolean chineseSubtitles(Result result) {
        return chineseSubtitles(result.title + " " + result.detail);
    }

    static double sizeBytes(Result result) {
        double size = sizeBytes(result.detail);
        // The detail text wins; the title is a fallback. The result is -1 when neither holds a
        // size.
        return size >= 0?size:sizeBytes(result.title);
    }

    static double sizeBytes(String text) {
        Matcher matcher = NUMERIC_SIZE.matcher(text);
        if (!matcher.find()) return -1;
        double number = Double.parseDouble(matcher.group(1));
        String unit = matcher.group(2).toUpperCase(java.util.Locale.ROOT);
        double base = unit.contains("I")?1024:1000;
        int power = unit.startsWith("T")?4:unit.startsWith("G")?3:unit.startsWith("M")?2:1;
        return number * Math.pow(base, power);
    }

    static boolean unsupportedDisc(String text) {
        // ISO, BDMV or complete Blu-ray text is always unsupported; any other disc text is
        // unsupported unless it is a remux.
        return has(text, "\\b(?:bdmv|bdiso|iso)\\b|\\bcomplete[ ._-]+(?:uhd[ ._-]+)?blu[ ._-]?ray\\b")
                || disc(text) && !remux(text);
    }

    static boolean remux(String text) {
        return has(text, "\\bremux\\b");
    }

    static boolean disc(String text) {
        return has(text, "原盘|原碟|\\bbdmv\\b|\\bbdiso\\b|"
                + "\\b(?:uhd|bd)[ ._-]?(?:50|66|100)\\b|"
                + "\\bcomplete[ ._-]+(?:uhd[ ._-]+)?blu[ ._-]?ray\\b|\\.iso\\b");
    }

    static boolean fourK(String text) {
        return has(text, "\\b(?:2160[pi]?|4k|uhd)\\b");
    }

    static String group(String text) {
        // Text naming only a resolution below 1080, with no 4K or 1080 marker, gets no group and
        // is unplayable.
        if (!fourK(text) && !has(text, "\\b1080[pi]?\\b")
                && has(text, "\\b(?:720|576|540|480|360|240)[pi]?\\b")) return "";
        // Remux and disc text rank above 4K, so a 4K remux lands in 原盘.
        if (remux(text) || disc(text)) return GROUPS[0];
        if (fourK(text)) return GROUPS[1];
        return has(text, "\\b1080[pi]?\\b")?GROUPS[2]:"";
    }

    static boolean playable(String text) {
        return !unsupportedDisc(text) && !group(text).isEmpty();
    }

    static String playbackLabel(String text) {
        String group = group(text);
        return GROUPS[1].equals(group) && dolby(text)?"4K 杜比视界":group;
    }

    static boolean chineseSubtitles(String text) {
        // Maps the listed traditional characters to simplified ones so a single pattern covers
        // both scripts.
        String zh = text.replace('簡', '简').replace('體', '体').replace('無', '无').replace('雙', '双')
                .replace('沒', '没').replace('帶', '带').replace('暫', '暂').replace('補', '补').replace('語', '语');
        // Treat explicit negations as absent subtitle metadata, not as affirmative evidence.
        if (has(zh,
                "(?:无|没有|不含|不带|未含|未带|未提供|暂无)\\s*"
                        + "(?:中文|中英|简体|繁体|简繁)?\\s*(?:字幕|中字)|"
                        + "无字版|中文字幕\\s*(?:待补|待更新|暂无)|"
                        + "\\bno[ ._-]+(?:chinese[ ._-]+)?sub(?:title)?s?\\b")) return false;
        // Positive markers include 中字, 中文字幕, Chinese-English bilingual tags, and chs/cht as whole
        // words.
        return has(zh, "中字|中文字幕|中[ ._-]*英[ ._-]*(?:双语字幕|双字|字幕)|"
            + "(?:简体|繁体|简繁)(?:中文|中英|英)?字幕|"
            + "\\bch[st]\\b|\\bchinese[ ._-]+sub(?:title)?s?\\b");
    }

    static String badges(String text) {
        // Precedence pairs: REMUX over disc, 4K over 1080P, Dolby Vision over HDR. The size tag is
        // always last, even when it is the placeholder.
        List<String> tags = new ArrayList<>();
        if (remux(text)) tags.add("REMUX");
        else if (disc(text)) tags.add("完整原盘");
        if (fourK(text)) tags.add("4K");
        else if (has(text, "\\b1080[pi]?\\b")) tags.add("1080P");
        if (dolby(text)) tags.add("杜比视界");
        else if (has(text, "\\bhdr10?\\+?\\b|\\bhdr\\b")) tags.add("HDR");
        if (has(text, "\\batmos\\b")) tags.add("全景声");
        if (has(text, "\\bimax\\b")) tags.add("IMAX");
        tags.add(size(text));
        return String.join("  ·  ", tags);
    }

    static String summary(String text) {
        List<String> labels = new ArrayList<>();
        if (has(text, "国语|国英|国粤|国配")) labels.add("含国语");
        if (chineseSubtitles(text)) labels.add("含中文字幕");
        if (has(text, "\\bweb[ ._-]?(?:dl|rip)\\b")) labels.add("网络片源");
        else if (has(text, "blu[ ._-]?ray|蓝光")) labels.add("蓝光片源");
        // Labels are joined like badges; with none, fixed guidance text is returned instead.
        return labels.isEmpty()?"查看详情了解音轨和字幕":String.join("  ·  ", labels);
    }

    static boolean dolby(String text) {
        return has(text, "杜比视界|dolby[ ._-]*vision|\\b(?:dovi|dv)\\b");
    }

    static String size(String text) {
        Matcher matcher = DISPLAY_SIZE.matcher(text);
        return matcher.find()?matcher.group(1) + " "
                + matcher.group(2).toUpperCase(java.util.Locale.ROOT):"大小待确认";
    }

    /**
     * Keeps playable results in the requested group, largest first. Results without a size score
     * -1 and sort last.
     */
    static List<Result> sorted(List<Result> results, String group) {
        List<Result> groupItems = new ArrayList<>();
        for (Result result : results) {
            if (!playable(result.title + " " + result.detail)) continue;
            if (group(result.title + " " + result.detail).equals(group)) groupItems.add(result);
        }
        groupItems.sort((left, right) -> Double.compare(sizeBytes(right), sizeBytes(left)));
        return groupItems;
    }

    private static boolean has(String text, String regex) {
        // computeIfAbsent compiles each regex string once; later calls reuse the cached Pattern
        // from any thread.
        return patterns.computeIfAbsent(regex, value ->
                Pattern.compile(value, Pattern.CASE_INSENSITIVE)).matcher(text).find();
    }
}
