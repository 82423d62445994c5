/*
 * Supplies the recommendation row, from a cache in the recommendation_feed preferences or from a
 * fresh fetch. load shows cached films first when they came from the extra source and returns if
 * they are still fresh; otherwise it fetches the extra source's home page, falling back to the
 * magnet site's home page through RecommendationSearchResult. save and unavailable are the two
 * endings of that fetch, so the caller's Result can get ready twice, first cached and then fresh.
 */
package local.zidooprobe;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecommendationFeed {
    interface Result {
        void ready(List<MagnetSearch.Result> results);
        void unavailable();
    }

    private final Activity activity;
    /**
     * Primary source; seed is the fallback, and close releases both.
     */
    private final DirectSource extra;
    private final SearchBrowser seed;

    RecommendationFeed(Activity activity) {
        this.activity = activity;
        extra = new DirectSource(activity);
        seed = new SearchBrowser(activity);
    }

    void close() { extra.close(); seed.close(); }

    /**
     * Due unless the cache came from the extra source and is fresh; attempts are then spaced 5
     * minutes apart, and a clock earlier than the last attempt allows a retry at once.
     */
    static boolean due(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("recommendation_feed", Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        boolean fresh = preferences.getBoolean("extra", false)
                && RecommendationFreshness.fresh(preferences.getLong("updated", 0), now, TimeZone.getDefault());
        long attempted = preferences.getLong("attempted", 0);
        return !fresh && (now < attempted || now - attempted >= 5 * 60_000L);
    }

    void load(Result result) {
        SharedPreferences preferences = activity.getSharedPreferences("recommendation_feed", Activity.MODE_PRIVATE);
        List<MagnetSearch.Result> cached = new ArrayList<>();
        try {
            JSONArray items = new JSONArray(preferences.getString("films", "[]"));
            // At most 10 entries; a malformed entry ends the read and keeps the ones before it.
            for (int i = 0; i < Math.min(10, items.length()); i++) {
                JSONObject item = items.getJSONObject(i);
                cached.add(new MagnetSearch.Result(item.getString("title"), item.getString("path"),
                        item.getString("detail"), item.getString("poster")));
            }
        } catch (Exception ignored) {}
        // Films saved from the fallback are never shown as cache, so the next load fetches again.
        if (!preferences.getBoolean("extra", false)) cached.clear();
        if (!cached.isEmpty()) {
            TitleLibrary.remember(activity, cached);
            result.ready(cached);
        }
        if (!cached.isEmpty() && preferences.getBoolean("extra", false)
                && RecommendationFreshness.fresh(preferences.getLong("updated", 0), System.currentTimeMillis(), TimeZone.getDefault()))
            return;

        // Recorded before fetching so due spaces attempts even if the fetch never reports back.
        preferences.edit().putLong("attempted", System.currentTimeMillis()).apply();
        DeviceRun.flag("recommendationRefreshing", true);
        extra.fetch("/", new ExtraSourceBrowser.Result() {
            @Override public void success(String html) {
                try {
                    // An empty or unparsable page ends in unavailable, not in the fallback.
                    save(ExtraSource.recommendations(html), true, result);
                } catch (Exception ignored) {
                    unavailable(result);
                }
            }
            // The extra source failed: the magnet site's home page fills the row instead.
            @Override public void failure(String ignored) { seed.fetch("/", new RecommendationSearchResult(RecommendationFeed.this, result)); }
        });
    }

    final void save(List<MagnetSearch.Result> results, boolean fromExtra, Result result) throws Exception {
        // An empty list throws so callers route it to unavailable and the old films stay saved.
        if (results.isEmpty()) throw new IOException();
        TitleLibrary.remember(activity, results);
        JSONArray array = new JSONArray();
        for (MagnetSearch.Result item : results) {
            array.put(new JSONObject().put("title", item.title).put("path", item.path)
                    .put("detail", item.detail).put("poster", item.poster));
        }
        long updated = System.currentTimeMillis();
        activity.getSharedPreferences("recommendation_feed", Activity.MODE_PRIVATE).edit()
                .putString("films", array.toString()).putLong("updated", updated)
                .putBoolean("extra", fromExtra).apply();
        DeviceRun.number("recommendationUpdatedAt", updated);
        DeviceRun.flag("recommendationRefreshing", false);
        DeviceRun.number("recommendationCount", results.size());
        result.ready(results);
    }

    /** Ends a refresh that found nothing: the flag clears as in save, and the saved films stay. */
    final void unavailable(Result result) {
        DeviceRun.flag("recommendationRefreshing", false);
        result.unavailable();
    }

}
