/*
 * Turns TMDB JSON into immutable display records: one title's presentation with up to twelve cast
 * members, and a person's list of works. Both builders pass every text through clean(), dates
 * through year() and image paths through image(), so callers get empty strings rather than nulls
 * for missing or rejected values. Work.movie() turns a work back into a MagnetSearch.Result whose
 * "tmdb:movie:ID" or "tmdb:tv:ID" path is the form explicitId() parses back to the id.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CinemaMetadata {
  static final class Person {
    final long id;
    final String name, role, portrait;
    Person(long id, String name,
           String role, String portrait) {
      this.id = id;
      this.name = name;
      this.role = role; this.portrait = portrait;
    }
  }

  static final class Presentation {
    final long id;
    final boolean series;
    final String title, year, overview, facts, backdrop;
    final List<Person> cast;
    Presentation(long id, boolean series,
                 String title, String year,
                 String overview, String facts,
                 String backdrop, List<Person> cast) {
      this.id = id;
      this.series = series;
      this.title = title; this.year = year;
      this.overview = overview; this.facts = facts;
      this.backdrop = backdrop;
      // The view wraps the list handed in; presentation() builds a fresh list for each call and
      // keeps no other reference to it.
      this.cast = Collections.unmodifiableList(cast);
    }
  }

  static final class Work {
    final long id;
    final boolean series;
    final String title, date, year, poster, overview;
    Work(long id, boolean series, String title,
         String date, String poster, String overview) {
      this.id = id; this.series = series;
      this.title = title; this.date = date;
      // works() passes an empty date unless it is a full YYYY-MM-DD date, so year is then empty
      // too.
      this.year = year(date); this.poster = poster;
      this.overview = overview;
    }
    /**
     * Example: series id 42 gives path "tmdb:tv:42" and subtitle "2019 · 电视剧"; with no year the
     * subtitle starts with " · ".
     */
    MagnetSearch.Result movie() {
      return new MagnetSearch.Result(title,
          "tmdb:" + (series ? "tv:" : "movie:") + id,
          year + " · " + (series ? "电视剧" : "电影"),
          poster);
    }
  }

  /**
   * JSON null can come back from optString as the text "null", so it is treated like a missing
   * value. Control characters other than newline and tab are removed before trimming, and the
   * result is cut to limit UTF-16 units, e.g. "abcdef" with limit 3 gives "abc".
   */
  static String clean(String value, int limit) {
    if (value == null || value.equals("null")) return "";
    String text = value.replaceAll(
        "[\\p{Cntrl}&&[^\\n\\t]]", "").trim();
    return text.length() > limit ? text.substring(0, limit) : text;
  }

  /**
   * The pattern allows 1 to 10 digits with no leading zero, so parseLong always fits and
   * "tmdb:movie:0" returns 0. Example: "tmdb:tv:1399" gives 1399; a null movie or path lands in
   * the catch and also returns 0.
   */
  static long explicitId(MagnetSearch.Result movie) {
    try {
      if (!movie.path.matches(
          "tmdb:(?:movie|tv):[1-9][0-9]{0,9}")) {
        return 0;
      }
      String text = movie.path.substring(
          movie.path.lastIndexOf(':') + 1);
      return Long.parseLong(text);
    } catch (Exception e) { return 0; }
  }

  /**
   * "2019-05-01" and "2019" both give "2019"; "1899-01-01", "19" and null give "".
   */
  static String year(String date) {
    return date != null
        && date.matches("(?:19|20)[0-9]{2}(?:-.*)?")
        ? date.substring(0, 4) : "";
  }

  /**
   * wide picks the larger w1280 size used for backdrops; posters and portraits use w500.
   */
  static String image(String path, boolean wide) {
    return ArtworkMatch.imagePath(path)
        ? "https://image.tmdb.org/t/p/"
        + (wide ? "w1280" : "w500") + path : "";
  }

  static Presentation presentation(
      JSONObject root, long id, boolean series) {
    // A null result means the body is for another id, the id is not positive, or the title is
    // flagged adult.
    if (root.optLong("id") != id || id <= 0 || root.optBoolean("adult")) {
      return null;
    }
    String title = clean(root.optString(series ? "name" : "title"), 180);
    String year = year(root.optString(series ? "first_air_date" : "release_date"));
    // Joined with " · " at the end, e.g. "2019 · Drama · Crime · 45 分钟 / 集".
    ArrayList<String> facts = new ArrayList<>();
    if (!year.isEmpty()) facts.add(year);
    JSONArray genres = root.optJSONArray("genres");
    if (genres != null) {
      // At most the first three genres; non-object entries and blank names are skipped without
      // taking their place.
      for (int i = 0; i < Math.min(genres.length(), 3); i++) {
        JSONObject item = genres.optJSONObject(i);
        String name = item == null ? "" : clean(
            item.optString("name"), 24);
        if (!name.isEmpty()) facts.add(name);
      }
    }
    int minutes = root.optInt("runtime");
    if (series) {
      JSONArray runtimes = root.optJSONArray(
          "episode_run_time");
      // For series the first episode runtime replaces runtime; an empty array yields 0, so no
      // runtime fact is added.
      if (runtimes != null) minutes = runtimes.optInt(0);
    }
    // Only 1 to 1439 minutes is shown; zero, negative and day-long values are dropped.
    if (minutes > 0 && minutes < 1440) {
      facts.add(minutes + " 分钟" + (series ? " / 集" : ""));
    }
    JSONObject credits = root.optJSONObject("credits");
    JSONArray actors = credits == null ? null
        : credits.optJSONArray("cast");
    ArrayList<Person> cast = new ArrayList<>();
    HashSet<Long> seen = new HashSet<>();
    if (actors != null) {
      for (int i = 0; i < actors.length() && cast.size() < 12; i++) {
        JSONObject item = actors.optJSONObject(i);
        if (item == null || item.optBoolean("adult")) {
          continue;
        }
        long actorId = item.optLong("id");
        String actorName = clean(item.optString("name"), 80);
        // seen.add runs only after the id and name checks pass, so the first valid entry for an
        // actor is kept and later duplicates are skipped.
        if (actorId <= 0 || actorName.isEmpty() || !seen.add(actorId)) continue;
        cast.add(new Person(actorId, actorName,
            clean(item.optString("character"), 100),
            image(item.optString("profile_path"), false)));
      }
    }
    return new Presentation(id, series, title, year,
        clean(root.optString("overview"), 3_000),
        String.join(" · ", facts),
        image(root.optString("backdrop_path"), true), cast);
  }

  /**
   * Scans at most the first 2000 cast rows, keeps only movie and tv entries with a positive id and
   * a title, and keeps the first row for each media type plus id.
   */
  static List<Work> works(JSONObject root) {
    JSONArray rows = root.optJSONArray("cast");
    LinkedHashMap<String, Work> found = new LinkedHashMap<>();
    if (rows != null) {
      for (int i = 0; i < Math.min(rows.length(), 2_000); i++) {
        JSONObject item = rows.optJSONObject(i);
        if (item == null || item.optBoolean("adult")) continue;
        String type = item.optString("media_type");
        if (!type.equals("movie") && !type.equals("tv")) continue;
        boolean series = type.equals("tv");
        long id = item.optLong("id");
        String title = clean(item.optString(
            series ? "name" : "title"), 180);
        String date = item.optString(
            series ? "first_air_date" : "release_date");
        if (id <= 0 || title.isEmpty()) continue;
        Work work = new Work(id, series, title,
            date.matches("(?:19|20)[0-9]{2}-[0-9]{2}-[0-9]{2}")
                ? date : "",
            image(item.optString("poster_path"), false),
            clean(item.optString("overview"), 3_000));
        found.putIfAbsent(type + id, work);
      }
    }
    ArrayList<Work> values = new ArrayList<>(found.values());
    // reversed() applies to the date key only: newest ISO dates first, empty dates last, then
    // title ascending, then id ascending.
    values.sort(Comparator.comparing((Work m) -> m.date).reversed()
        .thenComparing(m -> m.title)
        .thenComparingLong(m -> m.id));
    return Collections.unmodifiableList(values);
  }
}
