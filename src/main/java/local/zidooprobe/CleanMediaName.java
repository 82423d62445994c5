/*
 * Builds display-friendly media file and folder names from a metadata title plus season, episode
 * and quality tags, and orders names naturally. display strips site advertising from the title,
 * base cleans that further into a safe name segment, and quality derives tags from the file name
 * or a hint. name and directory assemble these pieces, returning an empty string whenever no
 * usable title or video file results.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class CleanMediaName {
    static String name(String metadata, String fileName, int season, int episode) {
        return name(metadata, fileName, season, episode, "");
    }

    static String name(String metadata, String fileName, int season, int episode, String displayHint) {
        if (metadata == null || fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        // dot < 1 rejects names without an extension or whose only dot is the first character; ISO
        // images are refused even when otherwise accepted as video.
        if (dot < 1 || !OfflineFlow.videoName(fileName) || fileName.toLowerCase(Locale.ROOT).endsWith(".iso")) return "";

        String title = base(metadata, episode > 0);
        if (title.isEmpty()) return "";

        // Season 2, episode 5 gives " 第2季 第5集"; a season of 0 or less leaves only the episode
        // part.
        String number = episode > 0
                ? (season > 0 ? " 第" + season + "季" : "") + " 第" + episode + "集"
                : "";
        String quality = quality(fileName, displayHint);
        // The original extension from the last dot, such as ".mkv", is always kept.
        return title + number + (quality.isEmpty() ? "" : " " + quality) + fileName.substring(dot);
    }

    /**
     * For series, season markers and trailing separators are removed so the episode numbering
     * added by the caller is not duplicated.
     */
    private static String base(String metadata, boolean series) {
        String title = display(metadata).trim();
        if (series) {
            title = title
                    .replaceAll("(?i)(?:第\\s*[0-9一二三四五六七八九十两]+\\s*季|\\bSeason\\s*[0-9]+|\\bS[0-9]{1,2}\\b)", "")
                    .replaceAll("[ ·_—-]+$", "")
                    .trim();
        }
        // Characters forbidden in common file systems and control characters become spaces before
        // trailing dots and spaces are trimmed.
        title = title
                .replaceAll("[<>:\"/\\\\|?*\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ")
                .trim()
                .replaceAll("[. ]+$", "");
        if (title.isEmpty() || title.equals("此前播放的影片")) return "";
        // Truncation counts code points so a surrogate pair is never split at the 72 limit.
        int points = title.codePointCount(0, title.length());
        return points > 72 ? title.substring(0, title.offsetByCodePoints(0, 72)) : title;
    }

    // Natural order: runs of digits compare by numeric value, other characters case-insensitively.
    static int compare(String left, String right) {
        int i = 0, j = 0;
        while (i < left.length() && j < right.length()) {
            char a = left.charAt(i), b = right.charAt(j);
            if (a >= '0' && a <= '9' && b >= '0' && b <= '9') {
                int ai = i, bi = j;
                while (i < left.length() && Character.isDigit(left.charAt(i))) i++;
                while (j < right.length() && Character.isDigit(right.charAt(j))) j++;
                // Leading zeros are dropped but a lone zero is kept, so "007" and "7" compare
                // equal here.
                String an = left.substring(ai, i).replaceFirst("^0+(?!$)", "");
                String bn = right.substring(bi, j).replaceFirst("^0+(?!$)", "");
                // Longer digit runs rank higher, then text decides; "ep2" sorts before "ep10"
                // because 1 digit is shorter than 2, and no integer parsing means long runs cannot
                // overflow.
                int numberOrder = Integer.compare(an.length(), bn.length());
                if (numberOrder == 0) numberOrder = an.compareTo(bn);
                if (numberOrder != 0) return numberOrder;
                // Both indexes already sit past their digit runs.
                continue;
            }
            int order = Character.compare(Character.toLowerCase(a), Character.toLowerCase(b));
            if (order != 0) return order;
            i++; j++;
        }
        // When one string is a prefix of the other, the one with fewer remaining characters sorts
        // first.
        return Integer.compare(left.length() - i, right.length() - j);
    }

    static String directory(String metadata, String quality, int season, int start, int end, String displayHint) {
        String title = base(metadata, season > 0 || start > 0);
        if (title.isEmpty()) return "";
        String number = (season > 0 ? " 第" + season + "季" : "")
                + (start > 0 ? " 第" + start + (end > start ? "—" + end : "") + "集" : "");
        // The quality argument is scanned exactly like a file name.
        quality = quality(quality, displayHint);
        return title + number + (quality.isEmpty() ? "" : " " + quality);
    }

    static String display(String metadata) {
        if (metadata == null) return "";
        String value = metadata
                .replaceAll("(?i)[【\\[（(][^】\\]）)]*(?:https?://|www\\.|发布|资源站|高清剧集网|下载站)[^】\\]）)]*[】\\]）)]", " ")
                .replaceAll("(?i)(?:https?://|www\\.)[a-z0-9][a-z0-9.\\-]*(?:/[a-z0-9_./?=&%#~-]*)?", " ")
                .replaceAll("(?i)[【\\[][^】\\]]*\\b[a-z0-9-]+\\.(?:com|net|org|cc|top|xyz|tv|cn)[^】\\]]*[】\\]]", " ")
                .replaceAll("(?i)(?:6v电影|高清剧集网|高清电影网|电影天堂)\\s*(?:地址发布页|发布|出品|下载)?|地址发布页|收藏不迷路", " ")
                .replaceAll("\\s+", " ")
                .replaceAll("^[ ._—-]+|[ ._—-]+$", "")
                .trim();
        // If stripping removes everything, the raw metadata is returned unchanged.
        return value.isEmpty() ? metadata : value;
    }

    private static boolean has(String value, String pattern) {
        // The pattern is compiled on each call and matched anywhere in the value.
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(value).find();
    }

    static String quality(String fileName, String displayHint) {
        // The hint is consulted only when the file name carries no resolution token.
        String probeText = has(fileName, "2160|4k|1080|720|4320|8k") ? fileName : fileName + " " + displayHint;
        List<String> parts = new ArrayList<>();
        if (has(probeText, "\\bREMUX\\b")) parts.add("REMUX");
        // Only the highest matching resolution is recorded.
        if (has(probeText, "4320|\\b8k\\b")) parts.add("8K");
        else if (has(probeText, "2160|\\b4k\\b")) parts.add("4K");
        else if (has(probeText, "1080")) parts.add("1080P");
        else if (has(probeText, "720")) parts.add("720P");
        if (has(probeText, "Dolby[ ._-]*Vision|杜比视界|(?:^|[ ._-])(?:DV|DoVi)(?:$|[ ._-])")) parts.add("杜比视界");
        if (has(probeText, "HDR10\\+|HDR10Plus")) parts.add("HDR10+");
        else if (has(probeText, "HDR10|\\bHDR\\b")) parts.add("HDR");
        if (has(probeText, "(?:60|59\\.94)[ ._-]*fps")) parts.add("60FPS");
        // "Show.2160p.REMUX.HDR10+.mkv" yields "REMUX 4K HDR10+".
        return String.join(" ", parts);
    }
}
