// Stand-in for www.hao6v.cc, the film site the hub browses: the home page with today's picks and
// the latest lists, category lists (/dy/, /dlz/, /mj/, /rj/, /zydy/, three films a page with a
// 下一页 link), topic lists under /s/<topic>/ (专题 lists yearly charts, the others films by label),
// detail pages (#endText with the ◎ facts, poster, season rows and magnet anchors), the yearly chart
// articles, and the title search POST /e/search/index.php. Every page is made from the shared data
// set and sent as GB18030 with a gb2312 declaration, as the site does; the search form arrives
// GB18030-encoded.
package local.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Hao6v {
    private static final Charset GB = Charset.forName("GB18030");
    private static final Map<String, String> TOPICS = Map.of("kehuan", "科幻", "dongzuo", "动作", "xiju", "喜剧", "jingsong", "惊悚",
            "zhanzheng", "战争", "gf", "高分", "gf250", "高分", "007", "007");
    private static final Pattern LIST = Pattern.compile("/(dy|dlz|mj|rj|zydy|s/[a-z0-9]+)/(?:index(?:_([0-9]{1,3}))?\\.html)?");
    private static final Pattern DETAIL = Pattern.compile("/[a-z]+/[0-9]{4}-[0-9]{2}-[0-9]{2}/(top)?([0-9]+)\\.html");

    private Hao6v() {}

    static void register() { LocalServer.site(Hao6v::handle, "www.hao6v.cc", "hao6v.cc"); }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), body = LocalServer.body(exchange), html = null;
        Matcher list = LIST.matcher(path), detail = DETAIL.matcher(path);
        if (path.equals("/e/search/index.php") && exchange.getRequestMethod().equals("POST"))
            html = search(LocalServer.pairs(body, GB).getOrDefault("keyboard", "").trim());
        else if (path.equals("/")) html = home();
        else if (list.matches()) html = list(list.group(1), list.group(2) == null ? 1 : Integer.parseInt(list.group(2)));
        else if (detail.matches() && detail.group(1) != null) html = chart(path, Integer.parseInt(detail.group(2)));
        else if (detail.matches()) { JSONObject film = Catalog.film(Long.parseLong(detail.group(2))); if (film != null && path.equals(path(film))) html = film(film); }
        if (html == null) LocalServer.send(exchange, 404, "text/html", page("404", "<p>页面不存在</p>").getBytes(GB));
        else LocalServer.send(exchange, 200, "text/html", html.getBytes(GB));
    }

    /** The site's category of a film: movies under dy, series by region, animation under zydy. */
    private static String category(JSONObject film) {
        String region = film.optString("region");
        return !"tv".equals(film.optString("type")) ? "dy" : genres(film, "").contains("动画") ? "zydy"
                : region.matches(".*(美国|英国).*") ? "mj" : region.matches(".*(日本|韩国).*") ? "rj" : "dlz";
    }

    /** The day a film was posted, within its year; also its release date on the TMDB stand-in. */
    static String date(JSONObject film) { long id = film.optLong("id"); return String.format(Locale.ROOT, "%d-%02d-%02d", film.optInt("year"), 1 + id % 12, 1 + id % 28); }
    private static String path(JSONObject film) { return "/" + category(film) + "/" + date(film) + "/" + film.optLong("id") + ".html"; }
    private static String genres(JSONObject film, String separator) {
        List<String> genres = new ArrayList<>(); JSONArray array = film.optJSONArray("genres");
        for (int i = 0; array != null && i < array.length(); i++) genres.add(array.optString(i)); return String.join(separator, genres);
    }

    /** The listing label, e.g. "2023年科幻冒险《流浪地球2》4K/1080P 高分中字" or "…《繁花》全30集 4K/1080P中字". */
    private static String label(JSONObject film) {
        boolean uhd = false; for (JSONObject magnet : Catalog.list(film.optJSONArray("magnets"))) uhd |= magnet.optString("dn").contains("2160p");
        String episodes = "tv".equals(film.optString("type")) ? "全" + film.optJSONArray("seasons").optJSONObject(0).optInt("episodes") + "集 " : "";
        return film.optInt("year") + "年" + genres(film, "") + "《" + film.optString("title") + "》" + episodes + (uhd ? "4K/1080P" : "1080P")
                + (film.optDouble("rating") >= 8 ? " 高分" : "") + "中字";
    }

    /** Films newest first, optionally of one category only. */
    private static List<JSONObject> latest(String category) {
        List<JSONObject> films = new ArrayList<>();
        for (JSONObject film : Catalog.films()) if (category == null || category.equals(category(film))) films.add(film);
        films.sort((a, b) -> date(b).compareTo(date(a))); return films;
    }

    private static String item(JSONObject film) {
        String path = path(film), label = label(film);
        return "<li><a href=\"" + path + "\"><img src=\"https://www.66tutup.com/poster/" + film.optLong("id") + ".jpg\"></a><a href=\"" + path + "\" title=\""
                + label + "\">" + label + "</a><span>[" + date(film).substring(5) + "]</span></li>\n";
    }

    private static String box(String title, List<JSONObject> films, int limit) {
        StringBuilder out = new StringBuilder("<div class=\"box\"><h3>" + title + "</h3>\n<ul>");
        for (JSONObject film : films.subList(0, Math.min(limit, films.size()))) out.append(item(film));
        return out.append("</ul></div>\n").toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\"><title>" + title
                + "_6v电影</title></head><body><div class=\"nav\"><a href=\"/\">首页</a></div>\n" + body + "</body></html>";
    }

    /** Today's picks (the two best rated movies), all films, the movies, then two of each latest list. */
    private static String home() {
        List<JSONObject> movies = latest("dy"), rated = new ArrayList<>(movies), series = new ArrayList<>();
        rated.sort((a, b) -> Double.compare(b.optDouble("rating"), a.optDouble("rating")));
        for (String category : new String[] {"dlz", "mj", "rj"}) series.addAll(latest(category).subList(0, Math.min(2, latest(category).size())));
        return page("首页", box("今日推荐", rated, 2) + box("最新50部高清影视", latest(null), 50) + box("经典高清电影", movies, 50)
                + box("最新电影下载", movies, 2) + box("最新更新电视剧", series, 6) + box("动漫新番", latest("zydy"), 2));
    }

    /** A category list or a /s/ topic list, three entries a page. */
    private static String list(String name, int number) {
        List<JSONObject> films = new ArrayList<>(); List<String> items = new ArrayList<>();
        if (name.equals("s/zhuanti")) for (int year : years()) items.add("<li><a href=\"" + chart(year) + "\">" + year + "年度电影榜单</a><span>[01-02]</span></li>\n");
        else if (name.startsWith("s/")) { if (!TOPICS.containsKey(name.substring(2))) return null;
            for (JSONObject film : latest(null)) if (label(film).contains(TOPICS.get(name.substring(2)))) films.add(film); }
        else films = latest(name);
        for (JSONObject film : films) items.add(item(film));
        int from = (number - 1) * 3; if (number < 1 || from > 0 && from >= items.size()) return null;
        StringBuilder out = new StringBuilder("<div class=\"path\">您的位置：<a href=\"/\">首页</a> &gt; " + name + "</div>\n<ul class=\"list\">");
        for (String item : items.subList(from, Math.min(items.size(), from + 3))) out.append(item);
        out.append("</ul>\n<div class=\"page\"><a href=\"/" + name + "/index.html\">首页</a>");
        if (from + 3 < items.size()) out.append(" <a href=\"/" + name + "/index_" + (number + 1) + ".html\">下一页</a>");
        return page(name, out + "</div>\n<div class=\"col3\">" + box("热门", latest(null), 3) + "</div>\n");
    }

    private static String chart(int year) { return "/dy/" + (year + 1) + "-01-02/top" + year + ".html"; }
    private static TreeSet<Integer> years() { TreeSet<Integer> years = new TreeSet<>(); for (JSONObject film : latest("dy")) years.add(film.optInt("year")); return years; }

    /** A yearly chart article: every other film linked, the rest named only, as such articles are. */
    private static String chart(String path, int year) {
        if (!years().contains(year) || !path.equals(chart(year))) return null;
        StringBuilder out = new StringBuilder("<div id=\"endText\"><p>" + year + "年度佳片推荐，一起回顾这一年的好电影。</p>\n"); int index = 0;
        for (JSONObject film : latest("dy")) if (film.optInt("year") == year)
            out.append(index++ % 2 == 0 ? "<p>" + index + "、<a href=\"" + path(film) + "\">" + label(film) + "</a></p>\n" : "<p>" + index + "、" + label(film) + " 【下载地址】</p>\n");
        return page(year + "年度电影榜单", out + "</div>\n<div class=\"tps\">" + box("相关", latest(null), 3) + "</div>\n");
    }

    private static String film(JSONObject film) {
        List<String> cast = new ArrayList<>();
        for (JSONObject role : Catalog.list(film.optJSONArray("cast"))) cast.add(Catalog.person(role.optLong("person")).optString("name"));
        // The Douban vote count is always the fixed 12000 here, whereas real detail pages show
        // each film's own count.
        StringBuilder out = new StringBuilder("<h1>" + label(film) + "</h1><div id=\"endText\"><p><img src=\"https://www.66tutup.com/poster/" + film.optLong("id") + ".jpg\"></p>\n<p>◎译　　名　"
                + film.optString("originalTitle") + "<br>◎片　　名　" + film.optString("title") + "<br>◎年　　代　" + film.optInt("year") + "<br>◎产　　地　" + film.optString("region")
                + "<br>◎类　　别　" + genres(film, " / ") + "<br>◎豆瓣评分　" + film.optDouble("rating") + "/10 from 12000 users<br>◎导　　演　"
                + film.optString("director") + "<br>◎主　　演　" + String.join(" / ", cast) + "<br><br>◎简　　介<br><br>　　" + film.optString("synopsis") + "</p>\n<p>【下载地址】</p>\n<table>");
        int season = -1;
        for (JSONObject magnet : Catalog.list(film.optJSONArray("magnets"))) {
            if (magnet.has("season") && magnet.optInt("season") != season) out.append("<tr><td>第" + (season = magnet.optInt("season")) + "季</td></tr>\n");
            // A season pack is labelled with its episode range, as release names on the site are.
            String name = magnet.has("episodes") ? magnet.optString("dn").replaceFirst("\\.S([0-9]+)\\.", String.format(Locale.ROOT, ".S$1E01-E%02d.", magnet.optInt("episodes"))) : magnet.optString("dn");
            out.append("<tr><td><a href=\"" + Catalog.uri(magnet).replace("&", "&amp;") + "\">" + name + "</a></td></tr>\n");
        }
        return page(film.optString("title"), out + "</table></div>\n");
    }

    /** The result page of the title search: films whose title or original title contains the words. */
    private static String search(String words) {
        StringBuilder out = new StringBuilder(); int count = 0;
        for (JSONObject film : latest(null)) {
            if (words.isEmpty() || !(film.optString("title") + "\n" + film.optString("originalTitle")).toLowerCase(Locale.ROOT).contains(words.toLowerCase(Locale.ROOT))) continue;
            count++; out.append("<li><a href=\"" + path(film) + "\">" + label(film) + "</a><p>◎年　　代　" + film.optInt("year") + "　◎类　　别　" + genres(film, " / ") + "</p></li>\n");
        }
        return page("搜索结果", count == 0 ? "<div class=\"box\">没有搜索到相关的内容</div>" : "<div class=\"box\">系统搜索到约有" + count + "项符合<b>" + words + "</b>的查询结果</div>\n<ul>" + out + "</ul>");
    }
}
