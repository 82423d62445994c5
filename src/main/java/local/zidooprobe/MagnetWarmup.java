package local.zidooprobe;

import android.app.Activity;

import java.util.LinkedHashMap;

/** Resolves SeedHub detail pages to magnet links, keeping a small cache of results. */
final class MagnetWarmup {
    interface Result {
        void ready(MagnetLink link);
        void failed();
    }

    // Only one page is fetched at a time. The cache keeps the 12 most recently fetched links;
    // callbacks ignore superseded paths.
    private String pending = "";
    private Result waiting;
    private final SearchBrowser browser;
    private final LinkedHashMap<String, MagnetLink> cache = new LinkedHashMap<>();

    MagnetWarmup(Activity activity) {
        browser = new SearchBrowser(activity);
    }

    /**
     * Clearing pending makes any in-flight callback fail its path check and do nothing.
     */
    void cancel() { pending = ""; waiting = null; browser.cancel(); }

    void close() {
        cancel();
        browser.close();
        cache.clear();
    }

    /** Prefetches the magnet of a focused item unless it is already cached or pending. */
    void focus(MagnetSearch.Result result) {
        String path = result.path;
        // A path that is already a magnet link needs no fetch. A prefetch for another path
        // abandons the current fetch only when no caller is waiting on it.
        if (!path.startsWith("magnet:?") && !cache.containsKey(path) && !path.equals(pending) && waiting == null)
            start(path, null);
    }

    /** Prefetch failures are silent; an explicit request reports its outcome. */
    void resolve(String path, Result result) {
        MagnetLink known = cache.get(path);
        DeviceRun.flag("magnetCacheHit", known != null);
        if (known != null) { result.ready(known); return; }
        if (path.equals(pending)) {
            // A fetch for this path is already running; attach to it instead of restarting.
            waiting = result;
            DeviceRun.flag("magnetSharedRequest", true);
            return;
        }
        start(path, result);
    }

    private void start(final String path, Result result) {
        browser.cancel();
        pending = path;
        waiting = result;
        browser.fetch(path, new SearchBrowser.Result() {
            @Override public void success(String html) {
                // Ignores results from a fetch that was cancelled or superseded.
                if (!path.equals(pending)) return;
                MagnetLink link;
                try {
                    link = MagnetSearch.parseMagnet(html);
                    // Eviction removes the oldest inserted entry once the cache exceeds 12
                    // entries.
                    cache.put(path, link);
                    while (cache.size() > 12) cache.remove(cache.keySet().iterator().next());
                } catch (Exception invalid) { failure(""); return; }
                pending = "";
                // Waiting is cleared before the callback runs, so a callback that calls resolve
                // starts from a clean state.
                Result current = waiting;
                waiting = null;
                if (current != null) current.ready(link);
            }
            @Override public void failure(String message) {
                if (!path.equals(pending)) return;
                pending = "";
                Result current = waiting;
                waiting = null;
                if (current != null) current.failed();
            }
        });
    }
}
