/*
 * Collects resource rows for one film: a search Port finds candidate paths, a resources Port is
 * opened for each new path, and all rows are merged and published to the caller each time anything
 * arrives. contributions holds the latest rows per path, with the target path seeded from the
 * given seeds; pending counts resource fetches not yet settled, and finding stays true until the
 * search completes or fails. When both are settled, the final merge is cached and all ports are
 * closed. A cache hit answers at once; forceFresh first drops cached entries for the query family.
 * generation stamps callbacks so results from an earlier start or after close are ignored.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FilmResources {
    interface Result {
        void update(List<MagnetSearch.Result> resources, boolean complete, boolean partial);
        void failure();
    }

    interface Port {
        void search(String query, Result callback) throws Exception;
        void resources(MagnetSearch.Result movie, Result callback);
        void close();
    }

    interface Factory { Port create(); }

    private final Factory factory;
    private final List<Port> ports = new ArrayList<>();
    /**
     * A key here means that path was already requested; insertion order puts the target's seeds
     * first, then candidates in request order, as merge receives them.
     */
    private final LinkedHashMap<String, List<MagnetSearch.Result>> contributions = new LinkedHashMap<>();
    /**
     * Paths whose fetch has completed or failed; it blocks later updates and a second decrement of
     * pending for the same path.
     */
    private final Set<String> finished = new HashSet<>();
    private CatalogResultCache cache;
    private boolean forceFresh;
    private boolean cacheHit;
    private long cacheAgeMs;
    private Map<String, Integer> cachedCounts = Collections.emptyMap();
    private MagnetSearch.Result target;
    private List<MagnetSearch.Result> seeds;
    private Result callback;
    private int generation;
    private int pending;
    private boolean finding;
    private boolean partial;
    private boolean done;

    FilmResources(Factory factory) {
        this(factory, null, false);
    }

    FilmResources(Factory factory, CatalogResultCache cache, boolean forceFresh) {
        this.factory = factory;
        this.cache = cache;
        this.forceFresh = forceFresh;
    }

    void start(MagnetSearch.Result target, List<MagnetSearch.Result> seeds, Result callback) {
        start(target, seeds, false, callback);
    }

    /**
     * fetchTarget also requests the target's own path through a resources Port, in addition to the
     * search.
     */
    void start(MagnetSearch.Result target, List<MagnetSearch.Result> seeds, boolean fetchTarget,
               Result callback) {
        close();
        this.target = target;
        this.seeds = seeds;
        this.callback = callback;
        done = false;
        finding = true;
        partial = false;
        pending = 0;
        cacheHit = false;
        cacheAgeMs = 0;
        cachedCounts = Collections.emptyMap();
        finished.clear();
        contributions.clear();
        contributions.put(target.path, seeds);
        int current = generation;
        if (cache != null) {
            if (forceFresh) {
                // Removes the cached entries under this film's family prefix, so the run below
                // fetches afresh and its result replaces them.
                cache.removePrefix(family(target));
            } else {
                CatalogResultCache.Snapshot cached = cache.get(cacheKey(target));
                if (cached != null) {
                    cacheHit = true;
                    cacheAgeMs = cached.ageMs;
                    cachedCounts = cached.sourceCounts;
                    done = true;
                    finding = false;
                    // callback is cleared and done set before the cached rows are delivered, so
                    // that update is the only one and it is final.
                    this.callback = null;
                    callback.update(cached.rows, true, cached.partial);
                    return;
                }
            }
        }
        // The target is fetched directly only when asked and when its path is non-empty and does
        // not start with hao-find:.
        if (fetchTarget && !target.path.isEmpty() && !target.path.startsWith("hao-find:")) {
            fetch(current, target);
        }
        Port search = factory.create();
        ports.add(search);
        try {
            search.search(ResourceMatch.query(target), new Result() {
                @Override public void update(List<MagnetSearch.Result> rows, boolean complete,
                                             boolean rowsPartial) {
                    if (current != generation || done) return;
                    // Partial is sticky: once any update is partial, the final result stays
                    // partial.
                    partial |= rowsPartial;
                    for (MagnetSearch.Result movie : ResourceMatch.candidates(FilmResources.this.target, rows)) {
                        // Only paths not already in contributions are fetched, so each path is
                        // fetched at most once, and the target path, present from the start, is
                        // never fetched here.
                        if (!contributions.containsKey(movie.path)) fetch(current, movie);
                    }
                    if (complete) finding = false;
                    publish();
                }

                @Override public void failure() {
                    if (current != generation || done) return;
                    finding = false;
                    partial = true;
                    publish();
                }
            });
        } catch (Exception ignored) {
            finding = false;
            partial = true;
            publish();
        }
    }

    private static String cacheKey(MagnetSearch.Result target) {
        // The key is the family prefix, then the path, title and year, split by newlines, so all
        // keys for one lowercased query share the prefix that removePrefix drops.
        return family(target) + target.path + '\n' + target.title + '\n' + DiscoverySource.year(target.detail);
    }

    private static String family(MagnetSearch.Result target) {
        return ResourceMatch.query(target).toLowerCase(java.util.Locale.ROOT) + '\n';
    }

    private void fetch(int current, MagnetSearch.Result movie) {
        // An empty placeholder marks the path as requested before any rows arrive. The target's
        // path already holds its seeds, which stay until its own rows arrive.
        contributions.putIfAbsent(movie.path, new ArrayList<>());
        pending++;
        Port search = factory.create();
        ports.add(search);
        search.resources(new MagnetSearch.Result(movie.title, movie.path, movie.detail, movie.poster),
                new Result() {
            @Override public void update(List<MagnetSearch.Result> rows, boolean complete, boolean rowsPartial) {
                if (current != generation || done || finished.contains(movie.path)) return;
                // Each update replaces this path's rows, including the seeds for the target path,
                // instead of appending to them.
                contributions.put(movie.path, ResourceMatch.decorate(target, movie, rows, seeds));
                partial |= rowsPartial;
                // Only a complete update decrements pending, so pending reaches zero once every
                // fetch has completed or failed.
                if (complete) {
                    finished.add(movie.path);
                    pending--;
                }
                publish();
            }

            @Override public void failure() {
                // add returns false for a settled path, so a failure after completion or a second
                // failure changes nothing.
                if (current != generation || done || !finished.add(movie.path)) return;
                pending--;
                partial = true;
                publish();
            }
        });
    }

    private void publish() {
        if (callback == null || done) return;
        // With the search settled and pending at 0, the result is final: it is cached and the
        // ports are closed before the caller sees the last update.
        done = !finding && pending == 0;
        List<MagnetSearch.Result> rows = ResourceMatch.merge(contributions.values());
        Result current = callback;
        if (done) {
            if (cache != null) {
                cache.put(cacheKey(target), rows, partial, false, sourceCounts());
            }
            release();
        }
        current.update(rows, done, partial);
    }

    private void release() {
        for (Port search : new ArrayList<>(ports)) search.close();
        ports.clear();
    }

    /**
     * The generation bump voids callbacks already given to ports, and done blocks any further
     * publish.
     */
    void close() {
        generation++;
        callback = null;
        release();
        done = true;
    }

    boolean cacheHit() { return cacheHit; }

    long cacheAgeMs() { return cacheAgeMs; }

    /**
     * Sums row counts per ResourceMatch.source of each path, seeds included under the target path;
     * after a cache hit it returns a copy of the stored counts.
     */
    Map<String, Integer> sourceCounts() {
        if (cacheHit) return new HashMap<>(cachedCounts);
        Map<String, Integer> counts = new HashMap<>();
        for (Map.Entry<String, List<MagnetSearch.Result>> entry : contributions.entrySet()) {
            counts.merge(ResourceMatch.source(entry.getKey()), entry.getValue().size(), Integer::sum);
        }
        return counts;
    }
}
