/*
 * Tests the rules under deletion, the deletion guard and series updates as plain JUnit, without
 * Robolectric. Drive stands in for the deletion backend: it records each call in order so a test
 * can compare sequences. Its flags decide whether the task and the file exist and whether a
 * removed task stays.
 */
package local.zidooprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;

/** The rules under the hub's history, deletion and series updates. */
public class HubRulesTest {
    /**
     * Forty hex characters, the length of a magnet info hash.
     */
    static final String HASH = "ab".repeat(20);

    /** One download task and its file, with every call written down. */
    static final class Drive implements DeletionFlow.Backend {
        final List<String> calls = new ArrayList<>();
        String fileParent = "70";
        /**
         * When stickyTask is set, removeTask leaves the task in place, so it never confirms as
         * gone.
         */
        boolean task = true, file = true, stickyTask;
        public void account() { }
        /**
         * The task always names file 71.
         */
        public OfflineFlow.Task task(String hash) { return task ? new OfflineFlow.Task(HASH, "a", 2, 100, "71") : null; }
        /**
         * The file's parent is 70 by default; setting it to 71 makes the file its own folder.
         */
        public DeletionFlow.Location file(String id) { return file ? new DeletionFlow.Location(id, fileParent) : null; }
        public void removeTask(String hash) { calls.add("task"); task = stickyTask; }
        public void removeFile(String id) { calls.add("file " + id); file = false; }
        public void taskVerified() { calls.add("taskVerified"); }
        public void fileVerified() { calls.add("fileVerified"); }
        public void remember(String id, String path) { calls.add("remember " + id + " " + path); }
    }

    static String refused(Drive drive, String directory) {
        // Returns "removed" on success, or else the exception's message.
        try { DeletionFlow.remove(drive, HASH, "71", directory, false); return "removed"; } catch (Exception e) { return e.getMessage(); }
    }

    @Test public void deletionRemovesTheTaskBeforeTheFileAndStopsOnAnythingUnconfirmed() {
        Drive drive = new Drive();
        assertEquals("removed", refused(drive, "0"));
        // Order: the location is remembered first, then the task is removed and verified, and only
        // then the file.
        assertEquals(Arrays.asList("remember 71 70", "task", "taskVerified", "file 71", "fileVerified"), drive.calls);
        Drive folder = new Drive(); folder.fileParent = "71";
        // A file whose parent is itself is refused.
        assertEquals("影片文件关联尚未确认，未执行删除", refused(folder, "0"));
        // Refused when the directory given is the file's own id.
        assertEquals("不能删除影片保存目录，请只移除本机记录", refused(new Drive(), "71"));
        Drive sticky = new Drive(); sticky.stickyTask = true;
        // A task that will not go away stops deletion before the file.
        assertEquals("云下载记录仍待确认，请稍后检查", refused(sticky, "0"));
        assertEquals("影片关联未确认，未执行删除", refused(new Drive(), "x"));
        // Neither the sticky case nor the folder case ever removes the file or the task
        // respectively.
        assertFalse(sticky.calls.contains("file 71") || folder.calls.contains("task"));
    }

    static String guard(String account, String unresolved, String resolved, String directory) {
        try { DeletionGuard.validate(account, "c".repeat(64), "71", unresolved, resolved, directory); return "ok"; }
        catch (java.io.IOException e) { return e.getMessage(); }
    }

    @Test public void deletionGuardChecksAccountFileAndFolder() {
        String account = "c".repeat(64);
        // Passes when the account matches, the resolved id equals 71 and the directory differs
        // from it.
        assertEquals("ok", guard(account, "0", "71", "70"));
        assertEquals("账号已改变，请返回播放记录重试", guard("d".repeat(64), "0", "71", "70"));
        assertEquals("影片文件关联尚未确认，未执行删除", guard(account, "0", "72", "70"));
        // A directory equal to the file id is refused.
        assertEquals("影片所在目录尚未确认，未执行删除", guard(account, "0", "71", "71"));
    }

    static MagnetSearch.Result episode(String group, int season, int first, int last) {
        // The hash is first*100+last+season written as 40 hex digits. For episodes 5–7 of season 1
        // that is 508, or 0x1fc, so every episode range gets its own hash.
        return new MagnetSearch.Result("繁花 " + first + " 1080p", "magnet:?xt=urn:btih:" + String.format("%040x", first * 100 + last + season),
            "1080p", "", new EpisodeInfo(group, season, first, last));
    }

    @Test public void seriesUpdatesMergeTheSeasonAndReportNewEpisodes() {
        List<MagnetSearch.Result> shown = Arrays.asList(episode("第1季", 1, 1, 4));
        List<MagnetSearch.Result> merged = SeriesUpdates.merge(shown,
            Arrays.asList(episode("第1季", 1, 1, 4), episode("第1季", 1, 5, 7), episode("第2季", 2, 1, 1), episode("全剧集", 0, 9, 9)), 1);
        // Season 2 is dropped when merging season 1, while the season-0 全剧集 item is kept alongside
        // the shown 1–4 and the new 5–7.
        assertEquals(3, merged.size());
        // Each new episode is reported as group:number, in order.
        assertEquals(new LinkedHashSet<>(Arrays.asList("第1季:5", "第1季:6", "第1季:7", "全剧集:9")), SeriesUpdates.added(shown, merged));
        assertEquals("发现新增 第1季 · 第 5—7 集、全剧集 · 第 9 集", SeriesUpdates.feedback(SeriesUpdates.added(shown, merged), false));
        // With the incomplete flag set, the message gives a count, here 2, and adds the retry
        // note.
        assertEquals("发现新增 2 集；部分来源检查未完成，可稍后重试", SeriesUpdates.feedback(new LinkedHashSet<>(Arrays.asList("a:3", "a:5")), true));
        EpisodeCatalog catalog = new EpisodeCatalog(merged);
        // After episode 4 the next is 5; after 7, the last one, next returns 0.
        assertEquals(Arrays.asList(5, 0), Arrays.asList(SeriesUpdates.next(catalog, "第1季", 4), SeriesUpdates.next(catalog, "第1季", 7)));
    }
}
