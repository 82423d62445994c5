/*
 * Builds search paths for a fixed list of mirror hosts, checks links against that list, and
 * scrapes the hosts' HTML with regular expressions into MagnetSearch.Result values. movies and
 * recommendations turn listing pages into results whose paths carry the extra: prefix. resources
 * turns a detail page into at most one magnet result per table row, and merge folds a secondary
 * result list into a primary one by identity. text, attr and decode are the shared helpers that
 * strip tags and unescape a small set of entities. Each page parser throws IOException when it
 * finds nothing and the page shows no explicit empty-result marker.
 */
package local.zidooprobe;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Parses search, recommendation and magnet resource pages of the mirror hosts.
 */
final class ExtraSource {
    static final String[] HOSTS = {
            "www.hgeme.com",
            "www.xn--wcv59z.com",
            "www.xn--kivn76b41nnhi.com",
            "www.xn--10vr61a3xc5x3b.com",
            "www.xn--vcsx1ip8b8w4i.com",
            "www.xn--74qz10cqsltibh40akss.com"
    };

    /**
     * Trims the title and URL-encodes it as UTF-8; the fixed query parameters follow it.
     */
    static String searchPath(String title) throws IOException {
        return "/search?q=" + URLEncoder.encode(title.trim(), "UTF-8")
                + "&type=0&mode=2";
    }

    /**
     * Accepts only https URLs on a listed host, with no user info and on the default port or 443.
     * Input that fails to parse returns false.
     */
    static boolean allowed(String raw) {
        try {
            URI uri = new URI(raw);
            return "https".equals(uri.getScheme())
                    && Arrays.asList(HOSTS).contains(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) { return false; }
    }

    static List<MagnetSearch.Result> movies(String html) throws IOException {
        List<MagnetSearch.Result> movies = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Splitting on each card's opening div gives one chunk per card. The text before the first
        // card is scanned as a chunk as well.
        for (String card : html.split("(?i)<div[^>]+class=[\"']v5d[\"'][^>]*>")) {
            Matcher anchor = Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>").matcher(card);
            String path = "", title = "";
            while (anchor.find()) {
                String href = attr(anchor.group(1), "href");
                String text = text(anchor.group(2));
                // Only detail links of the mv, tv or ac form with visible text qualify.
                if (!href.matches("/(mv|tv|ac)/[A-Za-z0-9]+") || text.isEmpty()) continue;
                // The first qualifying link is kept as a fallback, but a link carrying the d16
                // class replaces it and ends the search.
                if (path.isEmpty()) { path = href; title = text; }
                if (Arrays.asList(attr(anchor.group(1), "class").split("\\s+")).contains("d16")) {
                    path = href;
                    title = text;
                    break;
                }
            }
            addMovie(movies, seen, path, title, card);
        }
        // A second pass over the whole page picks up links whose body holds an h3 title. seen
        // stops paths already found by the card pass from being added twice.
        Matcher anchor = Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>").matcher(html);
        while (anchor.find()) {
            String path = attr(anchor.group(1), "href");
            String body = anchor.group(2);
            if (!path.matches("/(mv|tv|ac)/[A-Za-z0-9]+")) continue;
            Matcher heading = Pattern.compile("(?is)<h3\\b[^>]*>(.*?)</h3>").matcher(body);
            if (heading.find()) {
                addMovie(movies, seen, path, text(heading.group(1)), body);
            }
        }
        // An empty list is an error only when the page has neither the sr_lists marker nor one of
        // the no-result phrases, so a genuine empty search returns an empty list.
        if (movies.isEmpty() && !html.contains("sr_lists")
                && !html.matches("(?s).*(没有找到|未找到|暂无结果|搜索结果.*?0).*"))
            throw new IOException("影片信息暂不可用");
        return movies;
    }

    static List<MagnetSearch.Result> recommendations(String html) throws IOException {
        List<MagnetSearch.Result> movies = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Matcher item = Pattern.compile("(?is)<li\\b[^>]*>(.*?)</li>").matcher(html);
        // Stops after ten results. Items with no link, no title attribute, a non-mv path, an
        // already seen path or no image are skipped.
        while (item.find() && movies.size() < 10) {
            String card = item.group(1);
            Matcher anchor = Pattern.compile("(?is)<a\\b([^>]*)>").matcher(card);
            if (!anchor.find()) continue;
            String path = attr(anchor.group(1), "href");
            String title = attr(anchor.group(1), "title");
            if (!path.matches("/mv/[A-Za-z0-9]+") || title.isEmpty() || !seen.add(path))
                continue;
            Matcher image = Pattern.compile("(?is)<img\\b([^>]*)>").matcher(card);
            if (!image.find()) continue;
            // data-src is preferred, with src as the fallback when it is absent.
            String poster = attr(image.group(1), "data-src");
            if (poster.isEmpty()) poster = attr(image.group(1), "src");
            Matcher tag = Pattern.compile("(?is)<div[^>]*class=[\"']tag[\"'][^>]*>(.*?)</div>").matcher(card);
            // The tag div's text becomes the detail, and the fixed movie label is used when there
            // is no tag.
            movies.add(new MagnetSearch.Result(title, "extra:" + path,
                    tag.find() ? text(tag.group(1)) : "电影", poster));
        }
        if (movies.isEmpty()) throw new IOException("推荐影片暂未加载");
        return movies;
    }

    private static void addMovie(List<MagnetSearch.Result> movies, Set<String> seen,
            String path, String title, String card) {
        // Rejects an empty path or title and any path already seen.
        if (path.isEmpty() || title.isEmpty() || !seen.add(path)) return;
        String poster = "";
        Matcher image = Pattern.compile("(?is)<img\\b([^>]*)>").matcher(card);
        if (image.find()) {
            poster = attr(image.group(1), "data-src");
            if (poster.isEmpty()) poster = attr(image.group(1), "src");
        }
        Matcher intro = Pattern.compile("(?is)<p\\b[^>]*>(.*?)</p>").matcher(card);
        String year = intro.find() ? " · " + text(intro.group(1)) : "";
        // A trailing year in ASCII or full-width brackets is cut from the display title but kept
        // in the detail. Title Foo (2020) with intro x gives Foo and the detail Foo (2020) · x.
        movies.add(new MagnetSearch.Result(
                title.replaceFirst("\\s*[(（](?:19|20)[0-9]{2}[)）]$", ""),
                "extra:" + path, title + year, poster));
    }

    static String catalogTitle(String raw) {
        String title = EpisodeInfo.cleanDisplay(raw)
                .replaceFirst("\\s*[(（](?:19|20)[0-9]{2}[)）]$", "").trim();
        // Finds each whitespace run followed by a Latin letter and cuts at the first one with a
        // Han character before it. So ABC 中文 Def becomes ABC 中文, while an all-Latin title stays
        // whole.
        Matcher english = Pattern.compile("\\s+(?=[A-Za-z])").matcher(title);
        while (english.find()) {
            if (containsHan(title, english.start())) {
                return title.substring(0, english.start()).trim();
            }
        }
        return title;
    }

    private static boolean containsHan(String value, int end) {
        // Walks by code point, so supplementary characters are classified as whole characters.
        for (int i = 0; i < end;) {
            int code = value.codePointAt(i);
            if (Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN)
                return true;
            i += Character.charCount(code);
        }
        return false;
    }

    /* Cleaned title plus the first year found in the detail, or the path when
     * the detail has no year. */
    static String identity(MagnetSearch.Result movie) {
        // Whitespace is removed and case folded so spacing and case variants compare equal: Foo
        // Bar (2020) with a 2020 detail gives foobar|2020.
        String title = catalogTitle(movie.title).replaceAll("\\s+", "")
                .toLowerCase(Locale.ROOT);
        Matcher year = Pattern.compile("(?:19|20)[0-9]{2}").matcher(movie.detail);
        return title + "|" + (year.find() ? year.group() : movie.path);
    }

    /* Secondary results that share an identity with a primary one are added to
     * its alternates instead of becoming separate entries. */
    static List<MagnetSearch.Result> merge(List<MagnetSearch.Result> primary,
            List<MagnetSearch.Result> secondary) {
        LinkedHashMap<String, MagnetSearch.Result> merged = new LinkedHashMap<>();
        // Primary results with equal identities collapse to the last one put.
        for (MagnetSearch.Result item : primary) merged.put(identity(item), item);
        for (MagnetSearch.Result item : secondary) {
            String key = identity(item);
            MagnetSearch.Result existing = merged.get(key);
            if (existing == null) merged.put(key, item);
            else existing.alternates.add(item);
        }
        return new ArrayList<>(merged.values());
    }

    static List<MagnetSearch.Result> resources(String html) throws IOException {
        List<MagnetSearch.Result> resources = new ArrayList<>();
        Set<String> hashes = new HashSet<>();
        Matcher row = Pattern.compile("(?is)<tr\\b[^>]*>(.*?)</tr>").matcher(html);
        // Each table row yields at most one result: its first magnet link that parses and has a
        // hash not seen before.
        while (row.find()) {
            String body = row.group(1);
            Matcher anchor = Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>").matcher(body);
            while (anchor.find()) {
                String href = attr(anchor.group(1), "href");
                if (!href.startsWith("magnet:?")) continue;
                try {
                    MagnetLink magnet = MagnetLink.parse(href);
                    // A repeated hash moves on to the next link in the same row.
                    if (!hashes.add(magnet.hash)) continue;
                    String label = attr(anchor.group(1), "title");
                    if (label.isEmpty()) label = text(anchor.group(2));
                    // An empty label or a generic link word such as download or magnet is replaced
                    // by the name parsed from the magnet, unless that name is the placeholder for
                    // unnamed resources.
                    if ((label.isEmpty() || label.matches(
                            "(?i)(?:复制)?磁力(?:链接|下载)?|下载|magnet|download"))
                            && !magnet.name.equals("未命名资源"))
                        label = magnet.name;
                    // The row's full text becomes the detail.
                    resources.add(new MagnetSearch.Result(label, magnet.uri, text(body)));
                    break;
                } catch (IllegalArgumentException ignored) {}
            }
        }
        // Finding no magnet rows is an error unless the page states a resource count of zero.
        if (resources.isEmpty() && !html.matches("(?s).*磁力资源\\s*[(（]0[)）].*"))
            throw new IOException("暂时没有可播放的版本");
        return resources;
    }

    static String text(String html) {
        // Tags are removed before entities are decoded, so an encoded &lt; survives as a literal <
        // in the text.
        return decode(html.replaceAll("(?is)<[^>]*>", ""))
                .replaceAll("\\s+", " ").trim();
    }

    static String attr(String attributes, String name) {
        // The name must start the string or follow whitespace, so href does not match inside
        // data-href. A missing attribute gives an empty string.
        Matcher match = Pattern.compile("(?is)(?:^|\\s)" + name + "=[\"'](.*?)[\"']").matcher(attributes);
        return match.find() ? decode(match.group(1)) : "";
    }

    static String decode(String value) {
        // Only these six entities are decoded; any other named or numeric entity is left as
        // written.
        return value.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">");
    }
}
