/*
 * Helpers for re-selecting an episode from a history entry, built on EpisodeInfo.parse with "第N季"
 * or "剧集" as the fallback group name.
 */
package local.zidooprobe;

final class EpisodeHistory {
    static EpisodeInfo range(String title, int season) {
        return EpisodeInfo.parse(title,
                season > 0 ? "第" + season + "季" : "剧集");
    }
    static boolean selectable(String title, int season, String magnet) {
        EpisodeInfo info = range(title, season);
        // Needs a parsed range of more than one episode and a link that starts with "magnet:?".
        return info.start > 0 && info.end > info.start
                && magnet.startsWith("magnet:?");
    }
    static int selected(EpisodeInfo range, int episode) {
        // An episode outside the range falls back to the range's first episode.
        return range.covers(episode) ? episode : range.start;
    }
    static String title(String title, int episode) {
        String suffix = " · 第" + episode + "集";
        // Only a title ending in " · 第N集" for this very episode is trimmed; then the last " · "
        // segment is also removed, so "A · B · 第3集" with 3 gives "A".
        if (!title.endsWith(suffix)) return title;
        String name = title.substring(0, title.length() - suffix.length());
        int split = name.lastIndexOf(" · ");
        return split < 0 ? name : name.substring(0, split);
    }
}
