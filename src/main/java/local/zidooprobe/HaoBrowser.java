/*
 * Runs one Hao search or detail fetch at a time on a single background thread, using a new HaoHttp
 * over Cronet, and posts success or failure back to the main thread. Each start cancels the
 * earlier work and captures the generation; a 20-second main-thread timer fails the request if no
 * result arrives, and results from an older generation are dropped. close also shuts the worker
 * down.
 */
package local.zidooprobe;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class HaoBrowser {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Future<?> task;
    /**
     * Set by the worker and read by cancel on the caller's thread, so it is volatile.
     */
    private volatile HaoHttp active;
    private volatile int generation;

    interface Result {
        void success(String html);
        void failure();
    }

    HaoBrowser(Activity activity) {
        this.activity = activity;
    }

    void search(String keyword, Result result) {
        start(keyword, true, result);
    }

    void detail(String path, Result result) {
        start(path, false, result);
    }

    private void start(String input, boolean searchMode, Result result) {
        cancel();
        int current = generation;
        DeviceRun.code("haoState", searchMode ? "SEARCHING" : "DETAIL");
        // The timeout cancels first, so a later worker result finds a new generation and is
        // dropped.
        handler.postDelayed(() -> {
            if (current != generation) return;
            cancel();
            DeviceRun.code("haoState", "FAILED");
            result.failure();
        }, 20000);
        task = worker.submit(() -> {
            HaoHttp browser = null;
            try {
                CronetTransport.initialize(activity);
                browser = new HaoHttp(CronetTransport::open);
                // Checked after Cronet setup in case cancel ran meanwhile; the finally block still
                // closes the browser.
                if (current != generation) return;
                active = browser;
                String html = searchMode ? browser.search(input) : browser.fetch(input);
                handler.post(() -> {
                    if (current != generation) return;
                    // Removes the pending timeout so it cannot report a failure after this
                    // success.
                    handler.removeCallbacksAndMessages(null);
                    DeviceRun.code("haoState", "READY");
                    result.success(html);
                });
            } catch (Exception error) {
                handler.post(() -> {
                    if (current != generation) return;
                    handler.removeCallbacksAndMessages(null);
                    DeviceRun.code("haoState", "FAILED");
                    DeviceRun.code("haoErrorType", error.getClass().getSimpleName());
                    result.failure();
                });
            } finally {
                // The browser is closed here on the worker thread, and cancel may also close it
                // from another thread.
                if (browser != null) browser.close();
                active = null;
            }
        });
    }

    void cancel() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        Future<?> current = task;
        // cancel(true) interrupts the worker thread if the task is running.
        if (current != null) current.cancel(true);
        HaoHttp browser = active;
        active = null;
        // The close runs on a new thread, not the caller's.
        if (browser != null) new Thread(browser::close, "hao-cancel").start();
    }

    void close() {
        cancel();
        worker.shutdownNow();
    }
}
