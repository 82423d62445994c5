/*
 * Holds one process-wide title lexicon. load builds it once from bundled assets plus up to
 * STORED_LIMIT titles saved in shared preferences. merge normalizes incoming titles, adds unseen
 * ones and writes the saved set back as JSON. saved holds only titles added beyond the assets, in
 * insertion order, and drops its oldest past the limit. Both methods lock the class, and prepare
 * and rememberTitles run them on one background thread, ignoring errors.
 */
package local.zidooprobe;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;

final class TitleLibrary {
    /**
     * One thread, so queued loads and merges run one after another in submission order.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final LinkedHashSet<String> saved = new LinkedHashSet<>();
    private static TitleNormalizer normalizer;
    /**
     * Volatile so count can read it without the class lock.
     */
    private static volatile MovieLexicon loaded;

    static int count() {
        MovieLexicon current = loaded;
        return current == null ? 0 : current.size();
    }

    static synchronized MovieLexicon load(Context context) throws IOException {
        if (loaded == null) {
            long started = System.nanoTime();
            // normalizer is set only here, and merge calls load first so convert never sees it
            // unset.
            normalizer = TitleNormalizer.read(context.getAssets().open("title-t2s.tsv"));
            MovieLexicon library = MovieLexicon.read(context.getAssets().open("initials.tsv"),
                    context.getAssets().open("movies.txt"));
            library.readTitles(context.getAssets().open("titles.txt"), false);
            try {
                // Missing or broken preference JSON is swallowed and the lexicon keeps the asset
                // titles only.
                JSONArray stored = new JSONArray(context.getSharedPreferences("film_titles", Context.MODE_PRIVATE)
                        .getString("titles", "[]"));
                for (int index = 0; index < stored.length() && saved.size() < TitleCatalog.STORED_LIMIT; index++) {
                    String title = MovieLexicon.clean(stored.optString(index));
                    // Only titles that library.add accepts enter saved, so asset titles are not
                    // stored again.
                    if (!title.isEmpty() && library.add(title)) saved.add(title);
                }
            } catch (Exception ignored) {
            }
            loaded = library;
            DeviceRun.number("titleLibraryLoadMs", (System.nanoTime() - started) / 1_000_000);
            DeviceRun.number("titleLibraryCount", library.size());
        }
        return loaded;
    }

    static synchronized boolean merge(Context context, Collection<String> titles,
                                      BooleanSupplier active) throws IOException {
        MovieLexicon library = load(context);
        boolean changed = false;
        boolean complete = true;
        for (String source : titles) {
            // active is polled before each title; a false ends the loop and makes merge return
            // false, but titles added so far are still saved.
            if (!active.getAsBoolean()) {
                complete = false;
                break;
            }
            String title = MovieLexicon.clean(normalizer.convert(source));
            if (title.isEmpty() || !library.add(title)) continue;
            changed = true;
            saved.add(title);
            // E.g. with 12000 saved, one more addition evicts the oldest, which is also forgotten
            // by the lexicon.
            while (saved.size() > TitleCatalog.STORED_LIMIT) {
                String eldest = saved.iterator().next();
                saved.remove(eldest);
                library.forget(eldest);
            }
        }
        if (changed) {
            long updated = System.currentTimeMillis();
            // apply writes in the background; the time is stored beside the list.
            context.getSharedPreferences("film_titles", Context.MODE_PRIVATE).edit()
                    .putString("titles", new JSONArray(saved).toString())
                    .putLong("updated", updated)
                    .apply();
            DeviceRun.number("titleLibraryUpdatedAt", updated);
        }
        DeviceRun.number("titleLibraryCount", library.size());
        return complete;
    }

    static void prepare(Context context) {
        // The application context keeps the queued task from holding the caller's context.
        Context application = context.getApplicationContext();
        worker.execute(() -> {
            try {
                load(application);
            } catch (Exception ignored) {
            }
        });
    }

    static void remember(Context context, List<MagnetSearch.Result> results) {
        List<String> titles = new ArrayList<>();
        for (MagnetSearch.Result result : results) titles.add(result.title);
        rememberTitles(context, titles);
    }

    static void rememberTitles(Context context, Collection<String> titles) {
        if (titles.isEmpty()) return;
        Context application = context.getApplicationContext();
        // Copied so the caller may change its collection after this returns.
        List<String> snapshot = new ArrayList<>(titles);
        worker.execute(() -> {
            try {
                merge(application, snapshot, () -> true);
            } catch (Exception ignored) {
            }
        });
    }
}
