/*
 * Keeps one playback record per account and hash in a private SharedPreferences file, each stored
 * as JSON text under "<account>:<lowercase hash>". Entry holds a record and converts it to and
 * from JSON. get, list, put and remove work on stored records, while progress updates a record
 * after playback and passes it on to EpisodeProgress. migrate turns old "ready:<id>" values from
 * another preferences file into records. Reads return null or skip malformed data; writes commit
 * synchronously and throw IOException when they fail.
 */
package local.zidooprobe;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class LibraryStore {
    /**
     * The field defaults describe a fresh record about to be prepared; the state string selects
     * the text returned by label.
     */
    static final class Entry {
        String account = "", hash = "", title = "", poster = "", source = "", detail = "";
        String magnet = "", destination = "0", destinationName = "115 根目录", state = "preparing";
        String message = "准备播放", rootId = "", videoId = "", deleteParent = "";
        String episodeGroup = "", detectedEpisodes = "", moviePath = "", movieYear = "";
        String showTitle = "";
        boolean deleteTaskVerified, deleteFileVerified, singleEpisode, multiEpisodePack;
        boolean unsupportedDisc, completed;
        int wantedEpisode, wantedSeason, episodeStart, episodeEnd, position;
        long created = System.currentTimeMillis(), updated = created, lastPlayed;

        /**
         * Missing keys fall back to empty, zero or false, except destination, destinationName and
         * state, which reuse the field defaults; created and updated become 0 when absent rather
         * than the construction time.
         */
        static Entry from(JSONObject o) {
            Entry e = new Entry();
            e.account = o.optString("account");
            e.hash = o.optString("hash");
            // The title passes through EpisodeInfo.cleanDisplay on every load, so the loaded title
            // can differ from the stored text.
            e.title = EpisodeInfo.cleanDisplay(o.optString("title"));
            e.poster = o.optString("poster");
            e.showTitle = o.optString("showTitle");
            e.source = o.optString("source");
            e.detail = o.optString("detail");
            e.magnet = o.optString("magnet");
            e.destination = o.optString("destination", "0");
            e.destinationName = o.optString("destinationName", "115 根目录");
            e.state = o.optString("state", "preparing");
            e.message = o.optString("message");
            e.rootId = o.optString("rootId");
            e.videoId = o.optString("videoId");
            e.deleteParent = o.optString("deleteParent");
            e.deleteTaskVerified = o.optBoolean("deleteTaskVerified");
            e.deleteFileVerified = o.optBoolean("deleteFileVerified");
            e.created = o.optLong("created");
            e.updated = o.optLong("updated");
            e.position = o.optInt("position");
            e.lastPlayed = o.optLong("lastPlayed");
            e.wantedEpisode = o.optInt("wantedEpisode");
            e.wantedSeason = o.optInt("wantedSeason");
            e.singleEpisode = o.optBoolean("singleEpisode");
            e.multiEpisodePack = o.optBoolean("multiEpisodePack");
            e.moviePath = o.optString("moviePath");
            e.movieYear = o.optString("movieYear");
            e.completed = o.optBoolean("completed");
            e.episodeGroup = o.optString("episodeGroup");
            e.episodeStart = o.optInt("episodeStart");
            e.episodeEnd = o.optInt("episodeEnd");
            e.detectedEpisodes = o.optString("detectedEpisodes");
            e.unsupportedDisc = o.optBoolean("unsupportedDisc");
            return e;
        }

        /**
         * Writes every field that from reads, under the same names, so from(json()) restores the
         * entry apart from title cleaning.
         */
        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("account", account).put("hash", hash).put("title", title)
                    .put("poster", poster).put("showTitle", showTitle).put("source", source)
                    .put("detail", detail).put("magnet", magnet).put("destination", destination)
                    .put("destinationName", destinationName).put("state", state).put("message", message)
                    .put("rootId", rootId).put("videoId", videoId).put("deleteParent", deleteParent)
                    .put("deleteTaskVerified", deleteTaskVerified).put("deleteFileVerified", deleteFileVerified)
                    .put("created", created).put("updated", updated).put("position", position)
                    .put("lastPlayed", lastPlayed).put("wantedEpisode", wantedEpisode)
                    .put("wantedSeason", wantedSeason).put("singleEpisode", singleEpisode)
                    .put("multiEpisodePack", multiEpisodePack).put("moviePath", moviePath)
                    .put("movieYear", movieYear).put("completed", completed)
                    .put("episodeGroup", episodeGroup)
                    .put("episodeStart", episodeStart).put("episodeEnd", episodeEnd)
                    .put("detectedEpisodes", detectedEpisodes)
                    .put("unsupportedDisc", unsupportedDisc);
        }

        /**
         * Order matters: an unsupported source overrides every state except delete_pending, and
         * unlisted states such as preparing fall through to the stored message.
         */
        String label() {
            if (!state.equals("delete_pending") && unsupported()) return "请更换清晰度";
            if (state.equals("ready")) return position > 0 ? "继续观看 · " + ResumePoint.time(position) : "可播放";
            if (state.equals("choose_file")) return "选择视频开始播放";
            if (state.equals("unsupported")) return "重新识别影片 / 剧集";
            if (state.equals("failed")) return "准备未完成 · 点击重试";
            if (state.equals("delete_pending"))
                return deleteTaskVerified ? "云下载记录已清理 · 文件待确认" : "删除待确认 · 长按继续";
            return message;
        }

        boolean unsupported() {
            return unsupportedDisc
                    || ResourceQuality.unsupportedDisc(source + " " + detail);
        }
    }

    private final SharedPreferences prefs;
    private final android.content.Context context;

    LibraryStore(android.content.Context c) {
        context = c.getApplicationContext();
        prefs = c.getSharedPreferences("cinema_library", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Lowercasing maps hashes that differ only in letter case to one key; invalid input throws
     * IllegalArgumentException here, whereas get returns null.
     */
    private static String key(String account, String hash) {
        if (!validAccount(account) || !OfflineFlow.validHash(hash)) throw new IllegalArgumentException("Invalid library key");
        return account + ":" + hash.toLowerCase(Locale.ROOT);
    }

    /**
     * Accounts are exactly 64 lowercase hex characters, and this fixed length lets list and
     * migrate cut the hash at index 65.
     */
    private static boolean validAccount(String a) { return a != null && a.matches("[a-f0-9]{64}"); }

    synchronized Entry get(String account, String hash) {
        if (!validAccount(account) || !OfflineFlow.validHash(hash)) return null;
        try {
            String raw = prefs.getString(key(account, hash), null);
            if (raw == null) return null;
            Entry e = Entry.from(new JSONObject(raw));
            // A record whose stored account or hash disagrees with its key is rejected, and any
            // parse failure also yields null.
            return e.account.equals(account) && e.hash.equalsIgnoreCase(hash) ? e : null;
        } catch (Exception e) { return null; }
    }

    synchronized List<Entry> list(String account) {
        List<Entry> result = new ArrayList<>();
        if (!validAccount(account)) return result;
        String prefix = account + ":";
        for (String k : prefs.getAll().keySet()) {
            if (!k.startsWith(prefix)) continue;
            // Index 65 skips the 64-character account and the colon.
            Entry e = get(account, k.substring(65));
            if (e != null) result.add(e);
        }
        // Most recently updated first.
        result.sort((a, b) -> Long.compare(b.updated, a.updated));
        return result;
    }

    /**
     * Not synchronized itself; each call to get and put takes the store lock separately.
     */
    void migrate(String account, SharedPreferences legacy) throws IOException {
        if (!validAccount(account)) return;
        // Legacy values of the form "ready:<id>" become ready library entries.
        for (Map.Entry<String, ?> item : legacy.getAll().entrySet()) {
            if (!item.getKey().startsWith(account + ":")) continue;
            String hash = item.getKey().substring(65);
            String value = String.valueOf(item.getValue());
            if (!OfflineFlow.validHash(hash) || !value.startsWith("ready:")
                    || !OfflineFlow.validId(value.substring(6)) || get(account, hash) != null) continue;
            Entry e = new Entry();
            e.account = account; e.hash = hash; e.rootId = value.substring(6);
            e.title = "此前播放的影片"; e.state = "ready"; e.message = "可播放"; put(e);
        }
    }

    synchronized void put(Entry e) throws IOException {
        try {
            // Every save stamps updated, so the order in list follows the last write.
            e.updated = System.currentTimeMillis();
            // commit writes synchronously and returns false on failure, which becomes an
            // IOException.
            if (!prefs.edit().putString(key(e.account, e.hash), e.json().toString()).commit())
                throw new IOException("无法保存播放记录");
        } catch (JSONException ex) { throw new IOException("无法保存播放记录", ex); }
    }

    synchronized void progress(String account, String hash, String videoId,
                               int seconds) throws IOException {
        // Records progress as not completed and with duration 0.
        progress(account, hash, videoId, seconds, false);
    }

    synchronized void progress(String account, String hash, String videoId,
                               int seconds, boolean completed) throws IOException {
        progress(account, hash, videoId, seconds, completed, 0L);
    }

    synchronized void progress(String account, String hash, String videoId,
                               int seconds, boolean completed,
                               long duration) throws IOException {
        Entry e = get(account, hash);
        // Progress for a hash with no record is ignored without error.
        if (e == null) return;
        e.videoId = videoId;
        e.position = seconds;
        e.completed = completed;
        e.lastPlayed = System.currentTimeMillis();
        // Any progress report marks the record ready and resets its message, whatever state it had
        // before.
        e.state = "ready";
        e.message = "可播放";
        put(e);
        // Runs only after the record is saved; if put throws, episode progress is not written.
        new EpisodeProgress(context).save(e, duration);
    }

    synchronized void remove(String account, String hash) throws IOException {
        // An invalid account or hash throws IllegalArgumentException from key before anything is
        // removed.
        if (!prefs.edit().remove(key(account, hash)).commit())
            throw new IOException("本机播放记录尚未移除，请重试");
    }
}
