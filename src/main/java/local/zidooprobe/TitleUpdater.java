/*
 * Keeps title data fresh in the background while the activity is active. Every 15 seconds on the
 * main thread, step checks that the app is idle and no fetch is running. It then picks the due
 * source whose last attempt is oldest and hands one fetch to a single worker thread. The worker
 * merges the fetched titles through TitleLibrary and posts the outcome back, where finish records
 * success, cool-downs or the archive cursor in SharedPreferences. A generation counter ties each
 * fetch to its start, so pause, close and interrupt make stale results be dropped.
 */
package local.zidooprobe;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class TitleUpdater {
	private final Activity activity;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final BooleanSupplier idle;
	private final SharedPreferences prefs;
	private final Runnable tick = this::step;
	private volatile Closeable request;
	/**
	 * Volatile so that each bump made here is seen by the worker's token checks and by its merge
	 * cancel callback.
	 */
	private volatile int generation;
	private boolean active, running, closed;

	TitleUpdater(Activity activity, BooleanSupplier idle) {
		this.activity = activity;
		this.idle = idle;
		prefs = activity.getSharedPreferences("title_refresh", Activity.MODE_PRIVATE);
		TitleLibrary.prepare(activity);
	}

	void resume() {
		if (closed) return;
		active = true;
		schedule();
	}

	void pause() {
		active = false;
		main.removeCallbacks(tick);
		interrupt();
	}

	void close() {
		closed = true;
		pause();
		worker.shutdownNow();
	}

	// Bumping the generation makes any in-flight fetch discard its result.
	void interrupt() {
		generation += 1;
		Closeable target = request;
		// The in-flight request is closed on its own thread, so the caller of interrupt does not
		// wait on that close.
		if (target != null) new Thread(() -> {
			try { target.close(); } catch (Exception ignored) {}
		}, "title-cancel").start();
	}

	private void schedule() {
		main.removeCallbacks(tick);
		if (active && !closed) main.postDelayed(tick, 15_000);
	}

	private void step() {
		if (!active || closed) return;
		if (running || !idle.getAsBoolean()) {
			schedule();
			return;
		}
		long now = System.currentTimeMillis();
		boolean wikiCooling = TitleRefresh.cooling(prefs.getLong("failed:wiki", 0), now);
		boolean haoCooling = TitleRefresh.cooling(prefs.getLong("failed:catalog", 0), now);
		long wikiAttempt = prefs.getLong("wikiAttempt", 0);
		String key = "", path = "";
		long oldest = Long.MAX_VALUE;
		// Wiki is blocked while cooling or within 75 s of the last wiki attempt; a stored attempt
		// in the future also allows it. For example, an attempt at 100000 with now at 150000 gives
		// 50000 < 75000, so it is blocked.
		boolean wikiAllowed = !wikiCooling && (wikiAttempt == 0 || now < wikiAttempt ||
			now - wikiAttempt >= 75_000L);
		if (wikiAllowed) for (String kind : new String[]{"film", "tv"}) {
			String name = "wiki:" + kind;
			long attempted = prefs.getLong("try:" + name, 0);
			// Strict < against oldest means that on a tie the earlier candidate is kept; wiki
			// sources use a 7-day period of 604800000 ms.
			if (attempted < oldest && TitleRefresh.due(prefs.getLong("ok:" + name, 0),
					attempted, now, 604800000L)) {
				oldest = attempted;
				key = name;
				path = kind;
			}
		}
		for (int mode = 0; !haoCooling && mode < 2; mode++) {
			for (String category : TitleCatalog.CATEGORIES) {
				String name = (mode == 0 ? "latest:" : "archive:") + category;
				long attempted = prefs.getLong("try:" + name, 0);
				if (attempted >= oldest || !TitleRefresh.due(prefs.getLong(
						"ok:" + name, 0), attempted, now)) continue;
				// Latest pages always start at the category root, while archive pages resume from
				// the stored cursor and default to index_2.html.
				String next = mode == 0 ? "/" + category + "/" : prefs.getString(
					"cursor:" + category, "/" + category + "/index_2.html");
				if (TitleCatalog.path(next)) {
					oldest = attempted;
					key = name;
					path = next;
				}
			}
		}
		// An empty key means no source is due or allowed, so only the next tick is queued.
		if (key.isEmpty()) {
			schedule();
			return;
		}
		int token = generation;
		running = true;
		// Stamping try: before the fetch moves this source behind the others in later selections,
		// whether or not the fetch succeeds.
		SharedPreferences.Editor editor = prefs.edit()
			.putLong("try:" + key, now);
		if (key.startsWith("wiki:")) editor.putLong("wikiAttempt", now);
		editor.apply();
		DeviceRun.flag("titleUpdating", true);
		DeviceRun.code("titleUpdateSource", key.replace(':', '_'));
		String chosenKey = key, chosenPath = path;
		worker.execute(() -> fetch(chosenKey, token, chosenPath));
	}

	private void fetch(String key, int token, String path) {
		TitleCatalog.Page result = null;
		try {
			CronetTransport.initialize(activity);
			if (key.startsWith("wiki:")) try (TitleHttp http = new TitleHttp()) {
				request = http;
				if (token != generation) result = null;
				else {
					result = new TitleCatalog.Page(http.fetch(path.equals("tv")), "");
					if (!TitleLibrary.merge(activity, result.titles, () -> token == generation)) result = null;
				}
			} finally { request = null; }
			else try (HaoHttp http = new HaoHttp(CronetTransport::open)) {
				request = http;
				if (token != generation) result = null;
				else {
					result = TitleCatalog.parse(http.catalog(path), path);
					if (!TitleLibrary.merge(activity, result.titles, () -> token == generation)) result = null;
				}
			} finally { request = null; }
		} catch (Exception ignored) {
			result = null;
		} catch (Error e) {
			TitleCatalog.Page partial = result;
			// On an Error, finish is still posted so that running and the updating flag are
			// cleared, and then the error is rethrown.
			main.post(() -> finish(token, key, partial));
			throw e;
		}
		TitleCatalog.Page done = result;
		main.post(() -> finish(token, key, done));
	}

	private void finish(int token, String key, TitleCatalog.Page result) {
		running = false;
		DeviceRun.flag("titleUpdating", false);
		if (closed) return;
		if (token != generation) {
			// An interrupted fetch clears its try: stamp, which reads back as 0 and puts the
			// source first in the next selection.
			prefs.edit().remove("try:" + key).apply();
			schedule();
			return;
		}
		if (result != null) {
			long now = System.currentTimeMillis();
			SharedPreferences.Editor editor = prefs.edit()
				.putLong("ok:" + key, now);
			// substring(8) drops the 8-character "archive:" prefix, leaving the category for the
			// cursor key.
			if (key.startsWith("archive:")) editor.putString("cursor:" +
				key.substring(8), result.next);
			editor.apply();
			DeviceRun.number("titleCatalogUpdatedAt", now);
		}
		// A failure starts the cool-down for its whole family, wiki or catalog, which step then
		// checks.
		if (result == null) prefs.edit().putLong(key.startsWith("wiki:") ?
			"failed:wiki" : "failed:catalog",
			System.currentTimeMillis()).apply();
		DeviceRun.flag("titleUpdateFailed", result == null);
		schedule();
	}
}
