/*
 * Finds a poster or backdrop URL and a database id for a search result by running a title search
 * on one of two interchangeable TMDB API hosts, and shows the image in an ImageView. A lookup
 * tries the in-memory LRU first, then a per-key JSON file in the app cache directory, then a
 * network search whose candidates ArtworkMatch.select narrows to one, and stores the outcome in
 * both caches. Concurrent lookups for one key share a single entry in the waiting map and run on a
 * two-thread bounded pool, and their callbacks are posted to the main thread. Before a late result
 * is applied, the view's identity tag is checked, so a recycled view never gets another item's
 * artwork. Auth and rate-limit statuses and failures set a cooldown, and while it or pause is in
 * force new lookups report null without any request.
 */
package local.zidooprobe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArtworkRepository
{
    /**
     * Callbacks from the worker and the delayed source fallback run through this handler, so they
     * touch views only on the UI thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Two fixed threads and a queue of 24; once the queue is full, execute throws
     * RejectedExecutionException, which each caller catches by falling back to the source image.
     */
    private static final ThreadPoolExecutor worker = new ThreadPoolExecutor(
        2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(24));

    /**
     * Disconnects each connection after 8 seconds, a hard cap over the separate connect and read
     * timeouts.
     */
    private static final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();

    /**
     * Holds up to 160 entries, keyed by "tv|" or "movie|" plus the normalized title and year;
     * LruCache counts each entry as one unit by default.
     */
    private static final LruCache<String, Entry> memory = new LruCache<>(160);

    /**
     * Lookups in flight, guarded by locking on the map itself. The first caller for a key creates
     * its list and later callers join it.
     */
    private static final Map<String, List<Callback>> waiting = new HashMap<>();

    /**
     * This and the counters below are reported through DeviceRun and changed only under the class
     * lock.
     */
    private static long hits;

    private static long requests;

    private static long matched;

    private static long failures;

    private static long totalMs;

    /**
     * Title searches alone, the requests that totalMs sums.
     */
    private static long searches;

    /**
     * An elapsedRealtime deadline before which no new API call starts. It is written under the
     * class lock and read without it, hence volatile.
     */
    private static volatile long cooldown;

    private static volatile boolean paused;

    /**
     * 0 selects api.tmdb.org and 1 selects api.themoviedb.org; the value switches only after the
     * other host succeeds.
     */
    private static volatile int apiHost;

    interface MatchCallback
    {
        void ready(long id, boolean series);
    }

    private interface Callback
    {
        void ready(Entry entry);
    }

    /**
     * A cached lookup result. Id 0 with empty paths records a miss or a failure.
     */
    private static final class Entry
    {
        final long at;

        final long id;

        final String poster;

        final String backdrop;

        Entry(long at, long id, String poster, String backdrop)
        {
            this.at = at;
            this.id = id;
            this.poster = poster;
            this.backdrop = backdrop;
        }

        /**
         * A match stays fresh for 7 days and a miss (id 0) for 2 hours. A negative age, as after
         * the clock moves back, counts as stale.
         */
        boolean fresh()
        {
            long age = System.currentTimeMillis() - at;
            return age >= 0 && age < (id > 0 ? 7 * 24 * 60 * 60 * 1000L : 2 * 60 * 60 * 1000L);
        }

        /**
         * Backdrops use original or w1280, and posters always use w500. A path that
         * ArtworkMatch.imagePath rejects yields "", which callers treat as no artwork.
         */
        String image(boolean wide, boolean original)
        {
            String path = wide ? backdrop : poster;
            if (!ArtworkMatch.imagePath(path))
                return "";
            return "https://image.tmdb.org/t/p/" +
                (wide ? (original ? "original" : "w1280") : "w500") + path;
        }
    }

    private static synchronized void hit()
    {
        DeviceRun.number("artworkCacheHits", ++hits);
    }

    /**
     * Binds the view to the item's key, shows fresh cached artwork at once, and otherwise shows
     * the source image while a lookup runs.
     */
    static void load(ImageView view, MagnetSearch.Result result, String source, boolean wide, boolean original)
    {
        String title = ResourceMatch.query(result);
        String year = DiscoverySource.year(result.detail);
        boolean series = ResourceMatch.series(result);
        String key = (series ? "tv|" : "movie|") + ArtworkMatch.normal(title) + "|" + year;
        // Only a view bound to a different key is cleared, so rebinding the same item keeps its
        // current image.
        if (!key.equals(view.getTag(R.id.artwork_identity)))
        {
            view.setImageDrawable(null);
            view.setTag(null);
        }
        view.setTag(R.id.artwork_identity, key);
        Entry entry = memory.get(key);
        // A stale entry is skipped here, and request then refreshes it.
        String url = entry != null && entry.fresh() ? entry.image(wide, original) : "";
        if (!url.isEmpty())
        {
            hit();
            PosterCache.load(view, url, source);
            return;
        }
        PosterCache.showCached(view, source);
        WeakReference<ImageView> reference = new WeakReference<>(view);
        Context context = view.getContext().getApplicationContext();
        // After 1.5 s, source is loaded only if the view is still attached, still keyed to this
        // item, and its plain tag still equals source.
        if (source != null && !source.isEmpty())
            main.postDelayed(() -> {
                ImageView current = reference.get();
                if (current != null && current.isAttachedToWindow() &&
                    key.equals(current.getTag(R.id.artwork_identity)) && source.equals(current.getTag()))
                    PosterCache.load(current, source);
            }, 1500);
        // May run synchronously when request answers from memory or refuses, and otherwise runs as
        // a posted main-thread callback. A null entry means no artwork, so source is shown with an
        // empty second argument.
        request(context, key, title, year, series, remote ->
        {
            ImageView current = reference.get();
            if (current == null || !current.isAttachedToWindow() || !key.equals(current.getTag(R.id.artwork_identity)))
                return;
            String remoteUrl = remote == null ? "" : remote.image(wide, original);
            PosterCache.load(current, remoteUrl.isEmpty() ? source : remoteUrl,
                remoteUrl.isEmpty() ? "" : source);
        });
    }

    /**
     * Unlike load, this accepts a memory entry of any age, never starts a search, reads only the
     * disk file, and always uses the w500 poster.
     */
    static void loadForPlayback(ImageView view, MagnetSearch.Result result, String source)
    {
        String key = (ResourceMatch.series(result) ? "tv|" : "movie|") +
            ArtworkMatch.normal(ResourceMatch.query(result)) + "|" +
            DiscoverySource.year(result.detail);
        view.setTag(R.id.artwork_identity, key);
        Entry entry = memory.get(key);
        String url = entry == null ? "" : entry.image(false, false);
        if (!url.isEmpty())
        {
            PosterCache.loadSelected(view, url, source);
            return;
        }
        PosterCache.showCached(view, source);
        WeakReference<ImageView> reference = new WeakReference<>(view);
        Context context = view.getContext().getApplicationContext();
        try
        {
            // The disk read runs off the main thread. Any error leaves stored null, so the source
            // image is used.
            worker.execute(() ->
            {
                Entry cached = null;
                try
                {
                    cached = read(new File(new File(context.getCacheDir(),
                        "artwork-metadata"), digest(key) + ".json"));
                } catch (Exception ignored) {}
                Entry stored = cached;
                main.post(() ->
                {
                    ImageView current = reference.get();
                    if (current == null || !current.isAttachedToWindow() ||
                        !key.equals(current.getTag(R.id.artwork_identity))) return;
                    String playbackUrl = stored == null ? "" : stored.image(false, false);
                    PosterCache.loadSelected(current, playbackUrl.isEmpty() ? source : playbackUrl,
                        playbackUrl.isEmpty() ? "" : source);
                });
            });
        }
        catch (RejectedExecutionException ignored)
                {
                // When the pool queue is full, the source image is shown straight away.
                PosterCache.loadSelected(view, source, "");
                }
    }

    /**
     * Fetches details JSON by relative path. The path must be one of three forms with an id of 1
     * to 10 digits starting non-zero, such as
     * "movie/603?language=zh-CN&append_to_response=credits"; anything else throws. The call is
     * deferred while paused, interrupted or cooling down.
     */
    static JSONObject metadata(String path) throws Exception
    {
        if (!path.matches(
            "(?:(?:movie|tv)/[1-9][0-9]{0,9}\\?language=zh-CN&append_to_response=credits|" +
            "person/[1-9][0-9]{0,9}/combined_credits\\?language=zh-CN)"))
            throw new IOException("metadata path");
        if (paused || Thread.currentThread().isInterrupted() ||
            SystemClock.elapsedRealtime() < cooldown)
            throw new IOException("metadata deferred");
        int endpoint = apiHost;
        try
        {
            return metadataHost(path, endpoint);
        }
        catch (ApiError e)
        {
            // ApiError is an IOException, so this earlier catch keeps a non-200 status out of the
            // backup-host retry below. Non-IO exceptions such as JSON errors also propagate
            // without a retry.
            throw e;
        }
        catch (IOException primary)
        {
            if (paused || Thread.currentThread().isInterrupted())
                throw primary;
            int backup = endpoint == 0 ? 1 : 0;
            JSONObject response = metadataHost(path, backup);
            apiHost = backup;
            return response;
        }
    }

    /**
     * Makes one request to the chosen host with a 1 MiB body cap. A 401, 403 or 429 status sets a
     * ten-minute cooldown, and any non-200 status throws ApiError.
     */
    private static JSONObject metadataHost(String path, int endpoint) throws Exception
    {
        String host = endpoint == 0 ? "https://api.tmdb.org" : "https://api.themoviedb.org";
        HttpURLConnection c = (HttpURLConnection)new URL(host + "/3/" + path).openConnection();
        // If the exchange is still running after 8 s, the scheduler thread disconnects it, which
        // makes the blocked call fail with an IOException.
        Future<?> deadline = deadlines.schedule(c::disconnect, 8, TimeUnit.SECONDS);
        try
        {
            // With redirects not followed, a 3xx status counts as non-200 and becomes an ApiError.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(4000);
            c.setReadTimeout(5000);
            c.setRequestProperty("Authorization", "Bearer " + EncodedValueHolder.encodedValue());
            c.setRequestProperty("Accept", "application/json");
            synchronized (ArtworkRepository.class)
            {
                DeviceRun.number("artworkApiRequests", ++requests);
            }
            int status = c.getResponseCode();
            if (status != 200)
            {
                if (status == 401 || status == 403 || status == 429)
                    synchronized (ArtworkRepository.class) { cooldown = SystemClock.elapsedRealtime() + 10 * 60 * 1000; }
                throw new ApiError();
            }
            return new JSONObject(new String(bytes(c.getInputStream(), 1048576),
                StandardCharsets.UTF_8));
        }
        finally
        {
            deadline.cancel(false);
            c.disconnect();
        }
    }

    /**
     * Lookups queued while paused return early and deliver null to their callers.
     */
    static void pause(boolean value)
    {
        paused = value;
    }

    /**
     * A fresh memory entry answers at once on the calling thread. Paused, cooling, empty titles
     * and titles over 120 chars get null at once, and everything else joins or starts a worker
     * lookup.
     */
    private static void request(Context context, String key, String title, String year,
                            boolean series, Callback callback)
    {
        Entry cached = memory.get(key);
        if (cached != null && cached.fresh())
        {
            hit();
            callback.ready(cached);
            return;
        }
        if (paused || SystemClock.elapsedRealtime() < cooldown ||
            title.isEmpty() || title.length() > 120)
        {
            callback.ready(null);
            return;
        }
        synchronized (waiting)
        {
            List<Callback> callbacks = waiting.get(key);
            if (callbacks != null)
            {
                // A key takes at most 16 waiting callers, so the 17th gets null immediately.
                if (callbacks.size() < 16) callbacks.add(callback);
                else callback.ready(null);
                return;
            }
            // At most 24 distinct keys are in flight, the same as the pool's queue capacity.
            if (waiting.size() >= 24)
            {
                callback.ready(null);
                return;
            }
            callbacks = new ArrayList<>();
            callbacks.add(callback);
            waiting.put(key, callbacks);
        }
        try
        {
            worker.execute(() ->
        {
            Entry result = null;
            try
            {
                if (paused) return;
                File dir = new File(context.getCacheDir(), "artwork-metadata");
                File file = new File(dir, digest(key) + ".json");
                result = read(file);
                // A fresh disk entry is promoted to memory, and a stale one falls through to a new
                // search.
                if (result != null && result.fresh())
                {
                    hit();
                    memory.put(key, result);
                    return;
                }
                // The cooldown may have begun after this task was queued. Taking this return after
                // a stale disk read delivers that stale entry to the callers.
                if (SystemClock.elapsedRealtime() < cooldown)
                    return;
                result = fetch(title, year, series);
                // Misses come back as id-0 entries and are cached too, so an unmatched title is
                // not searched again for two hours.
                if (result != null)
                {
                    memory.put(key, result);
                    save(dir, file, result);
                }
            }
            catch (Exception e)
            {
                DeviceRun.code("artworkErrorType", e.getClass().getSimpleName());
                // Back-dated so the empty failure entry stays fresh for only one minute.
                result = new Entry(System.currentTimeMillis() - (2 * 60 * 60 * 1000L - 60_000L), 0, "", "");
                // With at set 7,140,000 ms back, the age reaches the 7,200,000 ms miss limit after
                // 60 s. The entry is kept only in memory, never saved to disk.
                memory.put(key, result);
                synchronized (ArtworkRepository.class)
                {
                    // Only ever extends the cooldown, here to at least 30 s from now. Under the
                    // class lock, as the ten-minute cooldown is set.
                    cooldown = Math.max(cooldown, SystemClock.elapsedRealtime() + 30_000);
                    DeviceRun.number("artworkFailures", ++failures);
                }
            }
            finally
            {
                List<Callback> callbacks;
                synchronized (waiting)
                {
                    // The key is removed before callbacks run, so a later request starts over or
                    // finds the memory entry.
                    callbacks = waiting.remove(key);
                }
                if (callbacks != null)
                {
                    Entry ready = result;
                    main.post(() ->
                    {
                        for (Callback item : callbacks) item.ready(ready);
                    });
                }
            }
        });
        }
        catch (RejectedExecutionException ignored)
        {
            // Undoes the registration so a later request can try again, and reports null to this
            // caller.
            synchronized (waiting)
            {
                waiting.remove(key);
            }
            callback.ready(null);
        }
    }

    /**
     * Reports a database id. An explicit id from CinemaMetadata wins synchronously; otherwise the
     * artwork lookup's id is reported, or 0 when there is none.
     */
    static void resolve(Context context, MagnetSearch.Result result, MatchCallback callback)
    {
        boolean series = result.path.startsWith("tmdb:tv:") || ResourceMatch.series(result);
        long explicit = CinemaMetadata.explicitId(result);
        if (explicit > 0)
        {
            callback.ready(explicit, series);
            return;
        }
        String title = ResourceMatch.query(result);
        String year = DiscoverySource.year(result.detail);
        String key = (series ? "tv|" : "movie|") + ArtworkMatch.normal(title) + "|" + year;
        request(context.getApplicationContext(), key, title, year, series,
            entry -> callback.ready(entry == null ? 0 : entry.id, series));
    }

    /**
     * Uses the same host failover as metadata, but without the paused and interrupt checks before
     * the retry.
     */
    private static Entry fetch(String title, String year, boolean series) throws Exception
    {
        int endpoint = apiHost;
        try
        {
            return fetchHost(title, year, series, endpoint);
        }
        catch (ApiError e)
        {
            throw e;
        }
        catch (IOException primary)
        {
            int backup = endpoint == 0 ? 1 : 0;
            Entry entry = fetchHost(title, year, series, backup);
            apiHost = backup;
            return entry;
        }
    }

    /**
     * Searches by title; only movies get a year filter, e.g. "Alien", 1979 gives
     * /3/search/movie?language=zh-CN&include_adult=false&query=Alien&year=1979. The counters are
     * bumped before the request, so failed searches count too.
     */
    private static Entry fetchHost(String title, String year, boolean series, int endpoint)
        throws Exception
    {
        String host = endpoint == 0 ? "https://api.tmdb.org" : "https://api.themoviedb.org";
        String path = "/3/search/" + (series ? "tv" : "movie") + "?language=zh-CN" +
            "&include_adult=false&query=" + URLEncoder.encode(title, "UTF-8");
        if (!series && !year.isEmpty()) path += "&year=" + year;
        HttpURLConnection c = (HttpURLConnection)new URL(host + path).openConnection();
        long started = SystemClock.elapsedRealtime();
        Future<?> deadline = deadlines.schedule(c::disconnect, 8, TimeUnit.SECONDS);
        synchronized (ArtworkRepository.class)
        {
            DeviceRun.number("artworkApiRequests", ++requests);
            DeviceRun.number("artworkApiHost", endpoint);
            searches++;
        }
        try
        {
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(4000);
            c.setReadTimeout(5000);
            c.setRequestProperty("Authorization", "Bearer " + EncodedValueHolder.encodedValue());
            c.setRequestProperty("Accept", "application/json");
            int status = c.getResponseCode();
            DeviceRun.number("artworkHttp", status);
            if (status != 200)
            {
                if (status == 429 || status == 401 || status == 403)
                    synchronized (ArtworkRepository.class) { cooldown = SystemClock.elapsedRealtime() + 10 * 60 * 1000; }
                throw new ApiError();
            }
            // The body is capped at 256 KiB, and only the first 20 results are considered.
            String text = new String(bytes(c.getInputStream(), 262144), StandardCharsets.UTF_8);
            JSONArray results = new JSONObject(text).optJSONArray("results");
            if (results == null) throw new IOException("artwork response");
            List<ArtworkMatch.Candidate> candidates = new ArrayList<>();
            for (int i = 0; i < Math.min(results.length(), 20); i++)
            {
                JSONObject item = results.optJSONObject(i);
                // Adult items are skipped, and invalid image paths are blanked, so an Entry only
                // ever holds paths that imagePath accepted.
                if (item == null || item.optBoolean("adult", false)) continue;
                String poster = item.optString("poster_path", "");
                String backdrop = item.optString("backdrop_path", "");
                candidates.add(new ArtworkMatch.Candidate(item.optLong("id"),
                    item.optString(series ? "name" : "title"),
                    item.optString(series ? "original_name" : "original_title"),
                    DiscoverySource.year(item.optString(series ? "first_air_date" : "release_date")),
                    ArtworkMatch.imagePath(poster) ? poster : "",
                    ArtworkMatch.imagePath(backdrop) ? backdrop : ""));
            }
            ArtworkMatch.Candidate best = ArtworkMatch.select(title, year, series, candidates);
            // When no candidate is selected, a dated miss entry with id 0 is returned, and it
            // stays fresh for two hours.
            if (best == null)
                return new Entry(System.currentTimeMillis(), 0, "", "");
            synchronized (ArtworkRepository.class)
            {
                DeviceRun.number("artworkMatched", ++matched);
            }
            return new Entry(System.currentTimeMillis(), best.id, best.poster, best.backdrop);
        }
        finally
        {
            deadline.cancel(false);
            c.disconnect();
            synchronized (ArtworkRepository.class)
            {
                // The mean is totalMs divided by searches; for example, searches of 300, 500 and
                // 400 ms give 400. Math.max guards against a zero divisor.
                long elapsed = SystemClock.elapsedRealtime() - started;
                totalMs += elapsed;
                DeviceRun.number("artworkLastQueryMs", elapsed);
                DeviceRun.number("artworkMeanQueryMs", totalMs / Math.max(1, searches));
            }
        }
    }

    /**
     * Returns null for a missing file, one over 4096 bytes, unparsable JSON, or a missing "at" or
     * "id", and callers treat all of these as absent.
     */
    private static Entry read(File file)
    {
        try
        {
            if (!file.isFile() || file.length() > 4096) return null;
            JSONObject json = new JSONObject(new String(bytes(new FileInputStream(file), 4096),
                StandardCharsets.UTF_8));
            return new Entry(json.getLong("at"), json.getLong("id"),
                json.optString("poster"), json.optString("backdrop"));
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    /**
     * Synchronized so only one thread writes and prunes at a time. Errors are ignored, which
     * leaves only the memory copy.
     */
    private static synchronized void save(File dir, File file, Entry entry)
    {
        try
        {
            dir.mkdirs();
            JSONObject json = new JSONObject()
                .put("at", entry.at)
                .put("id", entry.id)
                .put("poster", entry.poster)
                .put("backdrop", entry.backdrop);
            byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
            // The data goes to a temp .part file and is then renamed onto the target, so a reader
            // never sees a half-written file. If the rename fails, the temp file is deleted and
            // the old file stays.
            File temp = File.createTempFile("artwork-", ".part", dir);
            try (FileOutputStream out = new FileOutputStream(temp))
            {
                out.write(data);
            }
            if (!temp.renameTo(file)) temp.delete();
            File[] files = dir.listFiles((ignored, name) -> name.endsWith(".json"));
            // Keeps at most 200 .json files and deletes the oldest by modification time; with 203
            // files, the 3 oldest go.
            if (files != null && files.length > 200)
            {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                for (int i = 0; i < files.length - 200; i++) files[i].delete();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Clears both tags, so a late callback or the delayed fallback finds no matching key and does
     * nothing.
     */
    static void release(ImageView view)
    {
        view.setTag(R.id.artwork_identity, null);
        view.setTag(null);
        view.setImageDrawable(null);
    }

    /**
     * Reads the whole stream and closes it. It throws as soon as the total would pass limit; with
     * a 4096 limit, 4000 bytes held plus 200 more fails.
     */
    private static byte[] bytes(InputStream input, int limit) throws IOException
    {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream())
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                if (out.size() + read > limit) throw new IOException("artwork response limit");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Gives 64 lowercase hex characters of SHA-256, so any title key becomes a fixed-length file
     * name.
     */
    private static String digest(String value) throws Exception
    {
        StringBuilder out = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(StandardCharsets.UTF_8)))
            out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * Marks a non-200 response; fetch and metadata rethrow it without trying the other host.
     */
    private static final class ApiError extends IOException
    {
        ApiError()
        {
            super("artwork unavailable");
        }
    }
}
