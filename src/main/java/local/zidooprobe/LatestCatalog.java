/*
 * Turns fetched HTML into rows of recent films for five categories, indexed 0 to 4 by the parallel
 * TITLES and PATHS arrays. home builds all five rows from the homepage, and page reads one
 * category list page and finds its next-page link. Both pass each list's markup to items, which
 * extracts, filters and deduplicates films. merge combines two film lists for the same row,
 * keeping the richest entry per path. A page with no usable content is reported as an IOException
 * carrying a user-facing message.
 */
package local.zidooprobe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

// Parses the latest-release rows of the homepage and of the category pages.
final class LatestCatalog {
    /**
     * Upper bound on films kept per list, applied both in items and in merge.
     */
    static final int LIMIT = 100;
    /**
     * TITLES and PATHS are parallel: index i is the row kind, and a film belongs to row i only if
     * its path starts with PATHS[i].
     */
    static final String[] TITLES = {"最新电影", "最新国产剧", "最新欧美剧", "最新日韩剧", "最新动漫"};
    static final String[] PATHS = {"/dy/", "/dlz/", "/mj/", "/rj/", "/zydy/"};
    static final int COUNT = TITLES.length;

    /**
     * Holds the rows in kind order 0 to COUNT-1, as built by home.
     */
    static final class Feed {
        final List<Row> rows;
        Feed(List<Row> rows) { this.rows = rows; }
    }

    /**
     * next is the path to load more of this row: on the homepage the category root, on a category
     * page the following page, or empty when none was found.
     */
    static final class Row {
        final int kind;
        final List<DiscoverySource.Film> films;
        final String next;
        Row(int kind, List<DiscoverySource.Film> films, String next) {
            this.kind = kind;
            this.films = films;
            this.next = next;
        }
    }

    /**
     * Returns the homepage previews of every latest category.
     */
    static Feed home(String html) throws IOException {
        SourcePage.requireContent(html);
        List<Row> rows = new ArrayList<>();
        int total = 0;
        // Every row starts empty with its category root as next, so a section missing from the
        // page still leaves a loadable row.
        for (int i = 0; i < COUNT; i++) rows.add(new Row(i, new ArrayList<>(), PATHS[i]));
        java.util.regex.Matcher sections = java.util.regex.Pattern.compile(
                "(?is)<h3\\b[^>]*>(.*?)</h3>\\s*<ul\\b[^>]*>(.*?)</ul>").matcher(html);
        while (sections.find()) {
            String title = HaoSource.text(sections.group(1));
            // Headings containing the movie or anime title map to rows 0 and 4; any other heading
            // gets -1 and is ignored unless it is the TV heading below.
            int kind = title.contains("最新电影") ? 0 : title.contains("动漫新番") ? 4 : -1;
            // One TV heading feeds rows 1 to 3 from the same list, and items keeps for each row
            // only links under that row's path, so /mj/ links land in row 2. A later TV heading
            // replaces what an earlier one produced.
            if (title.contains("最新更新电视剧")) {
                for (int i = 1; i <= 3; i++)
                    rows.set(i, new Row(i, items(sections.group(2), i), PATHS[i]));
            }
            // A movie or anime section fills its row only while the row has no films, so the first
            // section that yields films wins.
            if (kind >= 0 && rows.get(kind).films.isEmpty())
                rows.set(kind, new Row(kind, items(sections.group(2), kind), PATHS[kind]));
        }
        // Tabbed lists (id tab*_div_*) carry further entries for the TV rows 1 to 3.
        java.util.regex.Matcher listItems = java.util.regex.Pattern.compile(
                "(?is)<ul\\b([^>]*)>(.*?)</ul>").matcher(html);
        List<List<DiscoverySource.Film>> episodeFilms = new ArrayList<>();
        for (int i = 0; i < COUNT; i++) episodeFilms.add(new ArrayList<>());
        while (listItems.find()) {
            // Only lists whose id has the form tab<digits>_div_<digits> are read here.
            if (!HaoSource.attr(listItems.group(1), "id").matches("tab[0-9]+_div_[0-9]+")) continue;
            for (int i = 1; i <= 3; i++)
                episodeFilms.set(i, merge(episodeFilms.get(i), items(listItems.group(2), i)));
        }
        for (int i = 1; i <= 3; i++) {
            // Tab entries come first and keep their positions; merge then keeps, for each path,
            // whichever entry has the longer detail.
            rows.set(i, new Row(i, merge(episodeFilms.get(i), rows.get(i).films), PATHS[i]));
        }
        for (Row row : rows) total += row.films.size();
        // Only an entirely empty result fails; individual rows may still be empty.
        if (total == 0) throw new IOException("最新内容暂未加载");
        return new Feed(rows);
    }

    private static List<DiscoverySource.Film> items(String ul, int row) {
        // Keyed by Film.key with putIfAbsent, so the first film with a key wins and page order is
        // preserved.
        LinkedHashMap<String, DiscoverySource.Film> films = new LinkedHashMap<>();
        java.util.regex.Matcher listItems = java.util.regex.Pattern.compile(
                "(?is)<li\\b[^>]*>(.*?)</li>").matcher(ul);
        while (listItems.find()) {
            String item = listItems.group(1);
            java.util.regex.Matcher anchors = java.util.regex.Pattern.compile(
                    "(?is)<a\\b([^>]*)>(.*?)</a>").matcher(item);
            while (anchors.find()) {
                String path = HaoSource.path(HaoSource.attr(anchors.group(1), "href"));
                // Links that are not detail pages, or that lie outside this row's category path,
                // are dropped.
                if (!HaoSource.detailPath(path) || !belongs(row, path)) continue;
                String body = HaoSource.text(anchors.group(2));
                String title = HaoSource.attr(anchors.group(1), "title");
                // The longer of the link text and the title attribute becomes body, which is used
                // for the name, the quality checks and the stored detail.
                if (title.length() > body.length()) body = title;
                java.util.regex.Matcher name = java.util.regex.Pattern
                        .compile("《([^》]+)》").matcher(body);
                // The name is the first 《...》 span in body; a body without one gives an empty name
                // and the link is skipped.
                String film = name.find() ? name.group(1) : "";
                if (film.trim().isEmpty() || film.contains("佳片推荐")
                        || film.contains("实机赏析") || film.length() > 100) continue;
                // Only the movie row also requires ResourceQuality to find a quality group in
                // body.
                if (row == 0 && ResourceQuality.group(body).isEmpty()) continue;
                // In every row, a body mentioning 480p, 720p, CAM版 or 枪版 is dropped, with case
                // ignored.
                if (body.matches("(?is).*(?:480p|720p|CAM版|枪版).*")) continue;
                // Searches the whole li for a span holding month-day, optionally preceded by a
                // four-digit year starting with 20 and optionally bracketed; the label becomes
                // "<date> 更新", or "最近更新" when none is found.
                java.util.regex.Matcher d = java.util.regex.Pattern.compile(
                        "<span\\b[^>]*>\\[?((?:20[0-9]{2}-)?[0-9]{2}-[0-9]{2})\\]?</span>")
                        .matcher(item);
                String date = d.find() ? d.group(1) : "";
                // The result's id is the detail path prefixed with "hao:", its detail is body, and
                // its poster comes from the li markup.
                DiscoverySource.Film movie = new DiscoverySource.Film(new MagnetSearch.Result(
                        film.trim(), "hao:" + path, body, HaoSource.poster(item)),
                        date.isEmpty() ? "最近更新" : date + " 更新");
                films.putIfAbsent(movie.key(), movie);
                // Stops scanning as soon as LIMIT distinct films are collected.
                if (films.size() >= LIMIT) return new ArrayList<>(films.values());
            }
        }
        return new ArrayList<>(films.values());
    }

    static List<DiscoverySource.Film> merge(List<DiscoverySource.Film> first,
                                             List<DiscoverySource.Film> second) {
        // LinkedHashMap keeps each path at its first-seen position even when a later film replaces
        // the value.
        LinkedHashMap<String, DiscoverySource.Film> best = new LinkedHashMap<>();
        for (List<DiscoverySource.Film> films : Arrays.asList(first, second)) {
            for (DiscoverySource.Film film : films) {
                DiscoverySource.Film current = best.get(film.movie.path);
                // Only a strictly longer detail replaces an entry. For example, a detail of length
                // 20 from first is replaced by one of length 35 from second, while a tie keeps
                // first's entry.
                if (current == null || film.movie.detail.length() > current.movie.detail.length())
                    best.put(film.movie.path, film);
            }
        }
        // Per path the entry with the longest detail wins; then deduplicate by key.
        LinkedHashMap<String, DiscoverySource.Film> unique = new LinkedHashMap<>();
        for (DiscoverySource.Film film : best.values()) {
            // Different paths can share a key; the earlier one is kept and the output is capped at
            // LIMIT.
            if (unique.size() < LIMIT) unique.putIfAbsent(film.key(), film);
        }
        return new ArrayList<>(unique.values());
    }

    static Row page(String html, int row, String current) throws IOException {
        SourcePage.requireContent(html);
        // current must be an index page of this row's category; for example, row 2 accepts /mj/ or
        // /mj/index_2.html but rejects /dy/.
        if (row < 0 || row >= COUNT || !sameCategory(row, current)) throw new IOException("分类不可用");
        java.util.regex.Matcher list = java.util.regex.Pattern.compile(
                "(?is)<ul\\b[^>]*class=[\"']list[\"'][^>]*>(.*?)</ul>").matcher(html);
        if (!list.find()) throw new IOException("分类内容暂未加载");
        String next = "";
        // Links are searched across the whole page, not only inside the list.
        java.util.regex.Matcher links = java.util.regex.Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>")
                .matcher(html);
        while (links.find()) {
            String path = HaoSource.path(HaoSource.attr(links.group(1), "href"));
            // Takes the first 下一页 link that leads to another page of the same category; a link
            // pointing back to current is ignored, so next stays empty on the last page.
            if (HaoSource.text(links.group(2)).equals("下一页") && !path.equals(current)
                    && sameCategory(row, path)) {
                next = path;
                break;
            }
        }
        return new Row(row, items(list.group(1), row), next);
    }

    static boolean path(String path) {
        // Accepts category roots and index pages with an optional 1 to 3 digit suffix, such as
        // /dy/, /dy/index.html or /rj/index_12.html; detail pages fail.
        return path != null && path.matches("/(?:dy|dlz|mj|rj|zydy)/(?:index(?:_[0-9]{1,3})?\\.html)?");
    }

    static boolean sameCategory(int row, String path) {
        return row >= 0 && row < COUNT && path(path) && path.startsWith(PATHS[row]);
    }

    /**
     * Unlike sameCategory, this does not require the index-page form, so it accepts detail links.
     */
    private static boolean belongs(int row, String path) {
        return row >= 0 && row < COUNT && path.startsWith(PATHS[row]);
    }
}
