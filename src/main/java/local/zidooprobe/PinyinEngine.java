/*
 * Turns typed pinyin into ranked word candidates using a lexicon loaded once by read into a sorted
 * map from pinyin key to words. candidates normalises the input and merges three sources into one
 * map keyed by word text: an optional movie lexicon attached through movies, exact matches on each
 * prefix of the input, and completions that extend the whole input. A word found by more than one
 * source keeps its lowest score. The merged list is then sorted and capped at 1024 entries.
 */
package local.zidooprobe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class PinyinEngine {
    /**
     * One suggestion: consume is how many normalised input letters the word covers, a lower score
     * sorts earlier, and movie marks words that the movie lexicon also knows.
     */
    static final class Candidate {
        final String word;
        final int consume;
        final int score;
        final boolean movie;

        Candidate(String word, int consume, int score) {
            this(word, consume, score, false);
        }

        Candidate(String word, int consume, int score, boolean movie) {
            this.word = word; this.consume = consume; this.score = score; this.movie = movie;
        }
    }

    /**
     * A lexicon entry; rank is added straight into the candidate score, so a smaller rank ranks
     * higher.
     */
    private static final class Word {
        String value; int rank;
        Word(String value, int rank) { this.value = value; this.rank = rank; }
    }

    /**
     * Sorted by key so that every key starting with a given input sits in one run right after it,
     * which the completion loop relies on; repeated keys collect their words in file order.
     */
    private final TreeMap<String, List<Word>> words = new TreeMap<>();
    private MovieLexicon movies;

    /**
     * Each line must hold exactly three tab-separated fields (key, word, rank), or the whole load
     * fails; a non-numeric rank throws NumberFormatException. An empty stream yields an empty
     * engine.
     */
    static PinyinEngine read(InputStream stream) throws IOException {
        PinyinEngine engine = new PinyinEngine();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                String[] parts = line.split("\t");
                if (parts.length != 3) throw new IOException("Invalid lexicon");
                engine.words.computeIfAbsent(parts[0], ignored -> new ArrayList<>())
                    .add(new Word(parts[1], Integer.parseInt(parts[2])));
            }
        }
        return engine;
    }

    List<Candidate> candidates(String source) {
        // Apostrophes are dropped and ü becomes v, so "Xi'an" and "xian" share one key.
        String key = source.toLowerCase(Locale.ROOT).replace("'", "").replace("ü", "v");
        // Empty input, input over 48 letters and anything other than a-z after normalising all
        // give an empty list.
        if (!key.matches("[a-z]{1,48}")) return Collections.emptyList();
        Map<String, Candidate> result = new HashMap<>();
        // Movie candidates go in first; because add replaces only on a strictly lower score, they
        // win ties with lexicon words.
        if (movies != null) for (Candidate movie : movies.candidates(key)) add(result, movie);
        // Exact matches on every prefix, penalised by how much input is left over.
        for (int end = key.length(); end > 0; end--) {
            // For "zhongguo" (8 letters), a word under "zhong" scores 3 * 100 + rank with consume
            // 5, and a word under the full key scores 0 + rank.
            List<Word> exact = words.get(key.substring(0, end));
            if (exact == null) continue;
            for (Word word : exact) add(result, new Candidate(word.value, end,
                (key.length() - end) * 100 + word.rank,
                movies != null && movies.contains(word.value)));
        }
        // Completions of the whole input, ranked behind exact matches.
        int expanded = 0;
        // The tail excludes the key itself, which the exact loop already covered. For "zhong", a
        // word under "zhongguo" scores 1000 + 3 * 20 + rank.
        for (Map.Entry<String, List<Word>> entry : words.tailMap(key, false).entrySet()) {
            // The first key without the prefix ends the run; the counter rises only for matching
            // keys, so at most 400 keys are expanded.
            if (!entry.getKey().startsWith(key) || ++expanded > 400) break;
            for (Word word : entry.getValue()) add(result, new Candidate(word.value, key.length(),
                1000 + (entry.getKey().length() - key.length()) * 20 + word.rank,
                movies != null && movies.contains(word.value)));
        }
        List<Candidate> ordered = new ArrayList<>(result.values());
        // Ties on score go to the shorter word, then to plain string order, so output is
        // deterministic.
        ordered.sort(Comparator.comparingInt((Candidate candidate) -> candidate.score)
            .thenComparingInt(candidate -> candidate.word.length())
            .thenComparing(candidate -> candidate.word));
        // The sublist is copied so the caller gets a standalone list rather than a view.
        return ordered.size() > 1024 ? new ArrayList<>(ordered.subList(0, 1024)) : ordered;
    }

    /**
     * Passing null detaches the movie lexicon.
     */
    void movies(MovieLexicon lexicon) { movies = lexicon; }

    /**
     * Words are deduplicated by text; an equal score keeps whichever candidate arrived first.
     */
    private static void add(Map<String, Candidate> result, Candidate incoming) {
        Candidate old = result.get(incoming.word);
        if (old == null || incoming.score < old.score) result.put(incoming.word, incoming);
    }
}
