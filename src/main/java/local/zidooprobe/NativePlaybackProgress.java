/*
 * Polls a local player status endpoint to learn the duration of the video playing at a given
 * session path. start replaces any earlier poller, resets state and schedules checks 2 seconds
 * later, then every 15 seconds; duration() returns 0 until a value is accepted. Polling ends after
 * three misses in a row, or at once on stop().
 */
package local.zidooprobe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class NativePlaybackProgress {
    /**
     * The executor's identity also serves as the token that running tasks compare against.
     */
    private volatile ScheduledExecutorService worker;
    private volatile long duration;
    private int misses;
    long duration() { return duration; }

    synchronized void start(String sessionPath) {
        stop();
        duration = 0;
        misses = 0;
        worker = Executors.newSingleThreadScheduledExecutor();
        // A task from a replaced worker sees current != worker and ends without counting a miss
        // or writing duration.
        ScheduledExecutorService current = worker;
        // With a fixed delay, the next check waits 15 seconds after the previous one ends, so
        // checks never overlap.
        current.scheduleWithFixedDelay(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(
                        "http://127.0.0.1:9529/ZidooVideoPlay/getPlayStatus")
                        .openConnection(Proxy.NO_PROXY);
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(1500);
                connection.setInstanceFollowRedirects(false);
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (output.size() + count > 65536) throw new IOException();
                        output.write(buffer, 0, count);
                    }
                    // A body that is not JSON throws and is counted as a miss.
                    JSONObject video = new JSONObject(output.toString("UTF-8")).optJSONObject("video");
                    if (current != worker) return;
                    if (video == null || !PlayerSessionPath.matches(
                            sessionPath, video.optString("path"))) {
                        misses++;
                    } else {
                        // A missing duration gives 0 and fails the range check, but the path match
                        // still resets misses.
                        long parsed = video.optLong("duration");
                        if (parsed > 0 && parsed <= 86_400_000L) {
                            duration = parsed;
                            DeviceRun.flag("nativeDurationConfirmed", true);
                        }
                        misses = 0;
                    }
                }
            } catch (Exception ignored) {
                if (current == worker) misses++;
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Give up polling after three consecutive failed or unmatched checks
            if (misses >= 3) current.shutdown();
        }, 2, 15, TimeUnit.SECONDS);
    }
    synchronized void stop() {
        if (worker != null) {
            // Setting worker to null makes a task that is still running see current != worker.
            worker.shutdownNow();
            worker = null;
        }
    }
}
