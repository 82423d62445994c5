/*
 * Stores playback progress for each episode as JSON strings in a private SharedPreferences file,
 * keyed by account, series key, group and episode. save writes the entry's position, duration,
 * completion, file id, hash and last-played time, and evicts one record when the store is at its
 * cap. read parses a record back into a Watch. group and series derive the key parts from a
 * library entry, so save and read address the same record.
 */
package local.zidooprobe;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/*
 * Per-account playback progress for one episode. A saved record is only
 * returned when its release hash is among the hashes the caller supplies.
 */
final class EpisodeProgress {
    /**
     * Immutable copy of one saved record's fields.
     */
    static final class Watch {
        final int position;
        final long duration;
        final boolean completed;
        final String file;
        Watch(int position, long duration, boolean completed, String file) {
            this.position = position; this.duration = duration;
            this.completed = completed; this.file = file;
        }
    }

    private final SharedPreferences preferences;

    EpisodeProgress(Context context) {
        preferences = context.getSharedPreferences("episode_progress", Context.MODE_PRIVATE);
    }

    /**
     * Uses the entry's own group, or derives one from its source and wanted season when the entry
     * has none.
     */
    static String group(LibraryStore.Entry entry) {
        return entry.episodeGroup.isEmpty()
                ? EpisodeHistory.range(entry.source, entry.wantedSeason).group
                : entry.episodeGroup;
    }

    /**
     * Builds a series key from a synthetic search result made of the show title, movie path, a
     * detail of the year plus a TV-series tag, and the poster. An empty show title is derived from
     * the title and wanted episode, and an empty year is extracted from source and detail.
     */
    static String series(LibraryStore.Entry entry) {
        String show = entry.showTitle.isEmpty()
                ? EpisodeHistory.title(entry.title, entry.wantedEpisode) : entry.showTitle;
        return SeriesUpdates.key(new MagnetSearch.Result(show, entry.moviePath,
                (entry.movieYear.isEmpty() ? DiscoverySource.year(entry.source + " " + entry.detail)
                                            : entry.movieYear) + " 电视剧", entry.poster));
    }

    /**
     * Key format is account:series:group:episode; read and save must build it from the same entry
     * fields to reach the same record.
     */
    private String key(LibraryStore.Entry entry, String group, int episode) {
        return entry.account + ":" + series(entry) + ":" + group + ":" + episode;
    }

    Watch read(LibraryStore.Entry entry, String group, int episode, Set<String> localHashes) {
        try {
            // Any parse failure falls through to the catch and returns null instead of throwing.
            JSONObject saved = new JSONObject(preferences.getString(
                    key(entry, group, episode), "{}"));
            if (!localHashes.contains(saved.optString("hash"))) return null;
            return new Watch(saved.optInt("position"), saved.optLong("duration"),
                    saved.optBoolean("completed"), saved.optString("file"));
        } catch (Exception ignored) {
            return null;
        }
    }

    void save(LibraryStore.Entry entry, long duration) {
        // Nothing is saved for episode numbers of 0 or below, or for file ids that OfflineFlow
        // rejects.
        if (entry.wantedEpisode <= 0 || !OfflineFlow.validId(entry.videoId)) return;
        String itemKey = key(entry, group(entry), entry.wantedEpisode);
        try {
            JSONObject old = new JSONObject(preferences.getString(itemKey, "{}"));
            // A non-positive duration keeps the previously stored one. With no earlier record
            // optLong gives 0, and Math.max clamps a negative value to 0.
            long known = duration > 0 ? duration : old.optLong("duration");
            JSONObject record = new JSONObject().put("position", entry.position)
                    .put("duration", Math.max(0, known)).put("completed", entry.completed)
                    .put("file", entry.videoId).put("hash", entry.hash).put("at", entry.lastPlayed);
            SharedPreferences.Editor edits = preferences.edit();
            Map<String, ?> all = preferences.getAll();
            if (all.size() >= 3000 && !all.containsKey(itemKey)) {   /* at the 3000-entry cap, drop the least recently played record */
                String oldest = ""; long oldestTime = Long.MAX_VALUE;
                for (Map.Entry<String, ?> item : all.entrySet()) {
                    try {
                        // Values that fail to parse are skipped. A record without at reads as 0,
                        // so it is evicted before any timed record. If no value parses, oldest
                        // stays empty and nothing is removed.
                        long at = new JSONObject(String.valueOf(item.getValue())).optLong("at");
                        if (at < oldestTime) { oldestTime = at; oldest = item.getKey(); }
                    } catch (Exception ignored) {}
                }
                if (!oldest.isEmpty()) edits.remove(oldest);
            }
            // The removal and the write go through the same editor, so one apply commits both.
            edits.putString(itemKey, record.toString()).apply();
        } catch (Exception e) {
            // Failures are reported only as a code, and no exception reaches the caller.
            DeviceRun.code("episodeProgress", "SAVE_FAILED");
        }
    }
}
