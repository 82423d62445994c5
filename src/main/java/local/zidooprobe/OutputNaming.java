/*
 * After playback, queues a background job that renames the selected cloud video file, and then its
 * enclosing output folder, to names built from the library entry's title, season, episode and
 * source text. The job goes ahead only while the entry is "ready", still points at the same video,
 * and the stored cookie resolves to the same account. stillOwned repeats these checks just before
 * each rename. Timestamps in the "owned_file_names" preferences allow one attempt per file or
 * folder per hour, and the same store keeps the original and new names.
 */
package local.zidooprobe;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Renames finished cloud outputs to clean names on a background queue after playback. */
final class OutputNaming {
    /**
     * One worker thread and a queue of four; DiscardPolicy silently drops jobs submitted while
     * that queue is full.
     */
    private static final ThreadPoolExecutor queue = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4), new ThreadPoolExecutor.DiscardPolicy());

    static {
        // Lets the single thread exit after 20 idle seconds.
        queue.allowCoreThreadTimeOut(true);
    }

    static void afterPlayback(Context context, String account, String hash, String selectedVideoId) {
        // The job captures only the application context, never the caller's context.
        Context app = context.getApplicationContext();
        if (!OfflineFlow.validHash(hash) || !OfflineFlow.validId(selectedVideoId)) return;
        queue.execute(() -> {
            Cloud115Client client = new Cloud115Client();
            try {
                LibraryStore store = new LibraryStore(app);
                LibraryStore.Entry entry = store.get(account, hash);
                if (entry == null || !entry.state.equals("ready") || !entry.videoId.equals(selectedVideoId)
                        || entry.magnet.isEmpty() || entry.source.isEmpty()) return;
                client.setCookie(new AccountStore(app).read());
                // Stops unless the stored cookie belongs to the account the entry was played
                // under.
                if (!account.equals(client.resumeKey("0"))) return;
                SharedPreferences preferences = app.getSharedPreferences("owned_file_names", Context.MODE_PRIVATE);
                String fileKey = account + ":" + selectedVideoId;
                long now = System.currentTimeMillis();
                // At most one rename attempt per hour for the same file.
                if (now - preferences.getLong("attempt:" + fileKey, 0) < 3600000L) return;
                String title = entry.showTitle.isEmpty() ? EpisodeHistory.title(entry.title, entry.wantedEpisode)
                        : entry.showTitle;
                OfflineFlow.Item file = client.file(selectedVideoId);
                String fileName = CleanMediaName.name(title, file.name, entry.wantedSeason, entry.wantedEpisode,
                        entry.source + " " + entry.detail);
                if (!fileName.isEmpty() && !fileName.equals(file.name) && stillOwned(app, store, entry)) {
                    // The stamp is committed synchronously before renaming, so a rename that fails
                    // or throws still blocks retries for an hour.
                    SharedPreferences.Editor attempt = preferences.edit().putLong("attempt:" + fileKey, now);
                    // The first recorded original name is kept, so later renames never overwrite
                    // it.
                    if (!preferences.contains("original:" + fileKey)) {
                        attempt.putString("original:" + fileKey, file.name);
                    }
                    if (!attempt.commit()) return;
                    client.renameVideo(file, fileName);
                    // After success the stamp is removed; a later run skips the rename because the
                    // file name already equals fileName.
                    preferences.edit().putString("name:" + fileKey, fileName)
                            .remove("attempt:" + fileKey).apply();
                    DeviceRun.flag("cloudFilenameSimplified", true);
                }
                // The folder step is skipped when the root is the video itself, is the
                // destination, or has an invalid id.
                if (entry.rootId.equals(selectedVideoId) || entry.rootId.equals(entry.destination)
                        || !OfflineFlow.validId(entry.rootId)) return;
                String folderKey = account + ":" + entry.rootId;
                if (now - preferences.getLong("folderAttempt:" + folderKey, 0) < 3600000L) return;
                // Unlike the file stamp, the folder stamp is kept after success.
                if (!preferences.edit().putLong("folderAttempt:" + folderKey, now).commit()) return;
                OfflineFlow.Task owned = null;
                // Only the first page of tasks is searched, for a task with this hash, status 2
                // and the root as its file id.
                for (OfflineFlow.Task task : client.tasks(1).tasks) if (task.hash.equals(hash)
                        && task.status == 2 && task.fileId.equals(entry.rootId)) { owned = task; break; }
                if (owned == null || !stillOwned(app, store, entry)) return;
                OfflineFlow.Item root = client.file(entry.rootId);
                if (!root.directory || OfflineFlow.discStructure(root)) return;
                EpisodeInfo range = EpisodeHistory.range(entry.source, entry.wantedSeason);
                String folderName = CleanMediaName.directory(title, root.name,
                        range.season, range.start, range.end, entry.source + " " + entry.detail);
                if (folderName.isEmpty() || folderName.equals(root.name)) return;
                client.renameOutputDirectory(root, folderName, entry.destination);
                preferences.edit().putString("name:" + folderKey, folderName).apply();
                DeviceRun.flag("cloudFolderSimplified", true);
            } catch (Exception deferred) {
                // Any failure is recorded as deferred; a stamp already written delays the retry by
                // an hour.
                DeviceRun.code("filenameUpdate", "DEFERRED");
            } finally {
                client.setCookie("");
            }
        });
    }

    /**
     * Reads the entry and the cookie again, so a removed or changed entry, or an account switch
     * after queueing, stops the rename.
     */
    private static boolean stillOwned(Context context, LibraryStore store, LibraryStore.Entry expected) throws Exception {
        LibraryStore.Entry current = store.get(expected.account, expected.hash);
        return current != null && current.state.equals("ready")
                && current.rootId.equals(expected.rootId) && current.videoId.equals(expected.videoId)
                && expected.account.equals(ResumePoint.key(new AccountStore(context).read(), "0"));
    }
}
