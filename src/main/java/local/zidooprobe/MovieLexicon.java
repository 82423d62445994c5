/*
 * Builds an in-memory index that matches typed character sequences to titles through per-character
 * reading strings. read() loads tab-separated character-to-reading lines, then a title list marked
 * common. add() cleans each title, maps every character to a key, and files the entry in buckets
 * named by character pairs drawn from its first two keys. candidates() opens the bucket for the
 * first two typed characters and checks each later character against the key at the same position.
 * Every non-static method other than read() either synchronizes on the instance or is called only
 * from one that does, so the three maps change together.
 */
package local.zidooprobe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class MovieLexicon {
  private static final Pattern DISAMBIGUATION =
      Pattern.compile("\\s*[(（](?:(?:19|20)[0-9]{2}年?\\s*)?(?:电影|电视剧|动画|动画片|动画电影|电视动画|短片|美剧|日剧|韩剧|英剧)[)）]$");
  private static final Pattern YEAR =
      Pattern.compile("\\s*[(（](?:19|20)[0-9]{2}[)）]$");
  private static final Pattern BAD_TITLE = Pattern.compile(
      "(?is).*(?:https?://|magnet:|[<>\\r\\n]|佳片推荐|电影榜单|实机赏析).*");

  private final Map<Character, String> readings = new HashMap<>();
  private final LinkedHashMap<String, Entry> titles = new LinkedHashMap<>();
  private final Map<String, List<Entry>> buckets = new HashMap<>();

  synchronized boolean add(String raw) {
    return add(raw, false);
  }

  private boolean add(String raw, boolean common) {
    String title = clean(raw);
    // Duplicates are detected after cleaning, so variants that differ only in a stripped suffix
    // count as one title.
    if (title.isEmpty() || titles.containsKey(title)) return false;
    ArrayList<String> keys = new ArrayList<>();
    for (char c : title.toLowerCase(Locale.ROOT).toCharArray()) {
      String reading = readings.get(c);
      if (reading != null) keys.add(reading);
      else if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
        keys.add(String.valueOf(c));
      else if (Character.isLetter(c)) return false; // letter with no known reading
    }
    // At least two keys are needed to form a bucket name; the upper bound of 48 matches the
    // longest reading candidates() accepts.
    if (keys.size() < 2 || keys.size() > 48) return false;
    Entry entry = new Entry(title, keys.toArray(new String[0]), common);
    titles.put(title, entry);
    // Index by every pair of possible initials of the first two keys.
    for (char first : entry.keys[0].toCharArray())
      for (char second : entry.keys[1].toCharArray())
        buckets.computeIfAbsent("" + first + second, ignored -> new ArrayList<>()).add(entry);
    return true;
  }

  static String clean(String value) {
    if (value == null) return "";
    String clean = value.trim();
    if (clean.endsWith(")") || clean.endsWith("）")) {
      // Strips a trailing type tag first, then a bare year, e.g. "Name（2010年电影）" and "Name (2010)"
      // both become "Name".
      clean = DISAMBIGUATION.matcher(clean).replaceFirst("");
      clean = YEAR.matcher(clean).replaceFirst("").trim();
    }
    if (clean.length() < 2 || clean.length() > 60
        || BAD_TITLE.matcher(clean).matches()) return "";
    return clean;
  }

  static MovieLexicon read(InputStream mappings, InputStream movieTitles)
      throws IOException {
    MovieLexicon lexicon = new MovieLexicon();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        mappings, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        String[] fields = line.split("\t");
        // Other lines are skipped; a character listed again later overwrites its earlier reading.
        if (fields.length == 2 && fields[0].length() == 1)
          lexicon.readings.put(fields[0].charAt(0), fields[1]);
      }
    }
    lexicon.readTitles(movieTitles, true);
    return lexicon;
  }

  synchronized List<PinyinEngine.Candidate> candidates(String reading) {
    List<PinyinEngine.Candidate> found = new ArrayList<>();
    // Accepts 2 to 48 characters, starting with a lowercase letter, so the two-character bucket
    // lookup below is always possible.
    if (!reading.matches("[a-z][a-z0-9]{1,47}")) return found;
    List<Entry> bucket = buckets.get(reading.substring(0, 2));
    if (bucket == null) return found;
    currentEntry:
    for (Entry entry : bucket) {
      if (reading.length() > entry.keys.length) continue;
      for (int i = 2; i < reading.length(); i++) {
        // A typed character matches if it occurs anywhere in the key at that position.
        if (entry.keys[i].indexOf(reading.charAt(i)) < 0) continue currentEntry;
      }
      int missing = entry.keys.length - reading.length();
      // Example: 4 keys, 3 typed characters, not common gives -20000 + 200 + 100 = -19700; common
      // titles and fuller matches score lower.
      int score = -20000 + missing * 200 + (entry.common ? 0 : 100);
      found.add(new PinyinEngine.Candidate(entry.title, reading.length(), score, true));
    }
    return found;
  }

  synchronized boolean contains(String title) { return titles.containsKey(title); }

  synchronized void forget(String title) {
    Entry entry = titles.get(title);
    // Common titles from the bundled list cannot be forgotten; the entry must also be removed from
    // every bucket it was added to.
    if (entry == null || entry.common) return;
    titles.remove(title);
    for (char first : entry.keys[0].toCharArray())
      for (char second : entry.keys[1].toCharArray()) {
        List<Entry> bucket = buckets.get("" + first + second);
        if (bucket != null) bucket.remove(entry);
      }
  }

  synchronized void readTitles(InputStream input, boolean common)
      throws IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        input, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) add(line, common);
    }
  }

  synchronized int size() { return titles.size(); }

  private static final class Entry {
    final String title;
    final String[] keys;
    final boolean common;

    Entry(String title, String[] keys, boolean common) {
      this.title = title;
      this.keys = keys;
      this.common = common;
    }
  }
}
