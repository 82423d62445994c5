/*
 * Keeps a small JSON status report in the app cache directory and serves it over a short-lived
 * HTTP listener. start runs at most once per process: it starts the listener thread, then, unless
 * preferences show this version already ran, writes a STARTING report and launches
 * SearchProbeService with a fresh run id. save replaces the report through a temporary file, and
 * read returns the file text or a fixed marker string, which the listener sends for each GET
 * /status.
 */
package local.zidooprobe;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class SearchSelfTest {
    /**
     * Report name inside getCacheDir, shared by read and save; save writes to this name plus .new
     * first.
     */
    static final String FILE = "public-search-status-v2";
    /**
     * Set by the first start call, so later calls in the same process return before opening a
     * second listener on the same port.
     */
    private static final AtomicBoolean started = new AtomicBoolean();

    /**
     * Returns REPORT_NOT_AVAILABLE when the file is missing or unreadable; the listener sends
     * either result as the response body.
     */
    static String read(Context context) {
        try (InputStream in = new FileInputStream(new File(context.getCacheDir(), FILE))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            for (int read; (read = in.read(buffer)) != -1; ) {
                // With 2048-byte reads, a 16384-byte file passes, while one more byte returns
                // REPORT_TOO_LARGE instead of a partial document.
                if (out.size() + read > 16_384) return "REPORT_TOO_LARGE";
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException ignored) {
            return "REPORT_NOT_AVAILABLE";
        }
    }

    /**
     * Synchronized so two callers never write the same .new file at once; the write and fsync
     * finish before the rename, so read sees the old report or the whole new one.
     */
    static synchronized void save(Context context, JSONObject state) {
        File target = new File(context.getCacheDir(), FILE);
        File temporary = new File(context.getCacheDir(), FILE + ".new");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(state.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        } catch (IOException exception) {
            Log.e("SearchProbe", "Cannot store public test report", exception);
            return;
        }
        // On a failed rename the previous report stays in place and the .new file is left behind.
        if (!temporary.renameTo(target)) {
            Log.e("SearchProbe", "Cannot store public test report", new IOException(
                    "atomic report rename failed"));
        }
    }

    static void start(Context context) {
        if (!started.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        // Serves the stored report at GET /status on the LAN address for six minutes.
        Thread diagnostic = new Thread(() -> {
            long listenerDeadline;
            // Binds only to the PhoneInput.lanAddress address with a backlog of two; a bind
            // failure ends the thread through the outer catch.
            try (ServerSocket server = new ServerSocket(
                    18941, 2, PhoneInput.lanAddress())) {
                // The accept timeout throws SocketTimeoutException, an IOException swallowed by
                // the inner catch, so the loop rechecks the deadline at least once a second while
                // idle.
                server.setSoTimeout(1000);
                listenerDeadline = SystemClock.elapsedRealtime() + 360_000L;
                while (SystemClock.elapsedRealtime() < listenerDeadline) {
                    try (Socket client = server.accept()) {
                        // A client that sends no request line within 1.5 seconds is closed without
                        // a reply.
                        client.setSoTimeout(1500);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                client.getInputStream(), StandardCharsets.US_ASCII));
                        String first = reader.readLine();
                        // Only an exact request line matches; query strings, other paths or
                        // methods get 404, and headers after the first line are never read.
                        boolean ok = "GET /status HTTP/1.1".equals(first) ||
                                "GET /status HTTP/1.0".equals(first);
                        byte[] body = (ok ? read(app) : "Not found")
                                .getBytes(StandardCharsets.UTF_8);
                        String status = ok ? "200 OK" : "404 Not Found";
                        // Content-Length is the UTF-8 byte count of the body, and each connection
                        // carries one response before the socket closes.
                        client.getOutputStream().write((
                                "HTTP/1.1 " + status + "\r\n" +
                                "Content-Type: application/json; charset=utf-8\r\n" +
                                "Cache-Control: no-store\r\nContent-Length: " + body.length +
                                "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        client.getOutputStream().write(body);
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException exception) {
                Log.e("SearchProbe", "Diagnostic listener unavailable", exception);
            }
        }, "public-search-status");
        diagnostic.start();
        SharedPreferences prefs = app.getSharedPreferences("public_search_test", Context.MODE_PRIVATE);
        // The version is stored only after startService succeeds, so a failed launch is retried on
        // the next process start, while a success is not repeated until this version string
        // changes.
        if ("0.10.15".equals(prefs.getString("version", ""))) return;
        String run = UUID.randomUUID().toString();
        JSONObject state = new JSONObject();
        try {
            state.put("run", run).put("version", "0.10.15")
                    .put("state", "STARTING").put("startedAt", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        // Saved before the service starts, so the listener has a report to serve even if
        // startService throws.
        save(app, state);
        try {
            app.startService(new Intent(app, SearchProbeService.class)
                    .putExtra("run", run));
            prefs.edit().putString("version", "0.10.15").apply();
        } catch (RuntimeException exception) {
            try {
                // Records only the exception class name, overwriting the STARTING state in the
                // same report.
                state.put("state", "START_FAILED")
                        .put("error", exception.getClass().getSimpleName());
            } catch (Exception ignored) {
            }
            save(app, state);
        }
    }
}
