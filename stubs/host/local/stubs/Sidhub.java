// Stand-in for the magnet site sidhub.cc that SearchHttp and MagnetSearch read: the home page with
// the recent films, search results at /s/<query>/, a film's versions at /movies/N/ and one
// version's magnet at /link_start/?seed_id=N, all rendered from the shared data set. Every page
// carries the site name, the 近期热门 list and the pager, the markers by which the parsers tell a
// genuine empty result from a broken page; a film without magnets says 磁力(0). A seed id is the
// film id times 100 plus the magnet's index.
package local.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Sidhub {
    private Sidhub() {}

    static void register() { LocalServer.site(Sidhub::handle, "sidhub.cc"); }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Matcher search = Pattern.compile("/s/([^/]+)/").matcher(path), movie = Pattern.compile("/movies/([0-9]+)/").matcher(path);
        JSONObject film;
        if (path.equals("/")) page(exchange, "最近更新", results(Catalog.films()));
        else if (search.matches()) {
            String query = URLDecoder.decode(search.group(1), StandardCharsets.UTF_8);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject item : Catalog.films())
                if (normal(item.optString("title")).contains(normal(query)) || normal(item.optString("originalTitle")).contains(normal(query))) found.add(item);
            page(exchange, "搜索：" + escape(query), results(found));
        } else if (movie.matches() && (film = Catalog.film(Long.parseLong(movie.group(1)))) != null) page(exchange, escape(film.optString("title")), versions(film));
        else if (path.equals("/link_start/") && (film = seed(LocalServer.query(exchange).get("seed_id"))) != null) {
            String uri = Catalog.uri(film).replace("&", "&amp;");
            page(exchange, escape(film.optString("dn")), "<p>" + escape(film.optString("dn")) + "</p><a class=\"magnet\" href=\"" + uri + "\">复制磁力</a>");
        } else LocalServer.send(exchange, 404, "text/html", "<title>SeedHub</title><p>页面不存在</p>");
    }

    /** One list per film: the poster link to its versions, then year, region, kind and genres. */
    private static String results(List<JSONObject> films) {
        StringBuilder html = new StringBuilder();
        for (JSONObject film : films) {
            String title = escape(film.optString("title"));
            html.append("<ul class=\"film\"><li><a href=\"/movies/").append(film.optLong("id")).append("/\" title=\"").append(title)
                    .append("\"><img src=\"https://image.tmdb.org/t/p/w500").append(film.optString("poster")).append("\" alt=\"\"></a></li><li>")
                    .append(title).append(" ").append(escape(film.optString("originalTitle"))).append("</li><li>").append(film.optInt("year"))
                    .append(" · ").append(escape(film.optString("region"))).append(" · ").append(film.optString("type").equals("tv") ? "剧集" : "电影")
                    .append(" · ").append(escape(String.join(" / ", strings(film, "genres")))).append(" · 评分 ").append(film.optDouble("rating")).append("</li></ul>");
        }
        return html.append("<div class=\"pager\"><span>1</span><span class=\"disabled\">下一页</span></div>").toString();
    }

    private static String versions(JSONObject film) {
        List<JSONObject> magnets = Catalog.list(film.optJSONArray("magnets"));
        StringBuilder html = new StringBuilder("<p>").append(film.optInt("year")).append(" · ").append(escape(film.optString("region")))
                .append("</p><h2>磁力(").append(magnets.size()).append(")</h2><ul class=\"seeds\">");
        for (int i = 0; i < magnets.size(); i++) {
            JSONObject magnet = magnets.get(i);
            html.append("<li><a href=\"/link_start/?seed_id=").append(film.optLong("id") * 100 + i).append("&amp;movie_title=")
                    .append(URLEncoder.encode(film.optString("title"), StandardCharsets.UTF_8)).append("\" title=\"").append(escape(magnet.optString("dn")))
                    .append("\">").append(escape(magnet.optString("dn"))).append("</a> <span>")
                    .append(String.format(Locale.ROOT, "%.2f GB", magnet.optLong("size") / 1e9)).append("</span></li>");
        }
        return html.append("</ul>").toString();
    }

    private static JSONObject seed(String id) {
        if (id == null || !id.matches("[0-9]{3,12}")) return null;
        JSONObject film = Catalog.film(Long.parseLong(id) / 100);
        List<JSONObject> magnets = film == null ? new ArrayList<>() : Catalog.list(film.optJSONArray("magnets"));
        int index = (int) (Long.parseLong(id) % 100);
        return index < magnets.size() ? magnets.get(index) : null;
    }

    private static void page(HttpExchange exchange, String heading, String body) throws IOException {
        StringBuilder hot = new StringBuilder();
        for (JSONObject film : Catalog.films()) {
            String title = film.optString("title");
            hot.append("<a href=\"/s/").append(URLEncoder.encode(title, StandardCharsets.UTF_8).replace("+", "%20")).append("/\">").append(escape(title)).append("</a> ");
        }
        LocalServer.send(exchange, 200, "text/html", "<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><title>" + heading
                + " - SeedHub</title></head><body><header><a href=\"/\">SeedHub</a></header><main><h1>" + heading + "</h1>" + body
                + "</main><aside><h3>近期热门</h3>" + hot + "</aside><footer>SeedHub 影视资源索引</footer></body></html>");
    }

    private static List<String> strings(JSONObject film, String name) {
        List<String> out = new ArrayList<>();
        for (int i = 0; film.optJSONArray(name) != null && i < film.optJSONArray(name).length(); i++) out.add(film.optJSONArray(name).optString(i));
        return out;
    }

    private static String normal(String value) { return value.replaceAll("[\\s·:：'-]", "").toLowerCase(Locale.ROOT); }

    private static String escape(String value) { return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
