/*
 * Runs a one-shot end-to-end SeedHub search self-test as a started service and persists a JSON
 * report through SearchSelfTest. The same search, film, version and magnet chain is tried first
 * over plain HttpURLConnection, then over Cronet after initialising it. The report is saved at
 * each phase, from a crash handler and from a 70-second watchdog, so an interrupted run still
 * leaves its last known state.
 */
package local.zidooprobe;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class SearchProbeService extends Service {
    /**
     * Set for the whole run. Start commands that arrive meanwhile are ignored.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running.compareAndSet(false, true)) return START_NOT_STICKY;
        // A null intent gives "unknown", while a missing extra leaves run null.
        String run = intent == null ? "unknown" : intent.getStringExtra("run");
        new Thread(() -> execute(run), "search-matrix").start();
        return START_NOT_STICKY;
    }

    private void execute(String run) {
        JSONObject result = new JSONObject();
        long started = SystemClock.elapsedRealtime();
        // The crash handler and the watchdog belong to this run: both end with it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Handler watchdog = new Handler(Looper.getMainLooper());
        try {
            result.put("run", run).put("version", "0.10.15")
                    .put("state", "RUNNING").put("phase", "JAVA");
            SearchSelfTest.save(this, result);
            // Records the crash in the report, then hands it to the handler that was installed
            // before.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    result.put("state", "COMPONENT_ERROR").put("error", diagnostic(throwable));
                    SearchSelfTest.save(this, result);
                } catch (Exception ignored) {
                }
                if (previous != null) previous.uncaughtException(thread, throwable);
            });
            // If the run is still active after 70 s, it saves TIMEOUT and kills the whole process
            // rather than waiting on blocked network calls.
            watchdog.postDelayed(() -> {
                if (!running.get()) return;
                try {
                    result.put("state", "TIMEOUT");
                    SearchSelfTest.save(this, result);
                } catch (Exception ignored) {
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }, 70_000);
            // The Java probe's outcome is stored only as data. The overall state depends on the
            // Cronet probe alone.
            result.put("java", probe(new SearchHttp()));
            result.put("phase", "CRONET_INIT");
            SearchSelfTest.save(this, result);
            CronetTransport.initialize(this);
            result.put("phase", "CRONET_SEARCH");
            SearchSelfTest.save(this, result);
            JSONObject cronet = probe(new SearchHttp(CronetTransport::open));
            result.put("cronet", cronet);
            result.put("state", cronet.optBoolean("passed") ? "PASS" : "SOURCE_UNAVAILABLE");
            // commit writes synchronously, so the flag is on disk before the service stops.
            getSharedPreferences("public_search_test", MODE_PRIVATE)
                    .edit().putBoolean("cronet_verified", cronet.optBoolean("passed")).commit();
        } catch (Throwable error) {
            try {
                result.put("state", "COMPONENT_ERROR").put("error", diagnostic(error));
            } catch (Exception ignored) {
            }
        }
        try {
            result.put("elapsedMs", SystemClock.elapsedRealtime() - started);
        } catch (Exception ignored) {
        }
        SearchSelfTest.save(this, result);
        // The watchdog is removed and the handler restored before running is cleared, so a later
        // run starts without stale hooks.
        watchdog.removeCallbacksAndMessages(null);
        Thread.setDefaultUncaughtExceptionHandler(previous);
        running.set(false);
        stopSelf();
    }

    /**
     * Each step uses the first item of the previous one. An empty list or any exception marks the
     * probe as failed with a diagnostic.
     */
    private JSONObject probe(SearchHttp http) {
        JSONObject result = new JSONObject();
        long started = SystemClock.elapsedRealtime();
        // try-with-resources closes the SearchHttp even when a step throws.
        try (SearchHttp ignored = http) {
            List<MagnetSearch.Result> films = MagnetSearch.parseResults(http.fetch(
                    MagnetSearch.searchPath("流浪地球"), stage -> {}));
            if (films.isEmpty()) throw new IOException("NO_FILMS");
            result.put("films", films.size());
            List<MagnetSearch.Result> versions = MagnetSearch.parseResources(
                    http.fetch(films.get(0).path, stage -> {}));
            if (versions.isEmpty()) throw new IOException("NO_VERSIONS");
            result.put("versions", versions.size());
            MagnetSearch.parseMagnet(http.fetch(versions.get(0).path, stage -> {}));
            result.put("magnetValid", true).put("passed", true);
        } catch (Throwable error) {
            try {
                result.put("passed", false).put("error", diagnostic(error));
            } catch (Exception ignored) {
            }
        }
        try {
            result.put("elapsedMs", SystemClock.elapsedRealtime() - started);
        } catch (Exception ignored) {
        }
        return result;
    }

    private static String diagnostic(Throwable error) {
        // URLs are masked, and a null message becomes the text "null".
        String message = String.valueOf(error.getMessage()).replaceAll("https?://[^ ]+", "[url]");
        String frame = error.getStackTrace().length == 0 ? "" : error.getStackTrace()[0].toString();
        String value = error.getClass().getSimpleName() + ": " + message + " at " + frame;
        // The class name, message and top stack frame are kept, cut to at most 1200 characters.
        return value.substring(0, Math.min(1200, value.length()));
    }
}
