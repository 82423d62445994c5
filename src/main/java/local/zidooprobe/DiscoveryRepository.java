/*
 * Loads discovery pages, latest-catalog feeds and film details on a two-thread priority pool,
 * keeping fetched HTML on disk and parsed details in memory. The public request methods all go
 * through submit, which merges requests with the same key into one Job that carries every waiting
 * callback. A Job either reads a fresh disk copy or fetches over HaoHttp, parses off the main
 * thread, and then posts to the main looper. The posted block clears the pending entry, stores
 * details and runs the callbacks. pause cancels jobs, refresh invalidates cached data by time, and
 * close stops everything.
 */
package local.zidooprobe;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DiscoveryRepository {
    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Waiting Jobs are ordered by compareTo, so a lower priority number runs first. Everything
     * handed to execute is a Job, because this queue needs comparable elements.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
    private final File directory;
    /**
     * Maps each request key to its in-flight Job, so duplicate requests can share it and a
     * finished job can check that it was not replaced.
     */
    private final Map<String, Job> pending = new HashMap<>();
    /**
     * Insertion order makes the first key the oldest entry for eviction. Putting a key again keeps
     * its original position.
     */
    private final LinkedHashMap<String, DiscoverySource.Detail> details = new LinkedHashMap<>();
    private final Map<String, Long> updated = new HashMap<>();
    private boolean closed;
    /**
     * Worker threads read this. Disk copies modified before it are not treated as fresh.
     */
    private volatile long refreshedAfter;
    /**
     * Gives jobs of equal priority a first-in, first-out tiebreak.
     */
    private long sequence;
    interface Callback<T> { void ready(T result); void failed(); }
    private final class Job implements Runnable, Comparable<Job> {
        final String key, path;
        final DiscoverySource.Film film;
        int priority;
        final long order;
        volatile boolean cancelled;
        volatile HaoHttp request;
        final List<Callback<Object>> callbacks = new ArrayList<>();
        /**
         * For example, a priority 0 job with order 5 sorts before a priority 1 job with order 2.
         */
        @Override public int compareTo(Job other) {
            int result = Integer.compare(priority, other.priority);
            return result == 0 ? Long.compare(order, other.order) : result;
        }
        Job(String key, String path, DiscoverySource.Film film, int priority, long order) {
            this.key = key; this.path = path; this.film = film; this.priority = priority; this.order = order;
        }
        /**
         * Chooses a parser by key and path. For a hao-find path, the text carries the resolved
         * detail path on its first line, as run writes it. That line is stripped and the film is
         * rebuilt with a "hao:" path.
         */
        private Object parse(String html) throws Exception {
            if (key.equals("latest:home")) return LatestCatalog.home(html);
            // The key "latest:3:/x" splits so that index 1 is the slot, 3.
            if (key.startsWith("latest:")) return LatestCatalog.page(html, Integer.parseInt(key.split(":")[1]), path);
            if (film == null) return DiscoverySource.page(html, path.equals("/"), "");
            DiscoverySource.Film result = film;
            if (path.startsWith("hao-find:")) {
                int newline = html.indexOf('\n');
                if (newline < 0) throw new IOException();
                String resolved = html.substring(0, newline);
                if (!HaoSource.detailPath(resolved)) throw new IOException();
                result = new DiscoverySource.Film(new MagnetSearch.Result(film.movie.title, "hao:" + resolved, film.movie.detail, film.movie.poster), film.reason);
                html = html.substring(newline + 1);
            }
            return DiscoverySource.detail(result, html);
        }
        @Override public void run() {
            Object parsed = null;
            boolean fromCache = false;
            File cache = null;
            try {
                if (!cancelled) {
                    try {
                        cache = new File(directory, digest(key) + ".html");
                        long age = System.currentTimeMillis() - cache.lastModified();
                        // A disk hit needs an existing file written after the last refresh, a
                        // non-negative age (the clock may go backwards) and an age under 1 hour
                        // for latest keys or 4 hours otherwise.
                        if (cache.isFile() && cache.lastModified() >= refreshedAfter && age >= 0 && age < (key.startsWith("latest:") ? 3600000L : 14400000L)) {
                            parsed = parse(read(cache));
                        } else {
                            CronetTransport.initialize(activity);
                            try (HaoHttp http = new HaoHttp(CronetTransport::open)) {
                                // Exposed so pause can close the connection from another thread
                                // and abort blocking I/O.
                                request = http;
                                if (!cancelled) {
                                    String html;
                                    if (path.startsWith("hao-find:")) {
                                        String current = "";
                                        // Accepts candidates whose identity matches the wanted
                                        // title, and whose year matches when a year is known.
                                        // Exactly one may match: a second match throws, and none
                                        // throws after the loop. The first four characters dropped
                                        // match the "hao:" prefix that parse puts back.
                                        for (MagnetSearch.Result result : HaoSource.movies(http.search(film.movie.title))) {
                                            String wantedYear = DiscoverySource.year(film.movie.detail), candidateYear = DiscoverySource.year(result.detail);
                                            if (DiscoverySource.identity(result.title, "").equals(DiscoverySource.identity(film.movie.title, "")) && (wantedYear.isEmpty() || wantedYear.equals(candidateYear))) {
                                                if (!current.isEmpty()) throw new IOException("存在多个同名版本");
                                                current = result.path.substring(4);
                                            }
                                        }
                                        if (current.isEmpty()) throw new IOException("暂无匹配资源");
                                        // The resolved path is prepended so that fresh and cached
                                        // copies both give parse the same input.
                                        html = current + "\n" + http.fetch(current);
                                    } else {
                                        html = http.browse(path);
                                    }
                                    // Parsing comes before saving, so HTML that fails to parse is
                                    // never written to disk.
                                    parsed = parse(html);
                                    if (!cancelled) save(cache, html);
                                }
                            }
                        }
                    } catch (Exception failure) {
                        // Loading failed: fall back to whatever copy is still on disk
                        if (cache != null) {
                            // The fallback ignores both age and refreshedAfter. If the fallback
                            // parse throws, parsed stays null and the callbacks get failed.
                            try {
                                if (cache.isFile()) {
                                    parsed = parse(read(cache));
                                    fromCache = true;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } finally {
                // The finally block posts even for cancelled or failed jobs. The posted block
                // decides what to keep.
                request = null;
                final Object result = parsed;
                final boolean cached = fromCache;
                main.post(() -> {
                    // Drops results from cancelled jobs, from a closed repository, or from a job
                    // that a newer Job with the same key replaced after a pause.
                    if (cancelled || closed || pending.get(key) != this) return;
                    pending.remove(key);
                    if (result instanceof DiscoverySource.Detail) {
                        // Only film jobs parse into a Detail, so film is non-null here.
                        details.put(film.movie.path, (DiscoverySource.Detail) result);
                        updated.put(film.movie.path, System.currentTimeMillis());
                        // Caps memory at 32 details by dropping the oldest inserted entries.
                        while (details.size() > 32) {
                            String old = details.keySet().iterator().next();
                            details.remove(old); updated.remove(old);
                        }
                    }
                    DeviceRun.flag("discoveryCachedFallback", cached);
                    DeviceRun.flag("discoveryParseOffMain", true);
                    for (Callback<Object> callback : callbacks) {
                        if (result != null) callback.ready(result); else callback.failed();
                    }
                });
            }
        }
    }
    DiscoveryRepository(Activity activity) {
        this.activity = activity;
        directory = new File(activity.getCacheDir(), "discovery");
        directory.mkdirs();
    }
    /**
     * A duplicate key only adds its callback to the existing Job. When pending already holds 24
     * jobs, any non-urgent request fails at once, while priority 0 is always accepted.
     */
    private void submit(String key, String path, DiscoverySource.Film film, int priority, Callback<Object> callback) {
        if (closed) return;
        Job existing = pending.get(key);
        if (existing != null) {
            existing.callbacks.add(callback);
            // The job is removed before its priority changes, because the queue does not reorder
            // an element whose priority changes in place. A job that is already running is not
            // moved.
            if (priority < existing.priority && worker.getQueue().remove(existing)) {
                existing.priority = priority;
                worker.execute(existing);
            }
            return;
        }
        if (pending.size() >= 24 && priority > 0) {
            callback.failed();
            return;
        }
        Job job = new Job(key, path, film, priority, sequence++);
        job.callbacks.add(callback);
        pending.put(key, job);
        worker.execute(job);
    }
    /**
     * Setting closed makes submit refuse new work and makes posted results be ignored. Removing
     * main-thread messages drops results that were already posted.
     */
    void close() {
        closed = true;
        pause("");
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        details.clear();
    }
    /**
     * A fresh in-memory detail is answered synchronously. Otherwise hao-find paths are passed
     * whole, other paths lose their first four characters, and urgent requests get priority 0,
     * which bypasses the pending cap.
     */
    void detail(DiscoverySource.Film film, boolean urgent, Callback<DiscoverySource.Detail> callback) {
        DiscoverySource.Detail cached = peek(film);
        if (cached != null) {
            callback.ready(cached);
            return;
        }
        submit("film:" + film.movie.path, film.movie.path.startsWith("hao-find:") ? film.movie.path : film.movie.path.substring(4), film, urgent ? 0 : 1, new Callback<Object>() {
            @Override public void ready(Object result) { callback.ready((DiscoverySource.Detail) result); }
            @Override public void failed() { callback.failed(); }
        });
    }
    void latest(Callback<LatestCatalog.Feed> callback) {
        // Feed and page requests use priority 2, behind both kinds of detail request.
        submit("latest:home", "/", null, 2, new Callback<Object>() {
            @Override public void ready(Object result) { callback.ready((LatestCatalog.Feed) result); }
            @Override public void failed() { callback.failed(); }
        });
    }
    void latestRow(int slot, String path, Callback<LatestCatalog.Row> callback) {
        submit("latest:" + slot + ":" + path, path, null, 2, new Callback<Object>() {
            @Override public void ready(Object result) { callback.ready((LatestCatalog.Row) result); }
            @Override public void failed() { callback.failed(); }
        });
    }
    void page(String path, String reason, Callback<DiscoverySource.Page> callback) {
        submit("page:" + path, path, null, 2, new Callback<Object>() {
            @Override public void ready(Object result) {
                DiscoverySource.Page page = (DiscoverySource.Page) result;
                List<DiscoverySource.Film> films = new ArrayList<>();
                // A non-empty reason replaces every film's own reason.
                for (DiscoverySource.Film film : page.films) films.add(new DiscoverySource.Film(film.movie, reason.isEmpty() ? film.reason : reason));
                callback.ready(new DiscoverySource.Page(films, page.topics, page.next));
            }
            @Override public void failed() { callback.failed(); }
        });
    }
    /**
     * Cancels every job except those whose path equals currentPath. It iterates over a copy
     * because pending changes inside the loop. Close runs on its own thread so the caller is not
     * blocked.
     */
    void pause(String currentPath) {
        for (Job job : new ArrayList<>(pending.values())) {
            if (job.path.equals(currentPath)) continue;
            job.cancelled = true;
            worker.getQueue().remove(job);
            pending.remove(job.key);
            HaoHttp http = job.request;
            if (http != null) new Thread(() -> http.close(), "discovery-cancel").start();
        }
    }
    DiscoverySource.Detail peek(DiscoverySource.Film film) {
        Long loaded = updated.get(film.movie.path);
        // 14400000 ms is four hours, the same limit used for non-latest disk entries.
        return loaded == null || System.currentTimeMillis() - loaded >= 14400000 ? null : details.get(film.movie.path);
    }
    void refresh() {
        // Disk files are not deleted. Older ones stop counting as fresh but still serve as the
        // fallback when loading fails.
        refreshedAfter = System.currentTimeMillis(); details.clear(); updated.clear();
    }
    private static String digest(String value) throws Exception {
        // The key becomes 64 lowercase hex characters, so any key gives a valid file name.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder result = new StringBuilder();
        for (byte part : digest.digest(value.getBytes(StandardCharsets.UTF_8))) result.append(String.format(Locale.ROOT, "%02x", part & 0xFF));
        return result.toString();
    }
    private static String read(File file) throws IOException {
        // Files over 4 MiB are rejected before reading.
        if (file.length() > 4L * 1024 * 1024) throw new IOException("cache too large");
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
    /**
     * Synchronized because both workers may save at once. Writing to a .part file and renaming it
     * keeps readers from seeing half-written HTML. If the rename fails, the new copy is discarded.
     */
    private synchronized void save(File file, String html) throws IOException {
        File temporary = new File(directory, file.getName() + ".part");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(html.getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(file)) temporary.delete();
        File[] files = directory.listFiles((folder, name) -> name.endsWith(".html"));
        if (files == null) return;
        // Trims oldest-first until the total is at most 8 MiB. For example, 9 MiB minus a 1.5 MiB
        // oldest file leaves 7.5 MiB, and the loop stops. The file just written is newest, so it
        // is removed last.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0; for (File item : files) total += item.length();
        for (File item : files) { if (total <= 8L * 1024 * 1024) break; long size = item.length(); if (item.delete()) total -= size; }
    }
}
