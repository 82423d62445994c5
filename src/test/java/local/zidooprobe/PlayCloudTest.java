/*
 * Plays chosen search results through OfflineActivity against the local cloud server. Each test
 * signs in by QR token, saves the cookie, opens a list of results and presses a row. It then waits
 * until the preparing dialog either starts Cloud115Activity for a result or shows its retry
 * button. Checks read the started intent's extras, the cloud's files and tasks, the LibraryStore
 * entry and the offline_receipts preferences. open, dialog, prefs and waitFor come from PlayTest.
 */
package local.zidooprobe;

import static local.zidooprobe.PlayTest.dialog;
import static local.zidooprobe.HubTest.idle;
import static local.zidooprobe.PlayTest.open;
import static local.zidooprobe.PlayTest.prefs;
import static local.zidooprobe.HubTest.view;
import static local.zidooprobe.PlayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import local.stubs.Cloud115;
import local.stubs.LocalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A chosen version through the local 115: offline task, preparing curtain, ready file, player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestLicence.class, qualifiers = "w1280dp-h720dp-land")
public class PlayCloudTest {
    /** The 流浪地球2 versions of the data set, and one season pack of 繁花 per quality. */
    static final List<MagnetSearch.Result> FILM = Arrays.asList(
            row("流浪地球2.The.Wandering.Earth.II.2023.2160p.BluRay.REMUX.HEVC.DTS-HD.MA.中英字幕.mkv", "58 GB", "cf60071f78bd24d5c57904053068b1d361c7c018", null),
            row("流浪地球2.The.Wandering.Earth.II.2023.1080p.BluRay.x264.中字.mkv", "9.5 GB", "99e0d17fe1b675bba70fb86d0db20abee9ef174c", null));
    /**
     * Both packs share one EpisodeInfo whose last value, 30, matches the thirty episode labels the
     * player later receives.
     */
    static final List<MagnetSearch.Result> PACKS = Arrays.asList(
            row("繁花.Blossoms.Shanghai.S01.2160p.WEB-DL.H265.中字", "63 GB", "a1fa327c01e220002388ac1190323a596e48f1f1", new EpisodeInfo("第1季", 1, 1, 30)),
            row("繁花.Blossoms.Shanghai.S01.1080p.WEB-DL.H264.中字", "33 GB", "462351ee2ea7862cd11bb3838da6b82ee7834bc0", new EpisodeInfo("第1季", 1, 1, 30)));

    /**
     * The signed-in client used by each test and its checks. account is its resume key for root
     * "0", the prefix of the folder setting and of the receipt keys.
     */
    Cloud115Client cloud;
    String account;

    /**
     * The magnet is built from the hash with the name as dn, the size gets the label prefix, and
     * the fourth field is empty.
     */
    static MagnetSearch.Result row(String name, String size, String hash, EpisodeInfo episode) {
        return new MagnetSearch.Result(name, "magnet:?xt=urn:btih:" + hash + "&dn=" + name, "大小：" + size, "", episode);
    }

    /** Signs in through the QR login (the stand-in's phone confirms on the third poll). */
    static String login(Cloud115Client client) throws Exception {
        // Polls status at most five times and leaves early on 2. finishLogin is called whether or
        // not 2 was seen.
        JSONObject token = client.token();
        for (int i = 0; i < 5 && client.status(token) != 2; i++) { }
        return client.finishLogin(token.getString("uid"));
    }

    @Before public void signIn() throws Exception {
        // Process state is reset before the servers start and the cloud is reset, so a previous
        // test leaves no tasks or files.
        TestProcess.fresh();
        LocalServer.start(); Cloud115.reset();
        cloud = new Cloud115Client(); String cookie = login(cloud);
        cloud.setCookie(cookie); new AccountStore(RuntimeEnvironment.getApplication()).save(cookie);
        account = cloud.resumeKey("0");
    }

    /**
     * Waits until a start-for-result is queued or the preparing dialog shows retry. If only retry
     * appeared, the assertion fails with the dialog's text as its message. A started intent must
     * target Cloud115Activity.
     */
    static Intent player(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null || retry() != null && retry().isShown());
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull(PlayTest.dialog(), started);
        assertEquals(Cloud115Activity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    static android.view.View retry() {
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        // Returns null when no dialog exists or the latest one is closed, so a retry button left
        // in a dismissed dialog is ignored.
        return shown == null || !shown.isShowing() ? null : shown.getWindow().getDecorView().findViewWithTag("preparing.retry");
    }

    String folder(String name) throws Exception {
        // Only the first page of the root's children is searched.
        for (OfflineFlow.Item item : cloud.children("0", 0).items) if (item.name.equals(name)) return item.id;
        throw new AssertionError(name);
    }

    @Test public void aVersionIsSentTo115ShowsProgressAndSpeedAndItsFileOpensInThePlayer() throws Exception {
        String transfer = folder("云下载");
        // Storing the transfer folder under the account's key sends the download there, which the
        // parentOf check below confirms.
        prefs("cinema_settings").edit().putString("folder:" + account, transfer).commit();
        OfflineActivity activity = open(false, FILM);
        view(activity, "play.0").performClick(); idle();
        // The dialog must show download progress at 70% with a speed in MB/s before the file is
        // ready, and it offers a way back to the list.
        waitFor(() -> dialog().contains("115 正在下载 · 70% · ") && dialog().contains("MB/s"));
        assertTrue(dialog().contains("返回选片"));
        Intent play = player(activity);
        String hash = "cf60071f78bd24d5c57904053068b1d361c7c018";
        assertEquals(hash, play.getStringExtra("library_hash"));
        assertEquals(account, play.getStringExtra("open_account"));
        assertEquals("流浪地球2", play.getStringExtra("display_title"));
        assertEquals("原盘", play.getStringExtra("display_quality"));
        assertFalse(play.getStringExtra("playback_ticket").isEmpty());
        OfflineFlow.Item file = cloud.file(play.getStringExtra("open_id"));
        assertEquals(FILM.get(0).title, file.name);
        assertEquals(transfer, Cloud115Client.parentOf(cloud.fileInfo(file.id)));
        LibraryStore.Entry entry = new LibraryStore(activity).get(account, hash);
        assertEquals("ready", entry.state);
        assertEquals(file.id, entry.videoId);
        assertEquals(transfer, entry.destination);
        // Once the file is found, the receipt for account:hash is "ready:" plus its id, and
        // exactly one task exists.
        assertEquals("ready:" + file.id, prefs("offline_receipts").getString(account + ":" + hash, ""));
        assertEquals(1, cloud.tasks(1).tasks.size());
    }

    @Test public void aFilmsVersionsComeFromItsSourcesAndTheFocusedRowsMagnetIsPrefetched() throws Exception {
        OfflineActivity activity = org.robolectric.Robolectric.buildActivity(OfflineActivity.class).setup().get();
        // versions receives the film's title, path and year, and fills the panel from its sources.
        activity.versions(new MagnetSearch.Result("流浪地球2", "/movies/2001/", "2023"), false); idle();
        // The magnet site and hao6v both carry the film's four versions: the panel lists all eight once both answered.
        waitFor(() -> activity.getWindow().getDecorView().findViewWithTag("play.0") != null
                && HubTest.text(activity, "quality.2").equals("1080P · 4\n"));
        // The count of eight rows splits as 2 for the first quality, 2 for the second and 4 for
        // 1080P.
        assertEquals("原盘 · 2\n", HubTest.text(activity, "quality.0"));
        assertEquals("4K · 2\n", HubTest.text(activity, "quality.1"));
        view(activity, "play.0").requestFocusFromTouch(); idle();
        view(activity, "play.0").performClick(); idle();
        // The press found the magnet that the focus had begun to fetch.
        assertTrue(DeviceRun.snapshot().optBoolean("magnetCacheHit") || DeviceRun.snapshot().optBoolean("magnetSharedRequest"));
        Intent play = player(activity);
        assertEquals("cf60071f78bd24d5c57904053068b1d361c7c018", play.getStringExtra("library_hash"));
    }

    /** A version pressed while its magnet loads still plays when the focus then moves to another row. */
    @Test public void aPressedVersionWaitingOnItsMagnetIsNotDroppedByTheNextRowsPrefetch() throws Exception {
        List<MagnetSearch.Result> rows = new java.util.ArrayList<>();
        // Three rows whose paths are seed links, so each row's magnet has to be fetched before it
        // can play.
        for (int i = 0; i < 3; i++) rows.add(new MagnetSearch.Result("流浪地球2.2023.1080p.WEB-DL." + (10 + i) + "GB", "/link_start/?seed_id=20010" + i, "", ""));
        OfflineActivity activity = open(false, rows);
        // Row 2 is pressed and row 1 focused at once, so row 1's prefetch begins while row 2's
        // press still waits; player() returning shows the press survived.
        view(activity, "play.2").requestFocusFromTouch(); view(activity, "play.2").performClick();
        view(activity, "play.1").requestFocusFromTouch();
        player(activity);
    }

    @Test public void aSeasonPackPlaysTheChosenEpisodeAndAnEpisodeSwitchedInThePlayerComesBack() throws Exception {
        OfflineActivity activity = open(true, PACKS);
        // Episode 26 is picked in the dialog, and the player receives zero-based index 25 together
        // with labels for all 30 episodes.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("episode.pick.26").performClick(); idle();
        Intent play = player(activity);
        assertEquals(30, play.getStringArrayExtra("episode_labels").length);
        assertEquals("第1季 第 2 集", play.getStringArrayExtra("episode_labels")[1]);
        assertEquals(25, play.getIntExtra("episode_current", -1));
        assertEquals("繁花.S01E26.2160p.WEB-DL.H265.中字.mkv", cloud.file(play.getStringExtra("open_id")).name);
        // The result returns episode_index 4 with the token from the first intent, so the next
        // start opens S01E05 with index 4.
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, new Intent().putExtra("episode_index", 4)
                .putExtra("episode_token", play.getStringExtra("episode_token")));
        Intent next = player(activity);
        assertEquals("繁花.S01E05.2160p.WEB-DL.H265.中字.mkv", cloud.file(next.getStringExtra("open_id")).name);
        assertEquals(4, next.getIntExtra("episode_current", -1));
        // The record names the chosen episode, so the player's title, the progress and the file's new name follow it.
        assertEquals(play.getStringExtra("display_title").replace("第26集", "第5集"), next.getStringExtra("display_title"));
        // The magnet prefix magnet:?xt=urn:btih: is 20 characters long, so substring(20, 60) is
        // the 40-character hash.
        LibraryStore.Entry entry = new LibraryStore(activity).get(account, PACKS.get(0).path.substring(20, 60));
        // The entry now records episode 5, season 1 and the new file's id.
        assertEquals(Arrays.asList(5, 1, next.getStringExtra("open_id")), Arrays.asList(entry.wantedEpisode, entry.wantedSeason, entry.videoId));
    }

    @Test public void aFinishedTaskWhoseFileIsGoneIsCleanedAndSentAgain() throws Exception {
        OfflineActivity activity = open(false, FILM);
        view(activity, "play.0").performClick(); idle();
        String first = player(activity).getStringExtra("open_id");
        // After the finished file is deleted, the next press must submit the row again. The result
        // is a new file id and still exactly one task.
        cloud.deleteExact(first);
        view(activity, "play.0").performClick(); idle();
        String second = player(activity).getStringExtra("open_id");
        assertNotEquals(first, second);
        assertEquals(FILM.get(0).title, cloud.file(second).name);
        assertEquals(1, cloud.tasks(1).tasks.size());
    }

    @Test public void aReceiptWithoutItsTaskSendsNoSecondTask() throws Exception {
        // A receipt of accepted is stored with no matching task at the cloud, and the press must
        // not submit another task.
        prefs("offline_receipts").edit().putString(account + ":cf60071f78bd24d5c57904053068b1d361c7c018", "accepted").commit();
        OfflineActivity activity = open(false, FILM);
        view(activity, "play.0").performClick(); idle();
        waitFor(() -> dialog().contains("不会重复提交"));
        assertTrue(cloud.tasks(1).tasks.isEmpty());
    }

    @Test public void anExpiredSessionAsksForANewQrLogin() throws Exception {
        // A second QR login is expected to end the stored session, so the press meets an expired
        // login and the dialog offers a new scan.
        login(new Cloud115Client());
        OfflineActivity activity = open(false, FILM);
        view(activity, "play.0").performClick(); idle();
        waitFor(() -> dialog().contains("115 登录已失效") && dialog().contains("重新扫码"));
        // Pressing retry in this state starts a reauth screen for a result.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("preparing.retry").performClick(); idle();
        Intent reauth = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(reauth.getBooleanExtra("reauth", false));
    }
}
