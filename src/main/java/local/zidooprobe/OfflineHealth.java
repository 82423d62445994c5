/*
 * Runs a short-lived local diagnostic service. `arm` opens a ten-minute window. `start` then
 * launches two threads: one serves HTTP on port 18942 of the LAN address for six minutes, and the
 * other runs `probe` once to build a JSON status report. `probe` publishes the report through
 * `save` after each phase, so `/status` readers see progress and then the final result. A
 * `/preview` request asks the main thread to draw the newest tracked dialog, or else the last
 * captured view, and returns it as a PNG.
 */
package local.zidooprobe;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfflineHealth {
    /**
     * Set by the `compareAndSet` in `start` and cleared only when the server thread exits. This
     * allows one server at a time, and `requestedPreview` uses it to stop drawing once serving
     * ends.
     */
    private static final AtomicBoolean started = new AtomicBoolean();
    /**
     * Holds the whole report as a string, replaced in one assignment by `save`. Readers on the
     * server thread therefore always parse a complete document.
     */
    private static volatile String report = "{\"state\":\"STARTING\"}";
    /**
     * Zero until `arm` runs, so an earlier `start` returns at once because elapsedRealtime is
     * never below zero.
     */
    private static volatile long supportUntil;
    private static volatile WeakReference<View> latest = new WeakReference<>(null);
    private static final ArrayList<View> overlays = new ArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Opens a window of 10*60*1000 = 600000 ms. Within it, a later `start` can reopen the server
     * after the six-minute loop ends.
     */
    static void arm(Context context) {
        supportUntil = SystemClock.elapsedRealtime() + 10 * 60 * 1000L;
        start(context);
    }

    static void capture(View content) {
        latest = new WeakReference<>(content);
    }

    /**
     * Every exit, whether the NO_LOGIN return, an exception or success, passes through `finally`.
     * That block clears the cookie, adds `elapsedMs` and saves, so the last published report is
     * always final.
     */
    private static void probe(Context context) {
        JSONObject result = new JSONObject();
        Cloud115Client cloud = new Cloud115Client();
        long startedAt = SystemClock.elapsedRealtime();
        try {
            result.put("edition", "zidoo").put("version", "0.10.15")
                    .put("state", "RUNNING").put("phase", "READ_LOCAL_LOGIN");
            // Published before the package queries, so a hang or failure there still leaves
            // READ_LOCAL_LOGIN visible.
            save(result);
            PackageManager packages = context.getPackageManager();
            Intent launch = packages.getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                ResolveInfo resolved = packages.resolveActivity(launch, 0);
                // These three booleans check the launcher label against `app_name`, the entry
                // class against DeepSpaceLauncher, and whether the icon is a bitmap. All three are
                // omitted when no launch intent exists.
                result.put("launcherNameCurrent", resolved != null && context.getString(R.string.app_name)
                                .contentEquals(resolved.loadLabel(packages)))
                        .put("launcherEntryCurrent", launch.getComponent() != null && launch.getComponent()
                                .getClassName().equals("local.zidooprobe.DeepSpaceLauncher"))
                        .put("launcherBitmapIcon", resolved != null
                                && resolved.loadIcon(packages) instanceof BitmapDrawable);
            }
            result.put("build", packages.getPackageInfo(context.getPackageName(), 0).versionCode);
            save(result);
            cloud.setCookie(new AccountStore(context).read());
            result.put("hasLogin", cloud.loggedIn());
            if (!cloud.loggedIn()) {
                result.put("state", "NO_LOGIN");
                return;
            }
            // This value is the key prefix for receipts. When it is empty, the check below skips
            // every entry, so all counts stay zero.
            String receiptUser = cloud.resumeKey("0");
            SharedPreferences receipts = context.getSharedPreferences("offline_receipts", Context.MODE_PRIVATE);
            int pending = 0;
            int accepted = 0;
            int ready = 0;
            // Only keys of the form `user:` plus anything are counted. For example, key "u:x" with
            // value "ready:abc" increments `ready`; values other than pending, accepted or a
            // `ready:` prefix are ignored.
            for (Map.Entry<String, ?> entry : receipts.getAll().entrySet()) {
                if (receiptUser.isEmpty() || !entry.getKey().startsWith(receiptUser + ":")) continue;
                String value = String.valueOf(entry.getValue());
                if (value.equals("pending")) pending++;
                else if (value.equals("accepted")) accepted++;
                else if (value.startsWith("ready:")) ready++;
            }
            result.put("pendingReceipts", pending).put("acceptedReceipts", accepted)
                    .put("readyReceipts", ready)
                    .put("hasSavedTarget", OfflineFlow.validHash(receipts.getString("watch:" + receiptUser, "")))
                    .put("phase", "LOCAL_REPORT").put("diagnosticCloudRequests", 0)
                    .put("state", "PASS");
        } catch (Exception failure) {
            // A `JSONException` here is swallowed, so `finally` still saves whatever state was
            // already written.
            try {
                result.put("state", "FAILED").put("errorType", failure.getClass().getSimpleName());
                if (failure instanceof Cloud115Client.ApiFailure) {
                    result.put("apiCode", ((Cloud115Client.ApiFailure) failure).code);
                }
                if (failure instanceof Cloud115Client.HttpFailure) {
                    result.put("httpCode", ((Cloud115Client.HttpFailure) failure).code);
                }
            } catch (JSONException ignored) {
            }
        } finally {
            cloud.setCookie("");
            try { result.put("elapsedMs", SystemClock.elapsedRealtime() - startedAt); }
            catch (JSONException ignored) {}
            save(result);
        }
    }

    private static String type(Object value) {
        if (value == null) return "missing";
        if (value == JSONObject.NULL) return "null";
        if (value instanceof JSONArray) return "array";
        if (value instanceof JSONObject) return "object";
        if (value instanceof Number) return "number";
        if (value instanceof Boolean) return "boolean";
        return "string";
    }

    /**
     * Adds the current `DeviceRun` snapshot at read time. If the stored report does not parse, the
     * raw string is returned unchanged.
     */
    static String read() {
        try {
            return new JSONObject(report).put("execution", DeviceRun.snapshot()).toString();
        } catch (JSONException ignored) {
            return report;
        }
    }

    /**
     * Called on the server thread. It returns an empty array on timeout, interruption, an unusable
     * view or a draw failure, and the server turns an empty array into a 404.
     */
    private static byte[] requestedPreview() {
        AtomicReference<Bitmap> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean abandoned = new AtomicBoolean();
        main.post(() -> {
            try {
                if (abandoned.get() || !started.get()) return;
                ArrayList<View> roots = overlays;
                // The newest tracked dialog wins over the captured content view.
                View content = roots.isEmpty()
                        ? latest.get() : roots.get(roots.size() - 1);
                if (content == null || !content.hasWindowFocus() || !content.isAttachedToWindow()
                        || content.getWidth() < 1 || content.getHeight() < 1) return;
                long drawStartedAt = SystemClock.elapsedRealtime();
                // Width is capped at 1280. For example, a 1920x1080 view gives a scale of 0.6667
                // and a 1280x720 bitmap, while narrower views are drawn 1:1. `Math.max(1, ...)`
                // keeps a very thin view from producing a zero dimension.
                float scale = Math.min(1f, 1280f / content.getWidth());
                Bitmap frame = Bitmap.createBitmap(Math.max(1, (int) (content.getWidth() * scale)),
                        Math.max(1, (int) (content.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                try {
                    Canvas canvas = new Canvas(frame);
                    canvas.scale(scale, scale);
                    content.draw(canvas);
                    result.set(frame);
                    // If the waiter gave up during the draw, it has already emptied `result`, so
                    // this side recycles the frame. Both sides use `getAndSet(null)`, so exactly
                    // one of them recycles it.
                    if (abandoned.get()) {
                        Bitmap lost = result.getAndSet(null);
                        if (lost != null) lost.recycle();
                    }
                    DeviceRun.number("previewDrawMs", SystemClock.elapsedRealtime() - drawStartedAt);
                } catch (RuntimeException ignored) { frame.recycle(); }
            } finally {
                done.countDown();
            }
        });
        boolean ready = false;
        try {
            ready = done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag; `ready` stays false, so the timeout path runs.
            Thread.currentThread().interrupt();
        }
        if (!ready) {
            abandoned.set(true);
            Bitmap late = result.getAndSet(null);
            if (late != null) late.recycle();
            return new byte[0];
        }
        Bitmap frame = result.getAndSet(null);
        if (frame == null) return new byte[0];
        try {
            long encodeStartedAt = SystemClock.elapsedRealtime();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.PNG, 100, output);
            DeviceRun.number("previewEncodeMs", SystemClock.elapsedRealtime() - encodeStartedAt);
            // Encoding runs on the calling thread; this flag records whether that was off the main
            // thread.
            DeviceRun.flag("previewEncodingOffMain", Looper.myLooper() != Looper.getMainLooper());
            return output.toByteArray();
        } finally {
            frame.recycle();
        }
    }

    private static void save(JSONObject result) {
        report = result.toString();
    }

    static void start(Context context) {
        // Does nothing outside the armed window or while a server is already running.
        if (SystemClock.elapsedRealtime() >= supportUntil) return;
        if (!started.compareAndSet(false, true)) return;
        DeviceRun.flag("previewOnDemand", true);
        Context application = context.getApplicationContext();
        new Thread(() -> {
            // The backlog is 2. The one-second accept timeout lets the loop recheck the six-minute
            // deadline even when no client connects.
            try (ServerSocket server = new ServerSocket(18942, 2,
                    PhoneInput.lanAddress())) {
                server.setSoTimeout(1000);
                long until = SystemClock.elapsedRealtime() + 6 * 60 * 1000L;
                while (SystemClock.elapsedRealtime() < until) {
                    try (Socket client = server.accept()) {
                        client.setSoTimeout(1500);
                        byte[] buffer = new byte[256];
                        // Only a single read of up to 256 bytes is examined, so the request line
                        // must arrive in the first packet.
                        int bytes = client.getInputStream().read(buffer);
                        String request = bytes < 0 ? "" : new String(buffer, 0, bytes, StandardCharsets.US_ASCII);
                        // Only these exact request lines match; anything else gets a 404 with body
                        // "{}".
                        boolean json = request.startsWith("GET /status HTTP/1.1\r\n")
                                || request.startsWith("GET /status HTTP/1.0\r\n");
                        boolean image = request.startsWith("GET /preview HTTP/1.1\r\n");
                        byte[] preview = image ? requestedPreview() : new byte[0];
                        // Parsed as `json || (image && ...)`. A preview with no frame is answered
                        // with a 404 and an empty image/png body.
                        boolean live = json || image && preview.length > 0;
                        byte[] body = image ? preview
                                : (live ? read() : "{}").getBytes(StandardCharsets.UTF_8);
                        client.getOutputStream().write(((live ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                                + "\r\nContent-Type: "
                                + (image ? "image/png" : "application/json; charset=utf-8")
                                + "\r\nCache-Control: no-store\r\nContent-Length: "
                                + body.length + "\r\nConnection: close\r\n\r\n")
                                .getBytes(StandardCharsets.US_ASCII));
                        client.getOutputStream().write(body);
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException ignored) {
            } finally {
                // Clearing this lets a later `start` within `supportUntil` reopen the server.
                started.set(false);
            }
        }, "offline-health-status").start();
        // Runs in parallel with the server, so early `/status` replies show the STARTING or
        // partial report.
        new Thread(() -> probe(application), "offline-health-read").start();
    }

    /**
     * If the same dialog is tracked twice, it gets two list entries and two listeners, and each
     * listener removes one entry on detach.
     */
    static void track(Dialog dialog) {
        View content = dialog.getWindow().getDecorView();
        overlays.add(content);
        content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attached) {}
            @Override public void onViewDetachedFromWindow(View detached) { overlays.remove(detached); }
        });
    }

}
