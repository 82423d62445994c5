/*
 * Runs a title search or a resource lookup across several catalog pages at once and reports merged
 * rows to one callback as each page replies. search and resources call begin, which cancels any
 * earlier run, then start, which asks the shared read pool for each page. readPage fetches a body
 * with the browser that matches the path prefix, and parse turns it into rows on a background pool
 * before handing them back on the UI thread. accept counts the replies, merges every page received
 * so far and caches finished title searches, while a generation counter drops replies from a
 * cancelled run.
 */
package local.zidooprobe;

import android.app.Activity;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CinemaSearch implements FilmResources.Port {
    interface Result extends FilmResources.Result {
    }

    /**
     * Static, so a repeat search from a new instance can be answered without reading any page;
     * every constructor points its file storage at the app cache directory.
     */
    private static final CatalogResultCache SEARCH_CACHE = new CatalogResultCache(SystemClock::elapsedRealtime, 12,
            1024 * 1024);
    private static final CatalogReadPool PAGES = new CatalogReadPool(SystemClock::elapsedRealtime);
    /**
     * Page bodies are parsed on these two threads and never on the UI thread.
     */
    private static final ExecutorService PARSER = Executors.newFixedThreadPool(2);

    private final Activity activity;
    private final boolean fresh;
    private final List<Runnable> closers = new ArrayList<>();
    /**
     * Keyed by page path, and start fixes the insertion order, so merging follows source order
     * rather than arrival order.
     */
    private final LinkedHashMap<String, List<MagnetSearch.Result>> contributions = new LinkedHashMap<>();
    private FilmResources.Result callback;
    private boolean movies;
    private String searchKey = "";
    /**
     * cancel bumps this value; each read captures it, and its replies are ignored once the two
     * differ.
     */
    private int generation;
    private int pending;
    private int failures;
    private int successes;
    private boolean more;

    CinemaSearch(Activity activity) {
        this(activity, false);
    }

    CinemaSearch(Activity activity, boolean fresh) {
        this.activity = activity;
        this.fresh = fresh;
        SEARCH_CACHE.storage(new java.io.File(activity.getCacheDir(), "catalog-search-v1"));
    }

    /**
     * Called on the UI thread once per page. With three sources, the first success gives
     * update(rows, false, false); if the second fails and the third succeeds, the last call is
     * update(rows, true, true), and a title search is cached as partial. If every page fails,
     * failure is reported only after the last one.
     */
    private void accept(String path, String target, List<MagnetSearch.Result> rows) {
        pending--;
        if (rows != null) {
            if (movies) TitleLibrary.remember(activity, rows);
            contributions.put(path, rows);
            successes++;
            DeviceRun.number(target + "Results", rows.size());
        } else {
            failures++;
        }
        if (successes > 0) {
            List<MagnetSearch.Result> merged = new ArrayList<>();
            if (movies) {
                for (List<MagnetSearch.Result> pageRows : contributions.values()) {
                    // The same row objects are merged again on every reply, so their alternates
                    // from an earlier pass are cleared first.
                    for (MagnetSearch.Result row : pageRows) row.alternates.clear();
                }
                for (List<MagnetSearch.Result> pageRows : contributions.values()) {
                    merged = ExtraSource.merge(merged, pageRows);
                }
            } else {
                merged = ResourceMatch.merge(contributions.values());
            }
            // Only complete title searches are cached, and the partial flag records whether any
            // page failed.
            if (movies && pending == 0)SEARCH_CACHE.put(searchKey, merged, failures > 0, more, java.util.Collections.emptyMap());
            callback.update(merged, pending == 0, failures > 0);
        } else if (pending == 0) {
            callback.failure();
        }
    }

    private void begin(boolean movies, FilmResources.Result result) {
        cancel();
        this.movies = movies;
        more = false;
        searchKey = "";
        callback = result;
        failures = 0;
        successes = 0;
        contributions.clear();
    }

    /**
     * Returns at once, and the reply reaches pool on the UI thread; a null body and a parser
     * exception both end in pool.failure.
     */
    private void parse(String path, boolean movies, String body, CatalogReadPool.Callback pool) {
        PARSER.execute(() -> {
            long start = SystemClock.elapsedRealtime();
            String target = source(path);
            List<MagnetSearch.Result> rows = null;
            try {
                if (body != null) rows = target.equals("hao")
                    ? (movies ? HaoSource.movies(body) : HaoSource.resources(body, path.substring(4)))
                    : target.equals("extra")
                        ? (movies ? ExtraSource.movies(body) : ExtraSource.resources(body))
                        : (movies ? MagnetSearch.parseResults(body) : MagnetSearch.parseResources(body));
            } catch (Exception ignored) {}
            // Only a title search on a hao page can report further results.
            boolean canLoadMore = movies && target.equals("hao")
                    && body != null && HaoSource.hasMore(body);
            long parseMs = SystemClock.elapsedRealtime() - start;
            List<MagnetSearch.Result> done = rows;
            activity.runOnUiThread(() -> {
                DeviceRun.number("sourceParseMs", parseMs);
                DeviceRun.flag("sourceParseOffMain", true);
                DeviceRun.flag(target + "SearchOk", done != null);
                if (done == null) pool.failure(); else pool.success(done, canLoadMore);
            });
        });
    }

    private CatalogReadPool.Cancel readPage(String path, boolean movies,
                                            CatalogReadPool.Callback pool) {
        // Title searches use the "hao-search:" prefix and send the text after its 11 characters,
        // while lookups use "hao:" and drop its 4 characters.
        if (path.startsWith("hao:") || path.startsWith("hao-search:")) {
            HaoBrowser browser = new HaoBrowser(activity);
            HaoBrowser.Result result = new HaoBrowser.Result() {
                @Override public void success(String body) { parse(path, movies, body, pool); }
                @Override public void failure() { pool.failure(); }
            };
            if (movies) browser.search(path.substring(11), result);
            else browser.detail(path.substring(4), result);
            return browser::close;
        }
        if (path.startsWith("extra:")) {
            DirectSource browser = new DirectSource(activity);
            browser.fetch(path.substring(6), new ExtraSourceBrowser.Result() {
                @Override public void success(String body) { parse(path, movies, body, pool); }
                @Override public void failure(String reason) { pool.failure(); }
            }, fresh);
            return browser::close;
        }
        SearchBrowser browser = new SearchBrowser(activity);
        browser.fetch(path, new SearchBrowser.Result() {
            @Override public void success(String body) { parse(path, movies, body, pool); }
            @Override public void failure(String reason) { pool.failure(); }
        });
        return browser::close;
    }

    private static String source(String path) {
        if (path.startsWith("hao")) return "hao";
        if (path.startsWith("extra:")) return "extra";
        return "seed";
    }

    /**
     * Must follow begin, which resets the counters and contributions.
     */
    private void start(List<String> sources) {
        pending = sources.size();
        int id = generation;
        // Empty placeholders fix each path's merge position before any reply arrives.
        for (String path : sources) contributions.put(path, new ArrayList<>());
        for (String path : sources) {
            boolean kind = movies;
            CatalogReadPool.Cancel read = PAGES.fetch(
                (kind ? "search\n" : "detail\n") + path,
                fresh,
                pool -> readPage(path, kind, pool), new CatalogReadPool.Callback() {
                @Override public void success(List<MagnetSearch.Result> rows, boolean canLoadMore) {
                    if (id != generation) return;
                    more |= canLoadMore;
                    accept(path, source(path), rows);
                }
                @Override public void failure() {
                    if (id == generation) accept(path, source(path), null);
                }
            });
            // If the generation moved on while fetch ran, the read is cancelled at once instead of
            // being kept.
            if (id == generation) closers.add(read::cancel);
            else read.cancel();
        }
    }

    void cancel() {
        generation++;
        // Iterates over a copy so that running the closers cannot disturb the loop; clearing
        // callback leaves the stopped run with no listener.
        for (Runnable close : new ArrayList<>(closers)) close.run();
        closers.clear();
        callback = null;
    }

    @Override public void close() {
        cancel();
    }

    boolean hasMoreResults() {
        return movies && more;
    }

    /**
     * Reads the best row's page plus each alternate's page; the set drops duplicate paths and
     * keeps the best one first.
     */
    @Override public void resources(MagnetSearch.Result best, FilmResources.Result result) {
        begin(false, result);
        java.util.LinkedHashSet<String> sources = new java.util.LinkedHashSet<>();
        sources.add(best.path);
        for (MagnetSearch.Result row : best.alternates) sources.add(row.path);
        start(new ArrayList<>(sources));
    }

    @Override public void search(String title, FilmResources.Result result) throws Exception {
        String path = MagnetSearch.searchPath(title);
        begin(true, result);
        // Normalises the cache key, so "  The  Matrix " becomes "the matrix".
        searchKey = title.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        // A fresh instance drops the stored entry and skips the cache, so a new complete result
        // replaces it.
        if (fresh) SEARCH_CACHE.remove(searchKey);
        CatalogResultCache.Snapshot cached = fresh ? null : SEARCH_CACHE.get(searchKey);
        DeviceRun.flag("searchResultCacheHit", cached != null);
        // A cache hit answers at once as complete and restores the more flag, so hasMoreResults
        // still works.
        if (cached != null) {
            more = cached.more;
            DeviceRun.number("searchResultCacheAgeMs", cached.ageMs);
            result.update(cached.rows, true, cached.partial);
            return;
        }
        List<String> sources = new ArrayList<>();
        sources.add(path);
        sources.add("extra:" + ExtraSource.searchPath(title));
        sources.add("hao-search:" + title);
        start(sources);
    }
}
