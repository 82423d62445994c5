/*
 * Caches episode search results per server and series in private SharedPreferences, each entry a
 * JSON object holding a millisecond save time and up to 500 rows. save serialises results that
 * carry episode data and, once 100 entries exist, drops the oldest before adding a new key; read
 * rebuilds Result and EpisodeInfo objects from the same field names.
 */
package local.zidooprobe;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SeriesCache {
    private final SharedPreferences prefs;

    SeriesCache(Context context) {
        prefs = context.getSharedPreferences("series_updates", Context.MODE_PRIVATE);
    }

    /**
     * Entries are scoped by server, so the same series on two servers is cached separately.
     */
    private String key(String server, MagnetSearch.Result item) {
        return server + ":" + SeriesUpdates.key(item);
    }

    /**
     * Returns an empty list when nothing is stored; a malformed row stops parsing, keeping only
     * the rows read before it.
     */
    List<MagnetSearch.Result> read(String server, MagnetSearch.Result item) {
        List<MagnetSearch.Result> out = new ArrayList<>();
        try {
            JSONObject value = new JSONObject(
                    prefs.getString(key(server, item), "{}"));
            JSONArray rows = value.optJSONArray("rows");
            if (rows == null) return out;
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                out.add(new MagnetSearch.Result(row.getString("title"),
                        row.getString("path"), row.getString("detail"),
                        row.optString("poster"), new EpisodeInfo(row.getString("group"),
                        row.getInt("season"), row.getInt("first"),
                        row.getInt("last"))));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    void save(String server, MagnetSearch.Result item,
              List<MagnetSearch.Result> all) {
        try {
            JSONArray rows = new JSONArray();
            for (MagnetSearch.Result row : all) {
                // Rows without episode data are skipped, as read needs group, season, first and
                // last; the first 500 eligible rows are kept.
                if (row.episode == null) continue;
                if (rows.length() >= 500) break;
                rows.put(new JSONObject().put("title", row.title)
                        .put("path", row.path).put("detail", row.detail)
                        .put("poster", row.poster).put("group", row.episode.group)
                        .put("season", row.episode.season)
                        .put("first", row.episode.start).put("last", row.episode.end));
            }
            SharedPreferences.Editor edit = prefs.edit();
            // When full, evict the entry with the oldest "at" timestamp.
            if (prefs.getAll().size() >= 100 && !prefs.contains(key(server, item))) {
                // Values that are not JSON are skipped, and an entry lacking at reads as 0 and so
                // is evicted first; eviction only runs when adding a new key, so overwriting an
                // existing one never removes another.
                long oldest = Long.MAX_VALUE;
                String oldestKey = "";
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    try {
                        long at = new JSONObject(String.valueOf(entry.getValue()))
                                .optLong("at");
                        if (at < oldest) {
                            oldest = at;
                            oldestKey = entry.getKey();
                        }
                    } catch (Exception ignored) {
                    }
                }
                if (!oldestKey.isEmpty()) edit.remove(oldestKey);
            }
            // The removal and the new entry share one editor and are applied together; a failure
            // while building rows goes to DeviceRun.error before anything is applied.
            edit.putString(key(server, item), new JSONObject()
                    .put("at", System.currentTimeMillis()).put("rows", rows).toString())
                    .apply();
        } catch (Exception error) {
            DeviceRun.error(error);
        }
    }
}
