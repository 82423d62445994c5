/*
 * Fetches metadata JSON off the main thread for detail pages and person credits, checking a
 * process-wide memory cache, then a disk cache, before calling ArtworkRepository.metadata. Every
 * public request first calls cancel(), which bumps generation; tasks, main-thread posts and read()
 * compare their token with it, so older requests stop or drop their results. Results reach
 * callbacks on the main looper through deliver(). A path that failed to fetch is not retried for a
 * minute.
 */
package local.zidooprobe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class CinemaMetadataRepository {
  /**
   * Compared against wall-clock time stored in the "at" field of each cached entry.
   */
  private static final long TTL =
      7 * DateUtils.DAY_IN_MILLIS;
  /**
   * Measured with elapsedRealtime, so wall-clock changes do not affect the retry delay.
   */
  private static final long FAILED_TTL = 60_000;
  private static final int MEMORY_LIMIT = 32;
  private static final int DISK_LIMIT = 48;
  /**
   * Static, so shared by every repository instance; with the default size of 1 per entry this
   * holds 32 bodies.
   */
  private static final LruCache<String, JSONObject>
      memory = new LruCache<>(MEMORY_LIMIT);
  private static final LruCache<String, Long>
      failures = new LruCache<>(MEMORY_LIMIT);

  interface DetailCallback {
    void ready(CinemaMetadata.Presentation value);
  }

  interface WorksCallback {
    void ready(List<CinemaMetadata.Work> values,
               boolean failed);
  }

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread with room for two waiting tasks; a further submit is rejected and dropped in
   * submit().
   */
  private final ThreadPoolExecutor worker =
      new ThreadPoolExecutor(1, 1, 20,
          TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(2));
  /**
   * Only the most recent future is kept, so cancel() interrupts just that one.
   */
  private Future<?> current;
  private volatile int generation;
  private boolean closed;

  CinemaMetadataRepository(Context context) {
    this.context = context.getApplicationContext();
  }

  /**
   * The token is checked again when the task starts, so queued work from an older request never
   * runs.
   */
  private void submit(int token, Runnable task) {
    try {
      current = worker.submit(() -> {
        if (token == generation && !closed) task.run();
      });
    } catch (RejectedExecutionException e) {
      // Queue full or executor shut down: the request is dropped.
    }
  }

  /**
   * Checked again on the main thread because a result can arrive after a newer request or close().
   */
  private void deliver(int token, Runnable ui) {
    main.post(() -> {
      if (token == generation && !closed) ui.run();
    });
  }

  /**
   * A missing "at" reads as 0 and a clock moved backwards gives a negative age; both count as
   * stale, as does an entry 8 days old.
   */
  private static boolean fresh(JSONObject value) {
    long age = value == null ? -1
        : System.currentTimeMillis()
            - value.optLong("at");
    return age >= 0 && age < TTL
        && value.optJSONObject("body") != null;
  }

  /**
   * Gives a 64-character hex file name, so query strings never appear in the cache file names.
   */
  private static String hash(String path) throws Exception {
    StringBuilder text = new StringBuilder();
    byte[] bytes = MessageDigest.getInstance("SHA-256")
        .digest(path.getBytes(StandardCharsets.UTF_8));
    for (byte item : bytes) {
      text.append(String.format(
          Locale.ROOT, "%02x", item & 0xff));
    }
    return text.toString();
  }

  /**
   * Closes the stream given to it and fails as soon as the total would pass limit instead of
   * buffering the whole input.
   */
  private static byte[] bytes(
      InputStream stream, int limit) throws IOException {
    try (stream; ByteArrayOutputStream output =
        new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = stream.read(buffer)) != -1) {
        if (output.size() + count > limit) {
          throw new IOException("metadata limit");
        }
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  /**
   * Order: memory, disk, cancellation check, failure delay, network, cancellation check, then
   * store in memory and on disk.
   */
  private JSONObject read(String path, int token)
      throws Exception {
    JSONObject cached = memory.get(path);
    if (fresh(cached)) return cached.getJSONObject("body");
    File folder = new File(context.getCacheDir(),
        "cinema-details-v1");
    File file = new File(folder, hash(path) + ".json");
    try {
      // Disk entries are capped at 1 MiB; a missing, oversized or corrupt file falls through to
      // the network.
      cached = new JSONObject(new String(bytes(
          new FileInputStream(file), 1_048_576),
          StandardCharsets.UTF_8));
      if (fresh(cached)) {
        memory.put(path, cached);
        return cached.getJSONObject("body");
      }
    } catch (Exception ignored) {
      // Network below supplies a complete replacement.
    }
    // Stops a cancelled request before it spends a network call.
    if (token != generation || Thread.currentThread()
        .isInterrupted()) {
      throw new InterruptedException();
    }
    Long at = failures.get(path);
    // Example: after a failure at time t, a read at t+30 s throws at once and one at t+61 s tries
    // the network again.
    if (at != null && SystemClock.elapsedRealtime()
        - at < FAILED_TTL) {
      throw new IOException("metadata retry deferred");
    }
    JSONObject body;
    try {
      body = ArtworkRepository.metadata(path);
    } catch (Exception e) {
      // A failure caused by cancellation is not remembered, so it does not delay the next real
      // request.
      if (token == generation && !Thread.currentThread()
          .isInterrupted()) {
        failures.put(path,
            SystemClock.elapsedRealtime());
      }
      throw e;
    }
    // A body fetched for an older request is dropped and not cached.
    if (token != generation
        || Thread.currentThread().isInterrupted()) {
      throw new InterruptedException();
    }
    failures.remove(path);
    cached = new JSONObject().put("at",
        System.currentTimeMillis()).put("body", body);
    memory.put(path, cached);
    try {
      folder.mkdirs();
      // Writing to a temp file and renaming it means read() never sees a half-written entry; if
      // the rename fails the temp file is removed.
      File temp = File.createTempFile("details-", ".part",
          folder);
      try (FileOutputStream output =
          new FileOutputStream(temp)) {
        output.write(cached.toString().getBytes(
            StandardCharsets.UTF_8));
      }
      if (!temp.renameTo(file)) temp.delete();
      File[] entries = folder.listFiles(
          (parent, name) -> name.endsWith(".json"));
      // Deletes the oldest files by modification time down to 48, e.g. 50 entries lose the two
      // oldest.
      if (entries != null && entries.length
          > DISK_LIMIT) {
        Arrays.sort(entries, Comparator.comparingLong(
            File::lastModified));
        for (int i = 0; i < entries.length
            - DISK_LIMIT; i++) entries[i].delete();
      }
    } catch (Exception ignored) {
      // A non-persistent result is still valid.
    }
    return body;
  }

  void cancel() {
    generation++;
    if (current != null) current.cancel(true);
    current = null;
    // Clearing the queue frees both slots so the next submit is accepted.
    worker.getQueue().clear();
  }

  void close() {
    // Set before cancel() so any task or post still running sees closed and skips its work.
    closed = true;
    cancel();
    worker.shutdownNow();
    main.removeCallbacksAndMessages(null);
  }

  void detail(MagnetSearch.Result movie,
              DetailCallback callback) {
    cancel();
    int token = generation;
    // resolve may answer later, so the token is checked again when the callback runs.
    ArtworkRepository.resolve(context, movie,
        (id, series) -> {
          if (closed || token != generation) return;
          if (id <= 0) {
            // No id means nothing to fetch; the callback gets null directly without going through
            // the worker.
            callback.ready(null);
            return;
          }
          submit(token, () -> {
            CinemaMetadata.Presentation result = null;
            try {
              JSONObject body = read((series ? "tv/" : "movie/")
                  + id + "?language=zh-CN"
                  + "&append_to_response=credits", token);
              // A mismatched body and any exception both end as a null presentation for the
              // callback.
              result = CinemaMetadata.presentation(body, id, series);
            } catch (Exception ignored) {
              // Artwork remains usable without enriched text.
            }
            CinemaMetadata.Presentation value = result;
            deliver(token, () -> callback.ready(value));
          });
        });
  }

  /**
   * Uses cast from the combined credits; failed tells the view to offer a retry instead of showing
   * an empty list.
   */
  void works(CinemaMetadata.Person person,
             WorksCallback callback) {
    cancel();
    int token = generation;
    submit(token, () -> {
      List<CinemaMetadata.Work> values = Collections.emptyList();
      boolean failed = true;
      try {
        JSONObject body = read("person/" + person.id
            + "/combined_credits?language=zh-CN", token);
        // A body without cast counts as a failure rather than as an empty result.
        if (!body.has("cast")) throw new IOException(
            "missing credits");
        values = CinemaMetadata.works(body);
        failed = false;
      } catch (Exception ignored) {
        // Empty but explicitly failed is rendered as retry.
      }
      List<CinemaMetadata.Work> result = values;
      boolean didFail = failed;
      deliver(token, () -> callback.ready(result, didFail));
    });
  }
}
