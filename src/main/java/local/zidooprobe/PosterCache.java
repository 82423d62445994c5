/*
 * Loads poster images into ImageViews from three tiers: an in-memory LRU of decoded bitmaps, a
 * disk cache named by SHA-256, and an HTTPS download on a two-thread pool. Requests for one URL
 * are merged in the waiting map: the caller's thread creates the entry and the worker's finally
 * block removes it, so each queued view is answered once on the main thread. A view's tag holds
 * the URL it currently wants, and both the worker and the main-thread delivery check it to skip
 * recycled views. While paused, only selected requests start or keep downloading, and counters are
 * reported through DeviceRun.
 */
package local.zidooprobe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PosterCache {
    /**
     * Two threads cap concurrent downloads and decodes; other tasks wait in the pool's queue.
     */
    private static final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * The budget is in bytes because sizeOf charges each bitmap its allocation size, so 20 MiB
     * holds about five 1000x1000 ARGB_8888 bitmaps at 4 MB each. Keys are the URLs callers pass,
     * not the resolved ones.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20 * 1024 * 1024) {
        @Override
        protected int sizeOf(String k, Bitmap v) { return v.getAllocationByteCount(); }
    };
    /**
     * A key is present exactly while a worker task for that URL is in flight; guarded by its own
     * monitor.
     */
    private static final Map<String, List<Target>> waiting = new HashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    static void load(ImageView view, String url) { load(view, url, ""); }
    static void load(ImageView view, String url, String fallbackUrl) {
        load(view, url, fallbackUrl, false);
    }
    static void loadSelected(ImageView view, String url, String fallbackUrl) {
        load(view, url, fallbackUrl, true);
    }
    /**
     * While paused, non-selected loads are dropped rather than deferred, so nothing re-queues them
     * when the flag clears.
     */
    static void pause(boolean value) { paused = value; ArtworkRepository.pause(value); }
    /**
     * The tag is set before the empty check, so passing null or empty also stops any pending
     * delivery of an older URL to this view.
     */
    static boolean showCached(ImageView view, String value) {
        view.setTag(value);
        if (value == null || value.isEmpty()) return false;
        Bitmap hit = cache.get(value);
        if (hit == null) return false;
        view.setImageBitmap(hit);
        synchronized (PosterCache.class) {
            DeviceRun.number("artworkImageMemoryHits", ++memoryHits);
        }
        return true;
    }
    private static void load(ImageView view, String url, String fallbackUrl, boolean selected) {
        if (url == null || url.isEmpty()) return;
        if (showCached(view, url)) return;
        synchronized (waiting) {
            List<Target> queued = waiting.get(url);
            if (queued != null) {
                // Duplicate requests join the running task, capped at 24 views; views past the cap
                // keep their new tag but get no delivery.
                if (queued.size() < 24) queued.add(new Target(view, fallbackUrl, selected));
                return;
            }
            // At most 40 distinct URLs are in flight; requests past that are dropped, not queued.
            if (waiting.size() >= 40 || (paused && !selected)) return;
            List<Target> fresh = new ArrayList<>();
            fresh.add(new Target(view, fallbackUrl, selected));
            waiting.put(url, fresh);
        }
        // Only the application context is captured, since the task needs just the cache directory
        // and transport setup.
        Context appContext = view.getContext().getApplicationContext();
        worker.execute(() -> {
            HttpURLConnection connection = null;
            Bitmap decoded = null;
            try {
                // The task may wait in the pool queue, so it re-checks that some view still wants
                // this URL; every early return still reaches finally, which clears the waiting
                // entry.
                if (paused && !selected(url)) return;
                if (!wanted(url)) return;
                final String requestUrl;
                // For the "hao:" prefix, the rest of the key is fetched through HaoHttp and the
                // response body yields the image URL via HaoSource.poster.
                if (url.startsWith("hao:")) {
                    CronetTransport.initialize(appContext);
                    try (HaoHttp transport = new HaoHttp(CronetTransport::open)) {
                        requestUrl = HaoSource.poster(HaoSource.body(transport.fetch(url.substring(4))));
                    }
                } else {
                    requestUrl = url;
                }
                URL parsedUrl = new URL(requestUrl);
                String host = parsedUrl.getHost();
                String path = parsedUrl.getPath();
                // True only for HTTPS on the default port to that one host with no user info or
                // query, a size segment of w500, w1280 or original, and a 10 to 80 character
                // alphanumeric file name; it raises the byte and decode limits and turns on
                // metrics.
                boolean tmdbTransform = "https".equals(parsedUrl.getProtocol()) && "image.tmdb.org".equals(host)
                        && parsedUrl.getUserInfo() == null
                        && (parsedUrl.getPort() == -1 || parsedUrl.getPort() == 443)
                        && parsedUrl.getQuery() == null
                        && path.matches("/t/p/(?:w500|w1280|original)/[A-Za-z0-9]{10,80}\\.(?:jpg|png|webp)");
                boolean trustedTransform = tmdbTransform || HaoSource.posterAllowed(requestUrl);
                // Other sources are only accepted from the known poster hosts over plain HTTPS
                boolean allowedHost = trustedTransform
                        || ("https".equals(parsedUrl.getProtocol())
                        && ("sh1.pcie.pppoe.top".equals(host) || "s.tutu.pm".equals(host))
                        && parsedUrl.getUserInfo() == null
                        && (parsedUrl.getPort() == -1 || parsedUrl.getPort() == 443));
                // URLs outside these rules end here, before any disk or network access.
                if (!allowedHost) return;
                // The same limit caps both an accepted disk file and a streamed download.
                int byteLimit = tmdbTransform ? 4 * 1024 * 1024 : 1024 * 1024;
                byte[] downloaded;
                File directory = new File(appContext.getCacheDir(), "posters");
                directory.mkdirs();
                // The disk name is the lowercase hex SHA-256 of the resolved URL, 64 characters
                // plus ".img"; a byte of -1 masks to 0xff and prints "ff".
                StringBuilder builder = new StringBuilder();
                for (byte value : MessageDigest.getInstance("SHA-256")
                        .digest(requestUrl.getBytes(StandardCharsets.UTF_8))) {
                    builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                File cachedFile = new File(directory, builder + ".img");
                // A cached file over the limit is ignored and the image is fetched again.
                if (cachedFile.isFile() && cachedFile.length() <= byteLimit) {
                    try (InputStream input = new FileInputStream(cachedFile); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                        downloaded = output.toByteArray();
                    }
                    // Touching the file marks it recently used for the oldest-first trimming in
                    // save.
                    cachedFile.setLastModified(System.currentTimeMillis());
                    if (tmdbTransform) {
                        synchronized (PosterCache.class) {
                            DeviceRun.number("artworkImageDiskHits", ++diskHits);
                        }
                    }
                } else {
                    long started = SystemClock.elapsedRealtime();
                    connection = (HttpURLConnection) parsedUrl.openConnection();
                    // Redirects are not followed, so a 3xx reply fails the 200 check and the
                    // download stays on the checked host.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(6000);
                    if (connection.getResponseCode() != 200) return;
                    try (ByteArrayOutputStream output = new ByteArrayOutputStream();
                         InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            // Pausing is checked per chunk, and passing the limit abandons the
                            // image instead of truncating it.
                            if (paused && !selected(url)) return;
                            if (output.size() + count > byteLimit) return;
                            output.write(buffer, 0, count);
                        }
                        downloaded = output.toByteArray();
                    }
                    long loadMs = SystemClock.elapsedRealtime() - started;
                    if (tmdbTransform) {
                        synchronized (PosterCache.class) {
                            networkLoads += 1;
                            networkBytes += downloaded.length;
                            networkMs += loadMs;
                            DeviceRun.number("artworkImageLoads", networkLoads);
                            DeviceRun.number("artworkImageBytes", networkBytes);
                            DeviceRun.number("artworkImageLastMs", loadMs);
                            // Integer mean, for example 900 ms over 4 loads gives 225.
                            DeviceRun.number("artworkImageMeanMs", networkMs / networkLoads);
                        }
                    }
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(downloaded, 0, downloaded.length, bounds);
                // The bounds pass reads only the header; unreadable data leaves the sizes below 1,
                // and either side above 20000 is rejected.
                if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 20000 || bounds.outHeight > 20000) return;
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
                // Longest decoded side: 1280 for w500 paths, 1920 for other matching paths, 720
                // for everything else.
                int decodeLimit = tmdbTransform
                        ? (parsedUrl.getPath().contains("/w500/") ? 1280 : 1920)
                        : 720;
                // Doubles the sample size until the longest side fits; a 3000 px side with limit
                // 720 goes 3000, 1500, 750, 375, ending at 8.
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > decodeLimit) {
                    options.inSampleSize *= 2;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(downloaded, 0, downloaded.length, options);
                if (bitmap == null) return;
                // Stored under the caller's URL so showCached hits with the same string.
                cache.put(url, bitmap);
                if (tmdbTransform) {
                    DeviceRun.number("artworkImageWidth", bitmap.getWidth());
                    DeviceRun.number("artworkImageHeight", bitmap.getHeight());
                    DeviceRun.number("artworkImageSourceWidth", bounds.outWidth);
                    DeviceRun.number("artworkImageSourceHeight", bounds.outHeight);
                }
                // Bytes reach disk only after a successful decode; a failed save is ignored
                // because the bitmap is already in memory.
                if (!cachedFile.isFile()) try { save(directory, cachedFile, downloaded); } catch (IOException ignored) {}
                decoded = bitmap;
            } catch (Exception ignored) {
            } catch (OutOfMemoryError ignored) {
                // Free the decoded posters so later loads have room
                cache.evictAll();
            } finally {
                // Removing the entry here is required, or later requests for the URL would only
                // join a list no task will ever deliver.
                if (connection != null) connection.disconnect();
                List<Target> targets;
                synchronized (waiting) {
                    targets = waiting.remove(url);
                }
                Bitmap loaded = decoded;
                // Delivery runs on the main thread and skips views that were collected, detached
                // or re-tagged; on failure the fallback is loaded once with an empty fallback of
                // its own, which ends the chain.
                if (targets != null) main.post(() -> {
                    for (Target target : targets) {
                        ImageView imageView = target.get();
                        if (imageView != null && imageView.isAttachedToWindow() && url.equals(imageView.getTag())) {
                            if (loaded != null) imageView.setImageBitmap(loaded);
                            else if (!target.fallback.isEmpty() && !target.fallback.equals(url))
                                load(imageView, target.fallback, "", target.selected);
                        }
                    }
                });
            }
        });
    }
    /**
     * Class-level locking serialises writes and trimming across workers; writing to a temp file
     * and renaming keeps partial data from ever appearing as an .img file.
     */
    private static synchronized void save(File directory, File file, byte[] data) throws IOException {
        File temporary = File.createTempFile("poster-", ".part", directory);
        try (FileOutputStream output = new FileOutputStream(temporary)) { output.write(data); }
        if (!temporary.renameTo(file)) temporary.delete();
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".img"));
        if (files == null) return;
        // Oldest files are deleted first until the total is at most 100 MiB; a failed delete
        // leaves the total unchanged, so trimming moves on to the next file.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = 0; for (File item : files) total += item.length();
        for (File item : files) if (total > 100 * 1024 * 1024) {
            long length = item.length();
            if (item.delete()) total -= length;
        }
    }
    /**
     * Weak references let pending requests avoid keeping discarded views alive.
     */
    private static final class Target extends WeakReference<ImageView> {
        final String fallback;
        final boolean selected;
        Target(ImageView view, String fallbackUrl, boolean selectedImage) {
            super(view);
            fallback = fallbackUrl;
            selected = selectedImage;
        }
    }
    /**
     * True when a selected target's view still tags this URL; this lets its download continue
     * while paused.
     */
    private static boolean selected(String url) {
        synchronized (waiting) {
            List<Target> targets = waiting.get(url);
            if (targets == null) return false;
            for (Target target : targets) {
                ImageView view = target.get();
                if (target.selected && view != null && url.equals(view.getTag())) return true;
            }
            return false;
        }
    }
    /**
     * True when any live target still tags this URL; without one the task skips its work.
     */
    private static boolean wanted(String url) {
        synchronized (waiting) {
            List<Target> targets = waiting.get(url);
            if (targets == null) return false;
            for (Target target : targets) {
                ImageView view = target.get();
                if (view != null && url.equals(view.getTag())) return true;
            }
            return false;
        }
    }
    /**
     * Volatile because pause writes it on the caller's thread while workers read it outside any
     * lock.
     */
    private static volatile boolean paused;
    /**
     * The counters below are only changed under the PosterCache class lock.
     */
    private static long memoryHits;
    private static long diskHits;
    private static long networkLoads;
    private static long networkBytes;
    private static long networkMs;
}
