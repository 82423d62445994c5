/*
 * Runs the hub's history and series screens through OfflineActivity against a client logged in by
 * HubTest. Each test seeds state first: LibraryStore entries, resume points, offline receipts and
 * a series cache. It then opens the hub on the history page and works by tag through inherited
 * helpers. History lists titles newest first by save time, so a short sleep separates saves whose
 * order matters. Activities and services the hub starts are followed through Robolectric shadows
 * and, where the test needs them to run, built by hand.
 */
package local.zidooprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** History, the series page and deleting a title, through OfflineActivity. */
public class HubHistoryTest extends HubTest {
    @Test public void historyListsSavedTitlesAndAFilmResumesWhereItStopped() throws Exception {
        Cloud115Client client = login();
        // Creates a 电影 folder in the root ("0") and a film file inside it; the returned id is what
        // the history entry and the resume point refer to.
        String film = folder(client, folder(client, "0", "电影"), "流浪地球2.The.Wandering.Earth.II.2023.1080p.WEB-DL.H264.mkv");
        // The resume point is keyed by cookie and file id. 1,500,000 ms is 1,500 s, which history
        // shows as 00:25:00.
        prefs("resume_points").edit().putInt(ResumePoint.key(cookie, film), 1_500_000).commit();
        LibraryStore store = new LibraryStore(app());
        store.put(entry(hash(1), "满江红", "failed", "", 0));
        // History lists newest first by save time: the second save must come a moment later.
        Thread.sleep(5);
        store.put(entry(hash(2), "流浪地球2", "ready", film, 1_500_000));
        OfflineActivity activity = hub("history");
        assertTrue(text(activity, "history.0").contains("流浪地球2\n继续观看 · 00:25:00"));
        assertTrue(text(activity, "history.1").contains("满江红\n准备未完成 · 点击重试"));
        // Right from the first card goes to the second; left from it leaves the list for the nav
        // entry.
        assertEquals("history.1", move(activity, "history.0", KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("nav.history", move(activity, "history.0", KeyEvent.KEYCODE_DPAD_LEFT));
        click(activity, "history.0");
        Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The play request carries the library hash, the file id, the account, the title and the
        // quality label.
        assertEquals(Arrays.asList(hash(2), film, account, "流浪地球2", "1080P"), Arrays.asList(play.getStringExtra("library_hash"),
            play.getStringExtra("open_id"), play.getStringExtra("open_account"), play.getStringExtra("display_title"), play.getStringExtra("display_quality")));
        // Cloud115Activity hands the player the saved point.
        Activity cloud = open(Robolectric.buildActivity(Cloud115Activity.class, play));
        until(() -> shadowOf(app()).peekNextStartedService() != null);
        Robolectric.buildService(RelayService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        idle();
        // The player is started at 1,500,000, the saved resume point.
        assertEquals(1_500_000, shadowOf(cloud).getNextStartedActivityForResult().intent.getIntExtra("position", 0));
        // A title whose preparation failed goes back to the play path's versions.
        activity.show("history"); click(activity, "history.1");
        assertTrue(screen(activity).contains("满江红\n正在查找各来源的版本…"));
    }

    @Test public void seriesPageContinuesMarksWatchedEpisodesAndSwitchesFromThePlayer() throws Exception {
        LibraryStore store = new LibraryStore(app());
        for (int episode = 1; episode <= 2; episode++) {
            LibraryStore.Entry entry = entry(hash(10 + episode), "繁花 · 第1季 · 第" + episode + "集", "preparing", "", 0);
            entry.source = "繁花.S01E0" + episode + ".1080p.WEB-DL.中字.mkv"; entry.showTitle = "繁花"; entry.wantedSeason = 1; entry.wantedEpisode = episode;
            store.put(entry);
            // Episode 1 is stored with position 0 and the finished flag set. Episode 2 stops at
            // 600,000 ms, shown as 00:10:00, out of 2,400,000. Their open ids are 6001 and 6002.
            store.progress(account, entry.hash, "600" + episode, episode == 1 ? 0 : 600_000, episode == 1, 2_400_000L);
            Thread.sleep(5);
        }
        // An earlier update check left 30 episodes of season 1 and a second group.
        java.util.List<MagnetSearch.Result> rows = new java.util.ArrayList<>();
        for (int episode = 1; episode <= 30; episode++)
            rows.add(new MagnetSearch.Result("繁花.S01E" + episode + ".1080p", "magnet:?xt=urn:btih:" + hash(100 + episode), "1080p", "", new EpisodeInfo("第1季", 1, episode, episode)));
        rows.add(new MagnetSearch.Result("繁花 沪语版 第1集 1080p", "magnet:?xt=urn:btih:" + hash(200), "1080p", "", new EpisodeInfo("沪语版", 1, 1, 1)));
        new SeriesCache(app()).save("seed", new MagnetSearch.Result("繁花", "", "2023 电视剧"), rows);
        OfflineActivity activity = hub("history");
        // Both episodes share showTitle 繁花, so history folds them into one card and there is no
        // history.1.
        assertNull(activity.getWindow().getDecorView().findViewWithTag("history.1"));
        // Episode 2 was saved last, so the card offers to continue it at 00:10:00.
        assertTrue(text(activity, "history.0").contains("繁花\n第 2 集 · 继续观看 · 00:10:00"));
        click(activity, "history.0");
        assertEquals("▶ 继续第 2 集", text(activity, "series.continue").trim());
        assertEquals("第1季\n沪语版\n", text(activity, "series.group.0") + text(activity, "series.group.1"));
        // Thirty episodes of season 1 split into ranges of 24: 1—24 and 25—30.
        assertEquals("1—24\n25—30\n", text(activity, "series.range.0") + text(activity, "series.range.1"));
        assertTrue(text(activity, "series.episode.0").startsWith("第 1 集\n已看完"));
        assertTrue(text(activity, "series.episode.1").startsWith("第 2 集\n已看 00:10:00  ·  已保存"));
        assertTrue(text(activity, "series.episode.2").startsWith("第 3 集\n未观看  ·  待播放"));
        assertEquals("series.group.0", move(activity, "series.continue", KeyEvent.KEYCODE_DPAD_DOWN));
        // Right from the first episode moves to the second.
        assertEquals("series.episode.1", move(activity, "series.episode.0", KeyEvent.KEYCODE_DPAD_RIGHT));
        // Episode 3 has no saved file: the play path prepares the version the settings pick.
        click(activity, "series.episode.2");
        // The curtain dialog names the episode being prepared, 繁花 · 第3集.
        assertTrue(activity.curtain.visible() && MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("繁花 · 第3集"));
        activity.curtain.dismiss();
        click(activity, "series.range.1");
        // Choosing the second range lists episode 25 first.
        assertTrue(text(activity, "series.episode.0").startsWith("第 25 集"));
        click(activity, "series.continue");
        Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Continue opens 6002, the episode labels put 第 2 集 at index 1, and episode_current is 1.
        assertEquals("6002 第 2 集 1", play.getStringExtra("open_id") + " " + play.getStringArrayExtra("episode_labels")[1] + " " + play.getIntExtra("episode_current", -1));
        // Episode 1, chosen in the player, plays next.
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, new Intent().putExtra("episode_index", 0).putExtra("episode_token", play.getStringExtra("episode_token")));
        idle();
        assertEquals("6001", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("open_id"));
    }

    @Test public void seriesUpdateCheckSearchesAgainAndReportsNewEpisodes() throws Exception {
        LibraryStore.Entry entry = entry(hash(30), "繁花 · 第1集", "ready", "6101", 0);
        // A single saved episode 1 with a movie path; everything the update check finds past it
        // counts as new.
        entry.showTitle = "繁花"; entry.wantedEpisode = entry.wantedSeason = 1; entry.source = "繁花.S01E01.1080p.WEB-DL.中字.mkv"; entry.moviePath = "/movies/2006/";
        new LibraryStore(app()).put(entry);
        OfflineActivity activity = hub("history");
        click(activity, "history.0");
        click(activity, "series.update");
        // The button text changes while the check runs.
        assertEquals("正在检查…\n", text(activity, "series.update"));
        // The sites list the other episodes; the extra source's hidden browser loads nothing here and gives up.
        until(() -> text(activity, "series.update").equals("检查更新\n"));
        // Episodes 2—30 are new next to the saved episode 1, and the retry note appears because
        // one source did not finish.
        assertEquals("发现新增 第 2—30 集；部分来源检查未完成，可稍后重试\n", text(activity, "series.feedback"));
        // Episode 3's card now carries the new marker.
        assertTrue(text(activity, "series.episode.2").startsWith("第 3 集 · 新\n"));
    }

    @Test public void deletingAsksFirstThenRemovesTaskFileReceiptAndListingButNeverAChangedFile() throws Exception {
        Cloud115Client client = login();
        String target = folder(client, "0", "云下载");
        MagnetLink link = MagnetLink.parse("magnet:?xt=urn:btih:" + hash(77) + "&dn=%E9%9B%AA.mkv");
        String file = download(client, link, target), receipt = account + ":" + link.hash;
        prefs("offline_receipts").edit().putString(receipt, "ready:" + file).commit();
        prefs("cinema_settings").edit().putString("folder:" + account, target).commit();
        LibraryStore.Entry saved = entry(link.hash, "雪", "ready", file, 0); saved.destination = target;
        LibraryStore store = new LibraryStore(app()); store.put(saved);
        // Two failed titles are saved later, so 雪 sits last, at history.2.
        for (int i = 1; i <= 2; i++) { Thread.sleep(5); store.put(entry(hash(77 + i), i == 1 ? "满江红" : "三体", "failed", "", 0)); }
        OfflineActivity activity = hub("history");
        view(activity, "history.2").requestFocusFromTouch(); view(activity, "history.2").performLongClick();
        // The first long press deletes nothing and only marks the title; the toast asks for a
        // second long press.
        until(() -> "云下载记录尚未清理，请选择继续删除".equals(ShadowToast.getTextOfLatestToast()));
        // The marked title now leads the list, and the focus went with it.
        View marked = activity.getWindow().getDecorView().findFocus();
        assertEquals("history.0", marked.getTag());
        assertTrue(text(activity, "history.0").contains("雪\n删除待确认 · 长按继续"));
        // The file is still there after the first long press.
        assertFalse(client.missing(file));
        // The magnet was downloaded again meanwhile: its task now names another file, so nothing goes.
        client.deleteOfflineExact(link.hash);
        // Deleting the task and downloading again yields a task that names a new file id.
        String again = download(client, link, target);
        marked.performLongClick();
        // The task no longer names the saved file, so this long press refuses and both files stay.
        until(() -> "云下载记录已对应其他文件，未执行删除".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(client.missing(file) || client.missing(again));
        // The entry is pointed at the new file, so the next attempt matches the task.
        saved = store.get(account, link.hash); saved.rootId = saved.videoId = again; store.put(saved);
        // The 115 tab has read the folder with both files in it.
        activity.show("cloud");
        // The cloud tab lists two items, so cloud.item.1 exists before the deletion.
        until(() -> activity.getWindow().getDecorView().findViewWithTag("cloud.item.1") != null);
        activity.show("history"); idle();
        view(activity, "history.0").performLongClick();
        // The clock runs as it does on the box, so the tab's read is still fresh after the deletion.
        PlayTest.waitFor(() -> "已删除云盘文件和播放记录".equals(ShadowToast.getTextOfLatestToast()));
        // The file, the task and the library entry are all gone.
        assertTrue(client.missing(again) && OfflineFlow.find(client, link.hash) == null && store.get(account, link.hash) == null);
        assertTrue(screen(activity).contains("三体") && !screen(activity).contains("雪"));
        // The version may be sent again, and the 115 tab reads the folder without the file.
        assertFalse(prefs("offline_receipts").contains(receipt));
        activity.show("cloud");
        until(() -> screen(activity).contains("挂载目录 · 第 1 页"));
        // After a fresh read, the folder lists one item only.
        assertNull(activity.getWindow().getDecorView().findViewWithTag("cloud.item.1"));
    }

    /**
     * Adds the magnet as an offline task in target and polls OfflineFlow.find until the task stops
     * waiting, then returns the file id it names.
     */
    static String download(Cloud115Client client, MagnetLink link, String target) throws Exception {
        client.addOffline(link, target);
        OfflineFlow.Task task = OfflineFlow.find(client, link.hash);
        while (task.waiting()) task = OfflineFlow.find(client, link.hash);
        return task.fileId;
    }
}
