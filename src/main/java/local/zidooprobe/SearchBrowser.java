/*
 * Runs one SeedHub page fetch at a time on a worker thread and delivers its result, progress or
 * failure on the main thread. Each fetch first cancels the previous one and captures the current
 * generation. Every posted callback and the 20-second timeout compare against that generation, so
 * work from a superseded request is silently dropped.
 */
package local.zidooprobe;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

final class SearchBrowser {
    interface Result {
        void success(String html);

        void failure(String message);

        default void progress(String message) {}
    }

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Two threads, so a new request can start while an interrupted earlier task is still winding
     * down.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private Future<?> task;
    private volatile SearchHttp active;
    // Incremented on every cancel so callbacks of older requests are ignored.
    private volatile int generation;

    SearchBrowser(Activity activity) {
        this.activity = activity;
    }

    /**
     * Callbacks run on the main looper, and at most one of success or failure reaches the callback
     * per request.
     */
    void fetch(String path, Result callback) {
        cancel();
        int requestGeneration = generation;
        // The timeout cancels the request, which bumps the generation so a late result is ignored,
        // then reports failure.
        handler.postDelayed(() -> {
            if (requestGeneration != generation) return;
            cancel();
            callback.failure("SeedHub 请求超过 20 秒，来源暂不可用。不会自动打开网页继续等待。");
        }, 20000);
        task = worker.submit(() -> {
            SearchHttp http = null;
            try {
                CronetTransport.initialize(activity);
                http = new SearchHttp(CronetTransport::open);
                // Cronet setup can outlast a cancel, so the connection is dropped before it is
                // published as active.
                if (requestGeneration != generation) {
                    http.close();
                    return;
                }
                active = http;
                // Progress stages cross to the main thread and are discarded once the request is
                // superseded.
                String html = http.fetch(path, status -> handler.post(() -> {
                    if (requestGeneration == generation) callback.progress(status);
                }));
                handler.post(() -> {
                    if (requestGeneration != generation) return;
                    // Clears the pending timeout, and any queued progress posts, before delivering
                    // the result.
                    handler.removeCallbacksAndMessages(null);
                    active = null;
                    callback.success(html);
                });
            } catch (Throwable error) {
                // Known network failures map to fixed messages. A plain IOException keeps its own
                // message, while subclasses and other throwables report only their class name.
                String message = error instanceof UnknownHostException ? "芝度无法解析 sidhub.cc（DNS）"
                        : error instanceof SSLException ? "芝度与来源的 HTTPS 连接失败"
                        : error instanceof SocketTimeoutException ? "SeedHub 连接或读取超时"
                        : error.getClass() == IOException.class ? error.getMessage()
                        : "搜索组件未就绪：" + error.getClass().getSimpleName();
                handler.post(() -> {
                    if (requestGeneration != generation) return;
                    handler.removeCallbacksAndMessages(null);
                    active = null;
                    callback.failure(message);
                });
            } finally {
                // The connection is closed whether the fetch succeeded, failed or was abandoned.
                if (http != null) http.close();
            }
        });
    }

    /**
     * Safe to call with nothing running. The generation bump alone invalidates every outstanding
     * callback.
     */
    void cancel() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        SearchHttp http = active;
        active = null;
        Future<?> current = task;
        if (current != null) current.cancel(true);
        // Closing happens on a separate thread so the caller does not wait for the disconnect.
        if (http != null) new Thread(http::close, "search-cancel").start();
    }

    void close() {
        cancel();
        // Once the pool is shut down, later fetch calls fail at submit.
        worker.shutdownNow();
    }
}
