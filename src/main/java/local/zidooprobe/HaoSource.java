/*
 * Validates site URLs and parses the site's HTML with regular expressions into MagnetSearch.Result
 * lists. movies turns a search results page into detail-page entries. resources turns the endText
 * block of a detail page into magnet entries, with optional episode data. path, allowed and
 * posterAllowed keep extracted links on the site host or on listed image hosts.
 */
package local.zidooprobe;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HaoSource {
    static final String BASE = "https://www.hao6v.cc";
    static final String PREFIX = "hao:";

    /**
     * Accepts only https on the two listed host names, with no user info and the default or 443
     * port; any parse failure yields false.
     */
    static boolean allowed(String source) {
        try {
            URI uri = new URI(source);
            return "https".equals(uri.getScheme())
                    && ("www.hao6v.cc".equals(uri.getHost()) || "hao6v.cc".equals(uri.getHost()))
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception e) { return false; }
    }

    /**
     * The leading start-or-whitespace group stops a name like href from matching inside data-href.
     * The value may be double-quoted, single-quoted or bare. Only the first match counts, and a
     * missing attribute gives "". The name is inserted into the pattern unescaped.
     */
    static String attr(String attributes, String name) {
        Matcher matcher = Pattern.compile("(?is)(?:^|\\s)" + name
                + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>`]+))").matcher(attributes);
        if (!matcher.find()) return "";
        return ExtraSource.decode(matcher.group(1) != null ? matcher.group(1)
                : matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
    }

    /**
     * Counts nested div tags after the endText opener to find its matching close. Example: for
     * <div id=endText><div>a</div>b</div> the depth goes 1→2→1→0, and "<div>a</div>b" is returned.
     * A missing opener or an unbalanced block throws.
     */
    static String body(String html) throws IOException {
        Matcher open = Pattern.compile("(?is)<div\\b[^>]*\\bid=[\"']endText[\"'][^>]*>").matcher(html);
        if (!open.find()) throw new IOException("影片详情尚未返回");
        Matcher tags = Pattern.compile("(?is)</?div\\b[^>]*>").matcher(html);
        tags.region(open.end(), html.length());
        int depth = 1;
        while (tags.find()) {
            depth += tags.group().startsWith("</") ? -1 : 1;
            if (depth == 0) return html.substring(open.end(), tags.start());
        }
        throw new IOException("影片详情不完整");
    }

    /**
     * Requires a known category directory, a yyyy-mm-dd directory and an alphanumeric file name
     * ending in .html.
     */
    static boolean detailPath(String path) {
        return path.matches("/(?:dlz|rj|mj|zydy|dy|gq|jddy|shoujidianyingmp4|gydy|3D|zy)/[0-9]{4}-[0-9]{2}-[0-9]{2}/[A-Za-z0-9_-]+\\.html");
    }

    static boolean hasMore(String html) {
        return Pattern.compile("(?is)<a\\b[^>]*>\\s*下一页\\s*</a>").matcher(html).find();
    }

    /**
     * A no-results notice gives an empty list; otherwise parsing starts at the result-count
     * marker. Links are kept only if they resolve to detail paths, and duplicate paths are
     * dropped.
     */
    static List<MagnetSearch.Result> movies(String html) throws IOException {
        SourcePage.requireContent(html);
        String text = text(html);
        if (text.contains("没有搜索到相关的内容")) return new ArrayList<>();
        int start = html.indexOf("系统搜索到");
        if (start < 0) throw new IOException("搜索尚未完成");
        String page = html.substring(start);
        Matcher link = Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>").matcher(page);
        List<MagnetSearch.Result> results = new ArrayList<>(); Set<String> seen = new HashSet<>();
        // found, begins and ends are parallel lists sharing one index per kept link.
        List<String[]> found = new ArrayList<>(); List<Integer> begins = new ArrayList<>(); List<Integer> ends = new ArrayList<>();
        while (link.find()) {
            String path = path(attr(link.group(1), "href")), name = text(link.group(2));
            Matcher quoted = Pattern.compile("《([^》]+)》").matcher(name);
            if (detailPath(path) && !name.isEmpty() && !name.startsWith("/")
                    && !name.startsWith("http") && seen.add(path)) {
                // The stored title is the text inside 《》 if present, otherwise the whole link
                // text.
                found.add(new String[] {path, name, quoted.find() ? quoted.group(1) : name});
                begins.add(link.start()); ends.add(link.end());
            }
        }
        for (int i = 0; i < found.size(); i++) {
            String[] item = found.get(i);
            // A link's summary runs from its end to the next kept link's start, capped at 2500
            // chars, so one entry's year is not read from the next.
            int end = i + 1 < found.size() ? begins.get(i + 1) : page.length();
            String summary = text(page.substring(ends.get(i), Math.min(end, ends.get(i) + 2500)));
            Matcher year = Pattern.compile("◎年\\s*代\\s*[:：]?\\s*((?:19|20)[0-9]{2})").matcher(summary);
            results.add(new MagnetSearch.Result(item[2], PREFIX + item[0],
                    (year.find() ? year.group(1) + " · " : "") + (series(item[0]) ? "电视剧" : "电影")
                            + " · " + item[1], PREFIX + item[0]));
        }
        // An empty result list is accepted only when the page states a zero count; anything else
        // means the markup no longer matches.
        if (results.isEmpty() && !text.matches("(?s).*系统搜索到约有\\s*0\\s*项.*")) {
            throw new IOException("搜索页面格式已改变");
        }
        return results;
    }

    /**
     * Paths in these category directories count as series, which affects the label in movies and
     * episode parsing in resources.
     */
    static boolean series(String path) {
        return path.matches("/(?:dlz|rj|mj|zydy|zy|shoujidianyingmp4)/.*");
    }

    /**
     * Resolves a relative href against the base, then returns only the raw path; the query is
     * dropped. Off-site or malformed links give "".
     */
    static String path(String href) {
        try {
            URI uri = new URI(BASE + "/").resolve(href);
            return allowed(uri.toString()) ? uri.getRawPath() : "";
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Strips direction-mark entities first so they can't split words, then turns ideographic
     * spaces into plain spaces and collapses whitespace.
     */
    static String text(String html) {
        return ExtraSource.text(html.replaceAll("(?i)&(?:lrm|rlm|#8206|#8207|#x200e|#x200f);", ""))
                .replace('\u3000', ' ').replaceAll("\\s+", " ").trim();
    }

    static String poster(String article) {
        Matcher image = Pattern.compile("(?is)<img\\b([^>]*)>").matcher(article);
        while (image.find()) {
            String source = attr(image.group(1), "src");
            if (posterAllowed(source)) return source;
        }
        return "";
    }

    /**
     * Two hosts are allowed on the default or 443 port; the third host is allowed only on port
     * 667.
     */
    static boolean posterAllowed(String source) {
        try {
            URI uri = new URI(source);
            boolean port = uri.getPort() == -1 || uri.getPort() == 443;
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                    && ((Arrays.asList("www.66tutup.com", "www.haibao123.xyz").contains(uri.getHost()) && port)
                    || ("tu.66tutup.com".equals(uri.getHost()) && uri.getPort() == 667));
        } catch (Exception ignored) { return false; }
    }

    static List<MagnetSearch.Result> resources(String html, String pagePath) throws IOException {
        SourcePage.requireContent(html);
        String article = body(html), poster = poster(article);
        Matcher link = Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>").matcher(article);
        List<MagnetSearch.Result> results = new ArrayList<>(); Set<String> hashes = new HashSet<>(); Map<Integer, String> seasons = new HashMap<>();
        while (link.find()) {
            // Magnets are deduplicated by hash, so the same torrent listed twice keeps its first
            // title only.
            String href = attr(link.group(1), "href"); if (!href.startsWith("magnet:?")) continue;
            try {
                MagnetLink parsed = MagnetLink.parse(href); if (!hashes.add(parsed.hash)) continue;
                String title = text(link.group(2)); if (title.isEmpty()) continue;
                String seasonTitle = "";
                int tableStart = article.lastIndexOf("<table", link.start());
                // A link is inside a table when the last <table before it comes after the last
                // </table.
                if (tableStart > article.lastIndexOf("</table", link.start())) {
                    // Cached by table start, so the season text is computed once, from the rows
                    // before the first magnet in that table. The last short row mentioning a
                    // season-like word wins.
                    seasonTitle = seasons.computeIfAbsent(tableStart, position -> {
                        String season = "";
                        Matcher row = Pattern.compile("(?is)<tr\\b[^>]*>(.*?)</tr>").matcher(
                                article.substring(position, link.start()));
                        while (row.find()) {
                            String text = text(row.group(1));
                            if (!row.group(1).contains("magnet:") && text.length() < 80
                                    && text.matches(".*(?:季|篇|年番).*")) season = text;
                        }
                        return season;
                    });
                }
                // Matches S01E02-style or Chinese episode markers, so episode parsing also runs on
                // pages outside the series directories.
                boolean compoundName = Pattern.compile("(?i)S[0-9]{1,2}[ ._-]*E[0-9]{1,3}|第[0-9一二三四五六七八九十]{1,3}[集话]")
                        .matcher(title).find();
                EpisodeInfo episode = series(pagePath) || compoundName
                        ? EpisodeInfo.parse(title, seasonTitle) : null;
                // When the parsed start is 0, a parenthesised range such as (1-12) within 100
                // chars after the link is tried. The title, with its resolution suffix cut off,
                // becomes the second argument.
                if (episode != null && episode.start == 0) {
                    Matcher range = Pattern.compile("^\\s*[（(]([0-9]{1,3})\\s*[-至]\\s*([0-9]{1,3})[)）]").matcher(
                            article.substring(link.end(), Math.min(article.length(), link.end() + 100)));
                    if (range.find()) {
                        String rangeName = title.replaceFirst("(?i)[. _-](?:1080|2160|4k).*$", "");
                        episode = EpisodeInfo.parse(range.group(1) + "-" + range.group(2), rangeName);
                    }
                }
                results.add(new MagnetSearch.Result(title, parsed.uri,
                        episode == null ? title : episode.group + " · " + episode.range() + " · " + title,
                        poster, episode));
            } catch (IllegalArgumentException ignored) {}
        }
        return results;
    }
}
