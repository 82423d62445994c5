/*
 * Turns search-listing and detail HTML into result rows and magnet links using regular expressions
 * rather than a DOM. parseResults and parseResources both run entries. entries scans every anchor
 * and keeps those whose href fits the movie or seed pattern, deduplicates them by path, and
 * attaches nearby text as detail. An empty list is returned only when the page still shows its
 * expected markers; otherwise an IOException signals a broken page. parseMagnet takes a magnet
 * anchor, or else a base64 script constant, and validates it through MagnetLink.parse.
 */
package local.zidooprobe;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses SeedHub search result and detail pages. */
final class MagnetSearch {
    static final String BASE = "https://sidhub.cc";

    static final class Result {
        final String title, path, detail, poster;
        final EpisodeInfo episode;
        // Further results grouped under this row.
        final List<Result> alternates = new ArrayList<>();
        Result(String title, String path, String detail) { this(title, path, detail, ""); }
        Result(String title, String path, String detail, String poster) {
            this(title, path, detail, poster, null);
        }
        Result(String title, String path, String detail, String poster, EpisodeInfo episode) {
            this.title = title; this.path = path; this.detail = detail; this.poster = poster;
            this.episode = episode;
        }
    }

    private static String attribute(String source, String name) {
        // Takes the first match only and stops at the next quote of either kind; entities in the
        // value are decoded.
        Matcher m = Pattern.compile("(?is)\\b" + name + "=[\"'](.*?)[\"']").matcher(source);
        return m.find() ? decode(m.group(1)) : "";
    }

    /**
     * Only these six entities are decoded; numeric entities other than &#39; are left as is.
     */
    private static String decode(String value) {
        return value.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ");
    }

    private static List<Result> entries(String html, boolean resources) throws IOException {
        SourcePage.requireContent(html);
        Matcher m = Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>").matcher(html);
        List<Result> results = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        while (m.find()) {
            String path = attribute(m.group(1), "href"), title = attribute(m.group(1), "title");
            // Resource mode accepts seed links with an optional movie_title, and search mode
            // accepts only /movies/<digits>/.
            if (resources ? !path.matches("/link_start/\\?seed_id=[0-9]+(?:&movie_title=[^#]*)?")
                        : !path.matches("/movies/[0-9]+/")) continue;
            if (resources) {
                // Normalize the path to the seed id alone, dropping any movie_title.
                Matcher id = Pattern.compile("[?&]seed_id=([0-9]+)").matcher(path);
                if (!id.find()) continue;
                path = "/link_start/?seed_id=" + id.group(1);
            }
            // Anchors without a title are skipped, and a repeated path keeps its first row.
            if (title.isEmpty() || !seen.add(path)) continue;
            // Detail text runs to the next </li> for resources or </ul> for search rows, capped at
            // 6000 raw characters. If no boundary follows, the detail is empty.
            int boundary = html.indexOf(resources ? "</li>" : "</ul>", m.end());
            String detail = boundary >= 0
                    ? plain(html.substring(m.end(), Math.min(boundary, m.end() + 6000))) : "";
            // The poster comes from an image inside the anchor; rows without one keep an empty poster.
            String poster = "";
            Matcher image = Pattern.compile("(?is)<img\\b([^>]*)>").matcher(m.group(2));
            if (!resources && image.find()) poster = attribute(image.group(1), "src");
            results.add(new Result(title, path, detail, poster));
        }
        // An empty list counts as "no resources" only when the page has the site marker plus the
        // mode's expected marker strings.
        if (results.isEmpty() && (!html.contains("SeedHub") || (resources
                ? !html.contains("磁力(0)") : !html.contains("近期热门") || !html.contains("下一页"))))
            throw new IOException("搜索来源页面异常，未判定为没有资源");
        return results;
    }

    static MagnetLink parseMagnet(String html) throws IOException {
        SourcePage.requireContent(html);
        // The first anchor whose href starts with "magnet:?" wins.
        Matcher anchor = Pattern.compile("(?is)<a\\b[^>]*href=[\"'](magnet:\\?[^\"']+)[\"'][^>]*>")
                .matcher(html);
        String value;
        if (anchor.find()) value = decode(anchor.group(1));
        else {
            // This is the fallback when no anchor exists: a script constant holding the link as
            // base64.
            Matcher encoded = Pattern.compile("(?s)const\\s+data\\s*=\\s*[\"']([A-Za-z0-9+/=]+)[\"']")
                    .matcher(html);
            if (!encoded.find()) throw new IOException("详情页没有可识别的磁力链接");
            try { value = new String(Base64.getDecoder().decode(encoded.group(1)), StandardCharsets.UTF_8); }
            catch (IllegalArgumentException e) { throw new IOException("磁力编码异常"); }
        }
        // Validation errors become IOException, so callers handle a single checked type.
        try { return MagnetLink.parse(value); }
        catch (IllegalArgumentException e) { throw new IOException("详情磁力格式异常"); }
    }
    static List<Result> parseResources(String html) throws IOException { return entries(html, true); }
    static List<Result> parseResults(String html) throws IOException { return entries(html, false); }

    static String plain(String value) {
        // Tags become spaces, then entities are decoded, whitespace is collapsed, and the result
        // is capped at 350 characters.
        String clean = decode(value.replaceAll("(?s)<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
        return clean.length() > 350 ? clean.substring(0, 350) : clean;
    }

    /** Builds the search path for a title query. */
    static String searchPath(String query) throws Exception {
        // The 120-character limit is checked before trimming, so surrounding spaces count against
        // it.
        if (query.trim().isEmpty() || query.length() > 120)
            throw new IllegalArgumentException("请输入 1～120 字的片名");
        // URLEncoder writes spaces as '+', which is swapped for %20 in this path segment; "a b"
        // becomes "/s/a%20b/".
        return "/s/" + URLEncoder.encode(query.trim(), "UTF-8").replace("+", "%20") + "/";
    }
}
