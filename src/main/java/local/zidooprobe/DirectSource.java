/*
 * Fetches catalogue pages through one process-wide SourceRequestQueue that runs each query in a
 * new ExtraSourceBrowser. Its callbacks are adapted to one ExtraSourceBrowser.Result per call.
 * Each instance keeps at most one pending request. A generation counter drops results from
 * requests superseded by a later fetch or cancel, or arriving after the activity is destroyed.
 * Request counts, cache hits and timings go to DeviceRun.
 */
package local.zidooprobe;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class DirectSource {
    private final Activity activity;
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static long requests;
    private static long hits;
    /**
     * The queue is built from a clock, a scheduler that posts to the main looper and returns a
     * canceller, and a loader. The loader opens a browser per query and returns its close as the
     * cancel action.
     */
    private static final SourceRequestQueue<Activity> queue =
            new SourceRequestQueue<>(
                    SystemClock::elapsedRealtime,
                    (action, delay) -> {
                        main.postDelayed(action, delay);
                        return () -> main.removeCallbacks(action);
                    },
                    (activity, query, completion) -> {
                        ExtraSourceBrowser browser = new ExtraSourceBrowser(activity);
                        DeviceRun.number("extraDirectRequests", ++requests);
                        browser.fetch(query, new ExtraSourceBrowser.Result() {
                            @Override
                            public void success(String body) {
                                // Bodies loaded here are always reported as not cached; a cached
                                // result comes from the queue itself.
                                completion.success(body, false);
                            }

                            @Override
                            public void failure(String reason) {
                                completion.failure();
                            }
                        });
                        return browser::close;
                    });
    private SourceRequestQueue.Cancel pending;
    private int generation;

    DirectSource(Activity activity) {
        this.activity = activity;
    }

    void fetch(String target, ExtraSourceBrowser.Result result) {
        fetch(target, result, false);
    }

    void fetch(String target, ExtraSourceBrowser.Result result, boolean fresh) {
        // With fresh set, the queue is told to invalidate the target before fetching.
        if (fresh) queue.invalidate(target);
        cancel();
        // Captured after cancel has bumped the counter, so only callbacks of this request match
        // it.
        int run = generation;
        long start = SystemClock.elapsedRealtime();
        DeviceRun.code("extraTransport", "DEVICE_DIRECT");
        pending = queue.fetch(activity, target, new SourceRequestQueue.Callback() {
            @Override
            public void success(String body, boolean cached) {
                if (run != generation || activity.isDestroyed()) return;
                DeviceRun.flag("extraSearchConnected", true);
                DeviceRun.flag("extraCacheHit", cached);
                DeviceRun.number("extraRequestMs",
                        SystemClock.elapsedRealtime() - start);
                if (cached) {
                    DeviceRun.number("extraCacheHits",
                            ++hits);
                }
                result.success(body);
            }

            @Override
            public void failure() {
                if (run != generation
                        || activity.isDestroyed()) return;
                DeviceRun.flag("extraSearchConnected", false);
                result.failure("部分资源暂未连接，请稍后重试");
            }
        });
    }

    void cancel() {
        // The counter rises even when nothing is pending, so any late callback from an earlier
        // request is ignored.
        generation += 1;
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
    }

    void close() {
        cancel();
    }
}
