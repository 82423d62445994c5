/*
 * Deduplicates and paces page fetches by normalized path. Callers asking for the same path join
 * one Job, only one Job is scheduled or in flight at a time, and successful HTML is kept in an
 * access-ordered cache until a per-path TTL. fetch validates the path and serves a fresh cache hit
 * at once; otherwise it adds a listener and calls pump. pump schedules the oldest job no earlier
 * than nextStart, and the transport callback reaches complete, which caches the result, notifies
 * the listeners and pumps again. Fields are read and written without locks.
 */
package local.zidooprobe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class SourceRequestQueue<C> {
    /**
     * A job whose scheduled task runs more than 45 s after the job was created fails without being
     * sent.
     */
    private static final long MAX_AGE = 45000;
    /**
     * New paths beyond 8 pending jobs, or listeners beyond 16 on one path, fail at once in fetch.
     */
    private static final int MAX_JOBS = 8;
    private static final int MAX_WAITERS = 16;
    private static final long COOLDOWN = 30000;
    private final long minimumInterval;
    private final LinkedHashMap<String, Job> jobs = new LinkedHashMap<>();
    /**
     * The third argument makes this map access-ordered, so iteration starts at the least recently
     * used entry and complete evicts from there; cache.get in fetch refreshes an entry's place.
     */
    private final LinkedHashMap<String, Entry> cache = new LinkedHashMap<>(16, .75f, true);
    private final Clock clock;
    private final Scheduler scheduler;
    private final Transport<C> transport;

    SourceRequestQueue(Clock clock, Scheduler scheduler, Transport<C> transport) {
        this(clock, scheduler, transport, 1000);
    }

    SourceRequestQueue(Clock clock, Scheduler scheduler, Transport<C> transport, long minimumInterval) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.transport = transport;
        this.minimumInterval = Math.max(0, minimumInterval);
    }

    /**
     * active is the one job scheduled or running; nextStart is the earliest time the next
     * transport start may happen; cooldown is the time until which every cache miss fails;
     * cachedSize is the sum of cached HTML lengths, adjusted on every put and remove.
     */
    private Job active;
    private long nextStart;
    private long cooldown;
    private int cachedSize;

    interface Clock { long now(); }
    interface Scheduler { Cancel later(Runnable task, long delay); }
    interface Transport<C> { Cancel start(C context, String path, Callback callback); }
    interface Callback {
        void success(String html, boolean fresh);
        void failure();
    }

    interface Cancel { void cancel(); }

    private final class Listener {
        C context;
        Callback callback;

        Listener(C context, Callback callback) {
            this.context = context;
            this.callback = callback;
        }
    }

    private final class Job {
        String path;
        List<Listener> listeners = new ArrayList<>();
        long queued;
        /**
         * Holds the scheduled task first and then the transport handle, so one cancel stops either
         * stage.
         */
        Cancel work;

        Job(String path) {
            this.path = path;
            queued = clock.now();
        }
    }

    private static final class Entry {
        String html;
        long until;

        Entry(String html, long until) {
            this.html = html;
            this.until = until;
        }
    }

    Cancel fetch(C context, String path, Callback callback) {
        String key;
        try {
            key = DirectSourcePolicy.path(path);
        } catch (IllegalArgumentException error) {
            callback.failure();
            return () -> {};
        }
        // An expired entry is dropped here and its length subtracted, keeping cachedSize equal to
        // the stored total.
        Entry cached = cache.get(key);
        if (cached != null && clock.now() < cached.until) {
            callback.success(cached.html, true);
            return () -> {};
        }
        if (cached != null) {
            cachedSize -= cached.html.length();
            cache.remove(key);
        }
        Job job = jobs.get(key);
        // The cooldown only blocks cache misses; fresh hits above are still served during it.
        if (clock.now() < cooldown || (job == null && jobs.size() >= MAX_JOBS)
                || (job != null && job.listeners.size() >= MAX_WAITERS)) {
            callback.failure();
            return () -> {};
        }
        if (job == null) {
            job = new Job(key);
            jobs.put(key, job);
        }
        Listener listener = new Listener(context, callback);
        job.listeners.add(listener);
        pump();
        // The handle drops only this listener. The job goes only when no listener is left and it
        // is still the job registered for the key, because it may already have completed and a new
        // job been made for the same path; if it was active, its work is cancelled and the next
        // job pumped.
        Job owner = job;
        return () -> {
            owner.listeners.remove(listener);
            listener.context = null;
            listener.callback = null;
            if (owner.listeners.isEmpty() && jobs.get(key) == owner) {
                jobs.remove(key);
                if (active == owner) {
                    active = null;
                    if (owner.work != null) owner.work.cancel();
                }
                pump();
            }
        };
    }

    void invalidate(String path) {
        try {
            Entry removed = cache.remove(DirectSourcePolicy.path(path));
            if (removed != null) cachedSize -= removed.html.length();
        } catch (IllegalArgumentException ignored) {
        }
    }

    private void pump() {
        if (active != null || jobs.isEmpty()) return;
        // jobs keeps insertion order, so the earliest queued path starts first.
        Job job = jobs.values().iterator().next();
        active = job;
        // Delay example: minimumInterval 1000 and a start at t=5000 give nextStart 6000; a pump at
        // t=5400 waits 600 ms.
        job.work = scheduler.later(() -> {
            // The job may have been cancelled or completed between scheduling and running.
            if (active != job) return;
            if (clock.now() < cooldown || clock.now() - job.queued > MAX_AGE) {
                complete(job, null);
                return;
            }
            nextStart = clock.now() + minimumInterval;
            // Listeners cannot be empty here, since the last cancel removes the job and clears
            // active.
            Cancel started = transport.start(job.listeners.get(0).context, job.path, new Callback() {
                @Override
                public void success(String html, boolean fresh) {
                    complete(job, html);
                }

                @Override
                public void failure() {
                    // Only a failure of the still-active job starts the 30 s cooldown; a stale
                    // callback changes nothing.
                    if (active == job) cooldown = clock.now() + COOLDOWN;
                    complete(job, null);
                }
            });
            // The transport may call back before start returns and complete the job; in that case
            // the handle is cancelled instead of kept.
            if (active == job) job.work = started;
            else started.cancel();
        }, Math.max(0, nextStart - clock.now()));
    }

    /**
     * Stale calls for a job that is no longer active are ignored. Empty HTML or HTML over
     * 1,048,576 chars becomes a failure for every listener, but without a cooldown.
     */
    private void complete(Job job, String html) {
        if (active != job) return;
        if (html != null && (html.isEmpty()
                || html.length() > 1048576)) html = null;
        if (html != null) {
            Entry old = cache.put(job.path,
                    new Entry(html, clock.now() + DirectSourcePolicy.ttl(job.path)));
            cachedSize += html.length() - (old == null ? 0 : old.html.length());
            // Evicts least recently used entries until at most 32 remain and their total is at
            // most 2,097,152 chars; one entry is never over 1,048,576, so the loop ends before the
            // new entry must go.
            while (cache.size() > 32
                    || cachedSize > 2097152) {
                String eldest = cache.keySet().iterator().next();
                cachedSize -= cache.remove(eldest).html.length();
            }
        }
        jobs.remove(job.path);
        active = null;
        if (job.work != null) job.work.cancel();
        // A copy is walked because callbacks may call fetch or a cancel handle and change the
        // job's list.
        List<Listener> waiting = new ArrayList<>(job.listeners);
        job.listeners.clear();
        for (Listener listener : waiting) {
            Callback callback = listener.callback;
            listener.context = null;
            listener.callback = null;
            if (callback != null) {
                // fresh=false marks a network result, as against the true sent for a cache hit.
                if (html != null) callback.success(html, false);
                else callback.failure();
            }
        }
        pump();
    }
}
