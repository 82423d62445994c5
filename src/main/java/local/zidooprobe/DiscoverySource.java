/*
 * Parses the site's listing and detail HTML into recommendation data. page() walks every anchor of
 * a listing into films, topic links and a next-page link. detail() reads one film page into a
 * Detail with playable resources and labelled facts. section() and batch() then filter and order
 * the films for display. Films are merged everywhere by key(), a normalized title plus the first
 * four-digit year in the label. Film paths carry a "hao:" or "hao-find:" prefix that later steps
 * check or strip.
 */
package local.zidooprobe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DiscoverySource {
    /**
     * Section titles in index order; section() filters by the same index, and index 1 gets no
     * extra filter, so it takes every non-series film.
     */
    static final String[] SECTIONS = {"今晚看什么", "精选片单", "近期佳片", "追剧更新", "影院精选"};

    static final class Film {
        final MagnetSearch.Result movie;
        final String reason;
        Film(MagnetSearch.Result movie, String reason) { this.movie = movie; this.reason = reason; }
        /**
         * Two listings with the same title and year collapse to one key even when their labels
         * differ in quality or wording.
         */
        String key() { return identity(movie.title, year(movie.detail)); }
        /**
         * Only "hao:" paths can count as series, so "hao-find:" films built from recommendation
         * paragraphs never do.
         */
        boolean series() { return movie.path.startsWith("hao:") && HaoSource.series(movie.path.substring(4)); }
    }

    static final class Topic {
        final String title;
        final String path;
        Topic(String title, String path) { this.title = title; this.path = path; }
    }

    static final class Page {
        final List<Film> films;
        final List<Topic> topics;
        final String next;
        Page(List<Film> films, List<Topic> topics, String next) { this.films = films; this.topics = topics; this.next = next; }
    }

    /**
     * Drops later duplicates by key. With personalize, it sorts by a seeded hash, then moves the
     * first film of each new leading genre to the front. It then returns up to 10 films from a
     * wrapping offset, e.g. 4 films with rotation 5 give indices 1, 2, 3, 0.
     */
    static List<Film> batch(List<Film> films, long seed, int rotation, boolean personalize) {
        List<Film> ordered = new ArrayList<>(); Set<String> seen = new HashSet<>();
        for (Film film : films) if (seen.add(film.key())) ordered.add(film);
        // The same seed always gives the same order, so a caller can repeat a shuffle by reusing
        // its seed.
        if (personalize) ordered.sort((left, right) -> Long.compare(order(seed, left.key()), order(seed, right.key())));
        if (personalize) {
            List<Film> balanced = new ArrayList<>(), repeated = new ArrayList<>();
            Set<String> genres = new HashSet<>();
            for (Film film : ordered) {
                // genre() lists tags in its fixed table order, so the leading tag follows that
                // table, not the label text; films with no tag go to repeated.
                String genre = genre(film.movie.detail).split(" / ", 2)[0];
                if (!genre.isEmpty() && genres.add(genre)) balanced.add(film); else repeated.add(film);
            }
            balanced.addAll(repeated);
            ordered = balanced;
        }
        // Needed before floorMod, which throws ArithmeticException for a zero divisor.
        if (ordered.isEmpty()) return ordered;
        List<Film> returned = new ArrayList<>();
        // floorMod keeps negative rotations in range: rotation -1 with 12 films gives offset 11.
        int offset = Math.floorMod(rotation, ordered.size());
        int count = Math.min(10, ordered.size());
        // count never exceeds the list size, so no film appears twice in one batch.
        for (int index = 0; index < count; index++) returned.add(ordered.get((offset + index) % ordered.size()));
        return returned;
    }
    /**
     * Accepts the root, the listed category index pages with an optional page suffix of up to
     * three digits, or a detail page; page() uses it to vet next-page links.
     */
    static boolean browsePath(String path) { return "/".equals(path) || path.matches("/s/(?:gf|gf250|kehuan|dongzuo|xiju|jingsong|zhanzheng|zhuanti|007)/(?:index(?:_[0-9]{1,3})?\\.html)?") || HaoSource.detailPath(path); }

    static final class Detail {
        final Film film; final List<MagnetSearch.Result> resources; final String year, genre, duration, synopsis, score;
        Detail(Film film, List<MagnetSearch.Result> resources, String year, String genre, String duration, String synopsis, String score) { this.film = film; this.resources = resources; this.year = year; this.genre = genre; this.duration = duration; this.synopsis = synopsis; this.score = score; }
        String facts() { List<String> v = new ArrayList<>(); for (String s : new String[]{year, genre, duration, score}) if (!s.isEmpty()) v.add(s); return String.join(" · ", v); }
        /**
         * Checks ResourceQuality.GROUPS in order and returns the first group that any resource
         * falls into, so the order of GROUPS sets the priority.
         */
        String quality() { for (String group : ResourceQuality.GROUPS) for (MagnetSearch.Result item : resources) if (ResourceQuality.group(item.title + " " + item.detail).equals(group)) return group; return "暂无高清资源"; }
        /**
         * For episodic resources, it reports the preferred group and its highest episode, because
         * the catalog sorts episodes in descending order. A group holding only episode 0 yields
         * the whole-season label.
         */
        String update() {
            EpisodeCatalog catalog = new EpisodeCatalog(resources);
            if (!catalog.episodic()) return quality();
            String first = catalog.firstGroup(); int episode = catalog.firstEpisode(first);
            return episode > 0 ? first + " · 可播至第" + episode + "集" : "整季 / 特别篇";
        }
    }

    /**
     * Expects a "hao:" path, since substring(4) strips exactly that prefix before the resource
     * lookup. Only resources that ResourceQuality.playable accepts are kept.
     */
    static Detail detail(Film film, String html) throws IOException {
        String page = HaoSource.body(html);
        List<MagnetSearch.Result> resources = new ArrayList<>();
        for (MagnetSearch.Result item : HaoSource.resources(html, film.movie.path.substring(4))) if (ResourceQuality.playable(item.title + " " + item.detail)) resources.add(item);
        // Break and closing block tags become newlines because the "." in field() does not match a
        // newline, so each field value stops at its line's end even with no following ◎.
        String text = HaoSource.text(page.replaceAll("(?is)<(?:br\\s*/?|/p|/div)>", "\n")).replace("&ldquo;", "“").replace("&rdquo;", "”").replace("&mdash;", "—").replace("&hellip;", "…").replace("&middot;", "·").replace("&rsquo;", "’").replace("&lsquo;", "‘");
        String year = field(text, "年\\s*代"); String genre = field(text, "类\\s*别"); String duration = field(text, "片\\s*长");
        // Matches a score of one digit with an optional single decimal over 10, such as "7.5/10".
        String score = ""; Matcher rating = Pattern.compile("豆瓣评分\\s*[:：]?\\s*([0-9](?:\\.[0-9])?)\\s*/\\s*10").matcher(text);
        // A zero score is treated as absent.
        if (rating.find() && Double.parseDouble(rating.group(1)) > 0) score = "豆瓣 " + rating.group(1) + "（站点收录）";
        String synopsis = field(text, "简\\s*介"); if (synopsis.length() > 240) synopsis = synopsis.substring(0, 240) + "…";
        String poster = HaoSource.poster(page);
        // Uses values from the page when present, otherwise falls back to the listing: the poster,
        // the year taken from the listing label, and the genre, which always goes through genre()
        // so only known tags remain.
        return new Detail(new Film(new MagnetSearch.Result(film.movie.title, film.movie.path, film.movie.detail, poster.isEmpty() ? film.movie.poster : poster), film.reason), resources, year.isEmpty() ? year(film.movie.detail) : year, genre(genre.isEmpty() ? film.movie.detail : genre), duration, synopsis, score);
    }

    /**
     * The lazy capture ends at the next ◎ marker, at a download marker or at the end of the line.
     * For example, "◎片长 120分钟◎" gives "120分钟"; a missing label gives "".
     */
    private static String field(String text, String label) { Matcher matcher = Pattern.compile("◎\\s*" + label + "\\s*[:：]?\\s*(.*?)(?=◎|【下载|磁力链接|下载地址|$)").matcher(text); return matcher.find() ? matcher.group(1).trim() : ""; }
    /**
     * Output follows this table's order, not the text's, e.g. "剧情 科幻" gives "科幻 / 剧情"; returns ""
     * when no tag matches.
     */
    static String genre(String text) { List<String> values = new ArrayList<>(); for (String value : new String[]{"科幻", "喜剧", "动作", "悬疑", "惊悚", "犯罪", "动画", "剧情", "爱情", "战争", "纪录", "奇幻", "恐怖", "冒险", "历史", "传记", "音乐", "家庭"}) if (text.contains(value)) values.add(value); return String.join(" / ", values); }

    /**
     * Non-today pages are first cut down to the main column. If HaoSource.body fails, the fallback
     * takes the text from the location marker up to a different sidebar class. Every anchor in
     * what remains is then classified.
     */
    static Page page(String html, boolean today, String preset) throws IOException {
        SourcePage.requireContent(html);
        String body = html;
        if (!today) {
            try {
                body = HaoSource.body(html);
                Matcher sidebar = Pattern.compile("(?is)<div\\b[^>]*class=[\"']tps[\"']").matcher(body);
                if (sidebar.find()) body = body.substring(0, sidebar.start());
            } catch (IOException ignored) {
                int position = html.indexOf("您的位置");
                if (position >= 0) body = html.substring(position);
                Matcher sidebar = Pattern.compile("(?is)<div\\b[^>]*class=[\"']col3[\"']").matcher(body);
                if (sidebar.find()) body = body.substring(0, sidebar.start());
            }
        }
        Map<String, Film> films = new LinkedHashMap<>();
        List<Topic> topics = new ArrayList<>(); Set<String> topicPaths = new HashSet<>();
        String next = "";
        Matcher match = Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>").matcher(body);
        while (match.find()) {
            String href = HaoSource.path(HaoSource.attr(match.group(1), "href")); String label = HaoSource.text(match.group(2));
            // The title attribute wins when it is longer, since the visible link text may be
            // shortened.
            String titleAttribute = HaoSource.attr(match.group(1), "title"); if (titleAttribute.length() > label.length()) label = titleAttribute;
            // If several pagination links qualify, the last one wins.
            if (label.equals("下一页") && browsePath(href)) next = href;
            // Ranking and monthly-pick links become topics once per path and are never treated as
            // films.
            if (HaoSource.detailPath(href) && label.matches(".*(?:[0-9]{4}年[0-9]{1,2}月佳片推荐|年度电影榜单).*")) { if (topicPaths.add(href)) topics.add(new Topic(label, href)); continue; }
            if (!HaoSource.detailPath(href)) continue;
            Matcher title = Pattern.compile("《([^》]+)》").matcher(label); if (!title.find()) continue;
            String movie = title.group(1); if (movie.contains("实机赏析")) continue; boolean series = HaoSource.series(href); String quality = ResourceQuality.group(label);
            // Series are kept without a quality group, but a plain film needs one.
            if (!series && quality.isEmpty()) continue;
            // The poster is taken only from the enclosing list item, when that item is under 5000
            // characters, and only if HaoSource.posterAllowed accepts its source.
            int start = body.lastIndexOf("<li", match.start()), end = body.indexOf("</li>", match.end()); String poster = "";
            if (start >= 0 && end > start && (end - start) < 5000) { Matcher image = Pattern.compile("(?is)<img\\b([^>]*)>").matcher(body.substring(start, end)); if (image.find()) { String src = HaoSource.attr(image.group(1), "src"); if (HaoSource.posterAllowed(src)) poster = src; } }
            boolean todayPick = today && match.start() > html.indexOf("今日推荐") && match.start() < html.indexOf("最新50部");
            boolean topPick = today && match.start() > html.indexOf("最新50部") && match.start() < html.indexOf("经典高清电影");
            // A non-empty preset overrides everything. Otherwise the order is: today's pick, then
            // a "高分" label (split by whether it sits in the recent block), then series, then the
            // recent block, then the classic default.
            String reason = preset.isEmpty() ? (todayPick ? "站点今日推荐" : label.contains("高分") ? (topPick ? "近期高分推荐" : "站点高分推荐") : series ? "连载更新" : topPick ? "近期新增高清资源" : "经典高清片源") : preset;
            MagnetSearch.Result result = new MagnetSearch.Result(movie, "hao:" + href, label, poster); Film film = new Film(result, reason);
            // On a repeated key, the first reason stays, but a result with a longer label replaces
            // the stored one. For example, a 12-character label replaces an 8-character one.
            Film previous = films.get(film.key()); if (previous == null) films.put(film.key(), film);
            else if (previous.movie.detail.length() < label.length()) films.put(film.key(), new Film(result, previous.reason));
        }
        // Monthly pick pages also list films in paragraphs. These become "hao-find:" films with no
        // poster, and putIfAbsent lets films already found from anchors take precedence.
        if (!today && body.contains("佳片推荐")) {
            Matcher recommendation = Pattern.compile("(?is)<p\\b[^>]*>(.*?)</p>").matcher(body);
            while (recommendation.find()) {
                // Only the text before the download marker is used, so download names don't alter
                // the label or its quality group.
                String label = HaoSource.text(recommendation.group(1)).split("【下载地址】", 2)[0];
                Matcher title = Pattern.compile("《([^》]+)》").matcher(label);
                if (title.find() && !ResourceQuality.group(label).isEmpty()) {
                    Film film = new Film(new MagnetSearch.Result(title.group(1), "hao-find:" + title.group(1), label, ""), preset.isEmpty() ? "月度佳片推荐" : preset);
                    films.putIfAbsent(film.key(), film);
                }
            }
        }
        // A today page with no films is reported as a failure rather than returned empty.
        if (today && films.isEmpty()) throw new IOException("推荐内容暂未加载");
        return new Page(new ArrayList<>(films.values()), topics, next);
    }

    static List<Film> section(List<Film> source, int index) {
        List<Film> films = new ArrayList<>();
        // Index 3 takes only series. Every other index takes non-series films, with these extra
        // filters: index 4 needs the "原盘" or "4K" group, index 0 needs "高分" or "经典" in the label
        // or "推荐" in the reason, and index 2 needs a recent, monthly or today reason.
        for (Film film : source) if (index == 3 ? film.series() : !film.series() && (index != 4 || Arrays.asList("原盘", "4K").contains(ResourceQuality.group(film.movie.detail))) && (index != 0 || film.movie.detail.contains("高分") || film.movie.detail.contains("经典") || film.reason.contains("推荐")) && (index != 2 || film.reason.contains("近期高分") || film.reason.contains("佳片") || film.reason.contains("今日推荐"))) films.add(film);
        return films;
    }

    /**
     * Returns the first standalone 19xx or 20xx number, e.g. "1080p 2023" gives "2023"; the digit
     * lookarounds reject "12019"; returns "" when there is none.
     */
    static String year(String text) { Matcher match = Pattern.compile("(?<![0-9])(?:19|20)[0-9]{2}(?![0-9])").matcher(text); return match.find() ? match.group() : ""; }
    /**
     * Strips whitespace, middle dots, colons and parentheses of both widths and lowercases, e.g.
     * "Dune: Part Two" with 2024 gives "duneparttwo|2024".
     */
    static String identity(String title, String year) { return title.replaceAll("[\\s·：:()（）]", "").toLowerCase(Locale.ROOT) + "|" + year; }
    // Seeded 64-bit mix of a film key, used to shuffle films per seed.
    private static long order(long seed, String key) { long value = seed * 0x9E3779B97F4A7C15L ^ key.hashCode() * 0xC2B2AE3D27D4EB4FL; value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L; value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL; return value ^ (value >>> 31); }
}
