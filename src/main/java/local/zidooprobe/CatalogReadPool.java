/*
 * Shares catalog fetches so that concurrent requests for the same key run one job, backed by an
 * in-memory CatalogResultCache holding up to 48 entries. fetch answers a cache hit at once,
 * otherwise joins a running job or starts one through Start. When the job reports, complete caches
 * the rows and fans the result out to every listener, while each returned Cancel detaches one
 * listener and stops the work once none remain.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CatalogReadPool {
    interface Start { Cancel run(Callback callback); }
    interface Cancel { void cancel(); }
    interface Callback { void success(List<MagnetSearch.Result> rows, boolean more); void failure(); }
    private final CatalogResultCache cache;
    private final Map<String, Job> jobs = new HashMap<>();
    /**
     * Bumped when a fresh fetch starts a job; a job's rows are cached only if no fresh job began
     * after it started.
     */
    private long epoch;

    CatalogReadPool(CatalogResultCache.Clock clock) {
        cache = new CatalogResultCache(clock, 48, 3 * 1024 * 1024);
    }

    Cancel fetch(String key, boolean fresh, Start start, Callback callback) {
        // Fresh and normal requests for the same key use separate job keys, so both kinds can run
        // at once.
        String jobKey = key + (fresh ? "\nfresh" : "");
        if (fresh) cache.remove(key);
        else {
            CatalogResultCache.Snapshot cached = cache.get(key);
            if (cached != null) {
                callback.success(cached.rows, cached.more);
                return () -> {};
            }
        }
        Job existing = jobs.get(jobKey);
        // A normal request may join a running fresh job, but a fresh request never joins a normal
        // one.
        if (existing == null && !fresh) existing = jobs.get(key + "\nfresh");
        if (existing != null) {
            existing.listeners.add(callback);
            return cancel(existing, callback);
        }
        if (fresh) epoch++;
        Job job = new Job(key, epoch);
        job.listeners.add(callback);
        jobs.put(jobKey, job);
        Cancel work = start.run(new Callback() {
            public void success(List<MagnetSearch.Result> rows, boolean more) { complete(job, rows, more); }
            public void failure() { complete(job, null, false); }
        });
        // start.run may report synchronously, in which case complete has already removed the job
        // and the returned work is cancelled instead of stored.
        if (jobs.containsValue(job)) job.work = work; else if (work != null) work.cancel();
        return cancel(job, callback);
    }

    private void complete(Job job, List<MagnetSearch.Result> rows, boolean more) {
        // Removing the job by value makes a second completion, or one after the last listener
        // cancelled, a no-op.
        if (!jobs.values().remove(job)) return;
        // Pool results are cached as not partial with no source counts.
        if (rows != null && job.epoch == epoch) cache.put(job.key, rows, false, more, Collections.emptyMap());
        List<Callback> listeners = new ArrayList<>(job.listeners);
        job.listeners.clear();
        if (job.work != null) job.work.cancel();
        for (Callback listener : listeners) {
            if (rows == null) listener.failure();
            else listener.success(CatalogResultCache.copy(rows), more);
        }
    }

    /**
     * Removing an absent listener or an already removed job does nothing, so calling the returned
     * Cancel twice is harmless.
     */
    private Cancel cancel(Job job, Callback callback) {
        return () -> {
            job.listeners.remove(callback);
            if (job.listeners.isEmpty() && jobs.values().remove(job) && job.work != null) job.work.cancel();
        };
    }

    private static final class Job {
        final String key;
        final long epoch;
        final List<Callback> listeners = new ArrayList<>();
        Cancel work;
        Job(String key, long epoch) { this.key = key; this.epoch = epoch; }
    }
}
