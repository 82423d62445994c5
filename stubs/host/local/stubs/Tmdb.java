// Stand-in for TMDB: api.tmdb.org and api.themoviedb.org answer /3/search/movie|tv,
// /3/movie|tv/{id}?append_to_response=credits and /3/person/{id}/combined_credits in TMDB's JSON
// shape, from the shared data set (ids are the data set's ids; a person's further "works", which
// the site does not carry, get ids of their own; no bearer token is asked for, as the build
// carries none). image.tmdb.org serves /t/p/<size>/<path> for every poster, backdrop and
// profile path the data names as a small generated PNG: one solid ellipse in a colour of its own on
// a dark ground; any other path is 404.
package local.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves TMDB-shaped JSON and artwork from Catalog data, routing by regex on the path and
 * answering every unmatched route 404 in TMDB's error shape.
 */
final class Tmdb {
    /**
     * Only the w500, w1280 and original sizes match here, unlike TMDB, which also serves smaller
     * sizes such as w185 and w342.
     */
    private static final Pattern SEARCH = Pattern.compile("/3/search/(movie|tv)"), ITEM = Pattern.compile("/3/(movie|tv)/([0-9]+)"),
            CREDITS = Pattern.compile("/3/person/([0-9]+)/combined_credits"), IMAGE = Pattern.compile("/t/p/(?:w500|w1280|original)(/[A-Za-z0-9]+\\.(?:jpg|png|webp))");

    private Tmdb() {}

    static void register() {
        LocalServer.site(exchange -> { try { api(exchange); } catch (JSONException e) { throw new IOException(e); } }, "api.tmdb.org", "api.themoviedb.org");
        LocalServer.site(Tmdb::image, "image.tmdb.org");
    }

    private static void api(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath(); Map<String, String> query = LocalServer.query(exchange);
        Matcher search = SEARCH.matcher(path), item = ITEM.matcher(path), credits = CREDITS.matcher(path);
        JSONObject body = null;
        if (search.matches()) {
            JSONArray results = new JSONArray(); String words = normal(query.getOrDefault("query", "")), year = query.getOrDefault("year", "");
            for (JSONObject film : Catalog.films())
                if (film.optString("type").equals(search.group(1)) && !words.isEmpty() && (normal(film.optString("title")).contains(words)
                        || normal(film.optString("originalTitle")).contains(words)) && (year.isEmpty() || year.equals(film.optString("year")))) results.put(film(film, false));
            // TMDB splits results into pages and also returns total_pages; this stub always
            // reports page 1, with every match in it and no total_pages.
            body = new JSONObject().put("page", 1).put("results", results).put("total_results", results.length());
        } else if (item.matches()) {
            JSONObject film = Catalog.film(Long.parseLong(item.group(2)));
            if (film != null && film.optString("type").equals(item.group(1))) body = film(film, query.getOrDefault("append_to_response", "").contains("credits"));
        } else if (credits.matches() && Catalog.person(Long.parseLong(credits.group(1))) != null) {
            JSONObject person = Catalog.person(Long.parseLong(credits.group(1))); JSONArray cast = new JSONArray();
            for (JSONObject film : Catalog.films()) for (JSONObject role : Catalog.list(film.optJSONArray("cast")))
                if (role.optLong("person") == person.optLong("id")) cast.put(film(film, false).put("media_type", film.optString("type")).put("character", role.optString("character")));
            // Works the person is known for that the site does not carry: no artwork, ids of their own.
            List<JSONObject> works = Catalog.list(person.optJSONArray("works"));
            for (JSONObject work : works) { boolean tv = work.optString("type").equals("tv");
                cast.put(new JSONObject().put("id", person.optLong("id") * 100 + works.indexOf(work)).put("media_type", work.optString("type")).put(tv ? "name" : "title", work.optString("title"))
                        .put(tv ? "first_air_date" : "release_date", work.optInt("year") + "-06-01").put("poster_path", JSONObject.NULL).put("adult", false)); }
            // Only cast is returned here, unlike TMDB, whose combined credits also carry a crew
            // array.
            body = new JSONObject().put("id", person.optLong("id")).put("cast", cast);
        }
        if (body == null) LocalServer.send(exchange, 404, "application/json", "{\"success\":false,\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}");
        else LocalServer.send(exchange, 200, "application/json", body.toString());
    }

    /** A film in TMDB's shape: title fields by type, a release date, artwork paths, genres, and the cast when asked for. */
    private static JSONObject film(JSONObject film, boolean credits) throws JSONException {
        boolean tv = film.optString("type").equals("tv"); JSONArray genres = new JSONArray();
        // Genre ids here are 100 plus the genre's index in this film's list, so the same genre can
        // get different ids in different films; TMDB keeps one id per genre and gives search
        // results genre_ids instead of genre objects.
        for (int i = 0; i < film.optJSONArray("genres").length(); i++) genres.put(new JSONObject().put("id", 100 + i).put("name", film.optJSONArray("genres").optString(i)));
        JSONObject out = new JSONObject().put("id", film.optLong("id")).put("adult", false).put(tv ? "name" : "title", film.optString("title"))
                .put(tv ? "original_name" : "original_title", film.optString("originalTitle")).put(tv ? "first_air_date" : "release_date", Hao6v.date(film))
                .put("poster_path", film.has("poster") ? film.optString("poster") : JSONObject.NULL).put("backdrop_path", film.optString("backdrop"))
                .put("overview", film.optString("synopsis")).put("vote_average", film.optDouble("rating")).put("genres", genres);
        if (!credits) return out;
        JSONArray cast = new JSONArray();
        for (JSONObject role : Catalog.list(film.optJSONArray("cast"))) { JSONObject person = Catalog.person(role.optLong("person"));
            cast.put(new JSONObject().put("id", person.optLong("id")).put("name", person.optString("name")).put("original_name", person.optString("originalName"))
                    .put("character", role.optString("character")).put("profile_path", person.optString("profile")).put("order", cast.length())); }
        return out.put("credits", new JSONObject().put("cast", cast));
    }

    private static String normal(String text) { return text.toLowerCase(Locale.ROOT).replaceAll("[\\p{P}\\p{S}\\s]+", ""); }

    private static void image(HttpExchange exchange) throws IOException {
        Matcher matcher = IMAGE.matcher(exchange.getRequestURI().getPath()); String named = null;
        if (matcher.matches()) {
            String path = matcher.group(1);
            for (JSONObject film : Catalog.films()) if (path.equals(film.optString("poster"))) named = "poster"; else if (path.equals(film.optString("backdrop"))) named = "backdrop";
            for (JSONObject person : Catalog.people()) if (path.equals(person.optString("profile"))) named = "poster";
        }
        if (named == null) { LocalServer.send(exchange, 404, "text/plain", "not found"); return; }
        boolean wide = named.equals("backdrop");
        // The body is always a PNG, even for a .jpg or .webp path, whereas TMDB sends the format
        // that the extension names.
        LocalServer.send(exchange, 200, "image/png", png(wide ? 64 : 40, wide ? 36 : 60, Color.HSBtoRGB((matcher.group(1).hashCode() & 0xffff) / 65536f, .6f, .9f)));
    }

    /** An RGB PNG of the given size: an ellipse of the colour filling the middle, the rest dark. */
    static byte[] png(int width, int height, int colour) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                out.write(0);
                for (int x = 0; x < width; x++) {
                    double dx = (x + .5) / width * 2 - 1, dy = (y + .5) / height * 2 - 1; int rgb = dx * dx + dy * dy <= .64 ? colour : 0x15161c;
                    out.write(rgb >> 16 & 255); out.write(rgb >> 8 & 255); out.write(rgb & 255);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream(); png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", pixels.toByteArray()); chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32(); crc.update(type.getBytes(StandardCharsets.US_ASCII)); crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array()); png.write(type.getBytes(StandardCharsets.US_ASCII)); png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
