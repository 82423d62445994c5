/*
 * Normalises titles so that spelling, width and punctuation differences do not matter, then
 * chooses the best TMDB candidate by title and year. normal feeds both sides of every comparison
 * in select. imagePath is a shape check on a path string.
 */
package local.zidooprobe;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/**
 * Matches a title and year to one TMDB search result, and tells TMDB image paths apart from
 * anything else.
 */
final class ArtworkMatch {
    private ArtworkMatch() {}

    static final class Candidate {
        final long id;
        final String title, originalTitle, year, poster, backdrop;

        Candidate(long id, String title, String originalTitle, String year, String poster, String backdrop) {
            this.id = id; this.title = title; this.originalTitle = originalTitle; this.year = year; this.poster = poster; this.backdrop = backdrop;
        }
    }

    /** Lower case, full-width folded, with spaces and punctuation removed: "The Matrix：" gives "thematrix". */
    static String normal(String title) {
        if (title == null) return "";
        // NFKC folds full-width forms to ASCII before lower-casing, so the regex also catches
        // folded punctuation; "Spider-Man: No Way Home" gives "spidermannowayhome".
        return Normalizer.normalize(title, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT).replaceAll("[\\p{P}\\p{S}\\s]+", "");
    }

    /** The path shape that PosterCache fetches from image.tmdb.org, e.g. "/abcDEF1234.jpg". */
    static boolean imagePath(String path) { return path != null && path.matches("/[A-Za-z0-9]{10,80}\\.(?:jpg|png|webp)"); }

    /**
     * The first candidate whose title or original title equals the wanted one and whose year is
     * the same, or one year off when no exact year matches; a title without year takes the first
     * title match. Candidates without id or artwork do not count. Null when none fits.
     */
    static Candidate select(String title, String year, boolean series, List<Candidate> candidates) {
        // An empty normalised title matches nothing, so a title made only of punctuation or spaces
        // returns null.
        String wanted = normal(title);
        if (wanted.isEmpty() || candidates == null) return null;
        Candidate near = null;
        for (Candidate candidate : candidates) {
            // && binds tighter than ||, so a candidate is skipped for a non-positive id, for
            // having neither poster nor backdrop, or for matching neither title.
            if (candidate.id <= 0 || candidate.poster.isEmpty() && candidate.backdrop.isEmpty()
                    || !wanted.equals(normal(candidate.title)) && !wanted.equals(normal(candidate.originalTitle))) continue;
            // A missing or malformed wanted year accepts the first title match. For a film wanted
            // in 2010, a 2011 candidate is kept as near, and a later 2010 candidate is still
            // returned first. For a series wanted in 2012, a 2009 candidate qualifies as near.
            if (year == null || !year.matches("[0-9]{4}") || year.equals(candidate.year)) return candidate;
            // A series is listed by its first air year, which later seasons' releases do not match.
            if (near == null && candidate.year.matches("[0-9]{4}") && (series ? Integer.parseInt(candidate.year) <= Integer.parseInt(year)
                    : Math.abs(Integer.parseInt(candidate.year) - Integer.parseInt(year)) == 1)) near = candidate;
        }
        // near holds the first candidate within tolerance, because later ones never replace it.
        return near;
    }
}
