/*
 * Parses a release title into a group label, season and episode range, and renders that range as a
 * label. parse cuts off quality tags, pack words and trailing version marks, then tries a trailing
 * SxxEyy form before a trailing number or number range. valid applies the range limits, and
 * chinese decodes small Chinese numerals.
 */
package local.zidooprobe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EpisodeInfo {
    final String group;
    /**
     * start and end are 0 when the title names a whole season or a special rather than episodes.
     */
    final int season, start, end;

    EpisodeInfo(String group, int season, int start, int end) {
        this.group = group; this.season = season; this.start = start; this.end = end;
    }
    static int chinese(String value) {
        // Arabic digits parse directly; anything else falls through to the Chinese numeral rules.
        try { return Integer.parseInt(value); } catch (Exception ignored) {}
        if (value.equals("两")) return 2;
        int index = value.indexOf('十');
        if (index >= 0) {
            // A leading 十 counts as one ten, so 十二 gives 12, 二十 gives 20 and 二十三 gives 23; an
            // unknown character makes the result 0.
            int tens = index == 0 ? 1 : "零一二三四五六七八九".indexOf(value.charAt(0));
            int units = index == value.length() - 1 ? 0
                    : "零一二三四五六七八九".indexOf(value.charAt(index + 1));
            return tens >= 0 && units >= 0 ? tens * 10 + units : 0;
        }
        // Only a single numeral from 零 to 九 is decoded here; any other string gives 0.
        return value.length() == 1 ? Math.max(0, "零一二三四五六七八九".indexOf(value.charAt(0))) : 0;
    }
    static String cleanDisplay(String value) {
        // 去除方向控制字符（含其 HTML 实体）及其他格式字符
        return value.replaceAll("(?i)&(?:lrm|rlm|#8206|#8207|#x200e|#x200f);|\\p{Cf}", "");
    }
    static EpisodeInfo parse(String rawTitle, String fallback) {
        String title = cleanDisplay(fallback).trim();
        String raw = cleanDisplay(rawTitle).trim().replace('：', ':').replace('－', '-')
                .replace('—', '-').replace('–', '-');
        // Everything from the first quality tag on is dropped, so "Show S01E02-E04 1080p WEB"
        // leaves "Show S01E02-E04".
        Matcher resolution = Pattern.compile("(?i)(?:[. _-]|^)(?:1080[pi]?|2160[pi]?|4k|720p)\\b")
                .matcher(raw);
        String name = resolution.find() ? raw.substring(0, resolution.start()) : raw;
        name = name.replaceFirst("(?i)[. _-]*(?:全集打包|打包|全集|END|全)$", "").trim();
        // 删除数字或“集/话”之后位于结尾的版本标记（修正、修复、修订、补档、重发、REPACK、PROPER、V2 等）
        name = name.replaceFirst("(?i)(?<=[0-9集话])[. _-]*[（(\\[]?\\s*(?:修正(?:版)?|修复(?:版)?|修订(?:版)?|补档(?:版)?|重发|REPACK|PROPER|V[2-9][0-9]?)\\s*[）)\\]]?$", "")
                .trim();
        // Anchored at the end with an optional second episode; "Show S01E02-E04" gives season 1,
        // episodes 2 to 4, group "第1季".
        Matcher se = Pattern.compile("(?i)(.*?)(?:S([0-9]{1,2})[ ._-]*)E([0-9]{1,3})(?:[ ._-]*(?:E)?([0-9]{1,3}))?$").matcher(name);
        if (se.matches()) {
            int season = Integer.parseInt(se.group(2));
            int start = Integer.parseInt(se.group(3));
            int end = se.group(4) == null ? start : Integer.parseInt(se.group(4));
            return valid("第" + season + "季", season, start, end);
        }
        // Trailing number or range, e.g. "Show 第2季 第01-12集" gives group "Show 第2季", episodes 1 to
        // 12, and season 2 from the group.
        Matcher cn = Pattern.compile("^(.*?)(?:第)?([0-9]{1,3})(?:\\s*[-~至]\\s*([0-9]{1,3}))?(?:集|话)?$").matcher(name);
        // No trailing number gives start 0, labelled with the fallback or "整季与特别篇".
        if (!cn.matches()) return new EpisodeInfo(title.isEmpty() ? "整季与特别篇" : title, 0, 0, 0);
        String group = cn.group(1).replaceAll("[. _:-]+$", "").trim();
        if (group.isEmpty()) group = title; if (group.isEmpty()) group = "剧集";
        int season = 0; Matcher chineseSeason = Pattern.compile("第([0-9一二三四五六七八九十两]{1,3})季").matcher(group);
        if (chineseSeason.find()) season = chinese(chineseSeason.group(1));
        return valid(group, season, Integer.parseInt(cn.group(2)),
                Integer.parseInt(cn.group(3) == null ? cn.group(2) : cn.group(3)));
    }
    private static EpisodeInfo valid(String group, int season, int start, int end) {
        // A group that is only a season label is rewritten with Arabic digits, e.g. "第二季" with
        // season 2 becomes "第2季".
        if (season > 0 && group.matches("第[0-9一二三四五六七八九十两]+季")) group = "第" + season + "季";
        // Ranges must end by 999 and span fewer than 500 episodes; otherwise start and end become
        // 0, while group and season are kept.
        return start > 0 && end >= start && end <= 999 && end - start < 500
                ? new EpisodeInfo(group, season, start, end)
                : new EpisodeInfo(group, season, 0, 0);
    }
    boolean covers(int episode) {
        // Episode 0 is covered only by whole-season or special entries.
        return episode == 0 ? start == 0 : episode >= start && episode <= end;
    }
    String range() {
        return start == 0 ? "整季 / 特别篇"
                : start == end ? "第" + start + "集" : "第" + start + "–" + end + "集 · 多集包";
    }
}
