/*
 * Drives OfflineActivity's versions panel with hand-made magnet rows and reads back what it shows.
 * open() builds a hub and asks it for FILM's versions. It then closes the FilmResources held in
 * the activity's private resources field and feeds the given rows through its private found
 * method. The main looper is idled after each step, so posted UI work has run before the asserts.
 * The helpers imported from HubTest find views by tag, read their text and follow D-pad moves,
 * while dialog() reads whichever dialog is up, where the preparing curtain and the episode picker
 * appear.
 */
package local.zidooprobe;

import static local.zidooprobe.HubTest.idle;
import static local.zidooprobe.HubTest.move;
import static local.zidooprobe.HubTest.text;
import static local.zidooprobe.HubTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** From a chosen film to its versions, episodes and the preparing curtain, through OfflineActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class PlayTest {
    /**
     * Every test opens this film; its title comes back in the curtain's episode line as 流浪地球2 ·
     * 第2集.
     */
    static final MagnetSearch.Result FILM = new MagnetSearch.Result("流浪地球2", "hao:/dy/2023/stub.html", "2023 科幻");

    /**
     * Forty lowercase hex digits, zero-padded, so each n gives a distinct hash of the length a
     * btih magnet carries: hash(20) is 38 zeros followed by 14.
     */
    static String hash(int n) { return String.format("%040x", n); }

    /**
     * The link carries hash(n) and dn=v<n>; episode stays null for film rows and is set for series
     * rows.
     */
    static MagnetSearch.Result version(int n, String title, EpisodeInfo episode) {
        return new MagnetSearch.Result(title, "magnet:?xt=urn:btih:" + hash(n) + "&dn=v" + n, "", "", episode);
    }


    /**
     * Opens the test application's preferences under that name, so a value committed here is what
     * the next hub reads.
     */
    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE); }

    /** Opens the film's versions; the sources' rows are handed to the panel as FilmResources would. */
    static OfflineActivity open(boolean playNow, List<MagnetSearch.Result> rows) throws Exception {
        OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        activity.versions(FILM, playNow); idle();
        // resources and found are private, so reflection reaches them; a rename in OfflineActivity
        // fails here with NoSuchFieldException or NoSuchMethodException.
        Field sources = OfflineActivity.class.getDeclaredField("resources"); sources.setAccessible(true);
        ((FilmResources) sources.get(activity)).close();
        Method found = OfflineActivity.class.getDeclaredMethod("found", List.class, boolean.class); found.setAccessible(true);
        // The rows go in with true as found's second argument, and the idle after it lets the
        // posted UI work run before the caller reads views.
        found.invoke(activity, rows, true); idle();
        return activity;
    }

    /**
     * Gives "" both when no dialog was ever shown and when the latest one was dismissed, so
     * callers can use contains without a null check.
     */
    static String dialog() { Dialog shown = ShadowDialog.getLatestDialog(); return shown == null || !shown.isShowing() ? "" : MainActivityTest.texts(shown.getWindow().getDecorView()); }

    static List<MagnetSearch.Result> films() {
        List<MagnetSearch.Result> rows = new ArrayList<>();
        // Seven 1080p rows of 10 to 16 GB with hashes 1 to 7; only i == 3 carries the 中字 tag,
        // which gives Film.2023.1080p.WEB-DL.中字.13GB.
        for (int i = 0; i < 7; i++) rows.add(version(i + 1, "Film.2023.1080p.WEB-DL." + (i == 3 ? "中字." : "") + (10 + i) + "GB", null));
        // The two 2160p rows: a 30 GB HDR row with the tag, and a 60 GB REMUX row without it,
        // which the panel files under different groups.
        rows.add(version(20, "Film.2023.2160p.HDR.中字.30GB", null));
        rows.add(version(21, "Film.2023.2160p.BluRay.REMUX.60GB", null));
        return rows;
    }

    @Config(shadows = TestLicence.class)
    @Test public void qualityPanelGroupsVersionsChineseFirstWithPagesAndDetails() throws Exception {
        OfflineActivity activity = open(false, films());
        // As the asserts read them, quality.0 holds the REMUX row alone, quality.1 the HDR row and
        // quality.2 all seven 1080p rows, and the first tab starts selected.
        assertEquals("原盘 · 1\n", text(activity, "quality.0"));
        assertEquals("4K · 1\n", text(activity, "quality.1"));
        assertEquals("1080P · 7\n", text(activity, "quality.2"));
        assertTrue(view(activity, "quality.0").isSelected());
        view(activity, "quality.2").performClick(); idle();
        // Within 1080P the tagged 13 GB row leads, then the rest by size from the top: 16, 15, 14,
        // 12; play.5 is missing, so a page holds five rows.
        assertTrue(text(activity, "play.0"), text(activity, "play.0").contains("中字.13GB"));
        assertTrue(text(activity, "play.1").contains("16GB"));
        assertNull(activity.getWindow().getDecorView().findViewWithTag("play.5"));
        // D-pad: the routes of the quality panel.
        assertEquals("play.0", move(activity, "quality.2", KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("details.0", move(activity, "play.0", KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("quality.2", move(activity, "details.0", KeyEvent.KEYCODE_DPAD_UP));
        // The next page holds the remaining 11 and 10 GB rows, so play.1 is the 10 GB row and
        // there is no play.2.
        view(activity, "versions.next").performClick(); idle();
        assertTrue(text(activity, "play.1").contains("10GB"));
        assertNull(activity.getWindow().getDecorView().findViewWithTag("play.2"));
        // On this page details.0 belongs to the 11 GB row, and its dialog shows that row's full
        // title.
        view(activity, "details.0").performClick(); idle();
        assertTrue(dialog(), dialog().contains("Film.2023.1080p.WEB-DL.11GB"));
        // Notes in traditional script: a negation means none, a bilingual tag means Chinese.
        assertFalse(ResourceQuality.chineseSubtitles("Film.2023.1080p 沒有中文字幕"));
        assertTrue(ResourceQuality.chineseSubtitles("Film.2023.1080p 中英雙語字幕"));
    }

    @Config(shadows = TestLicence.class)
    @Test public void playNowPicksByModeAndChineseAndAsksForA115LoginFirst() throws Exception {
        // commit() writes synchronously, so the mode is stored before open builds the hub that
        // reads it.
        prefs("cinema_settings").edit().putInt("playback_mode", 1).commit();
        OfflineActivity activity = open(true, films());
        String curtain = dialog();
        // With mode 1, play-now raises the curtain for the 60 GB REMUX row under its group label.
        assertTrue(curtain, curtain.contains("原盘 · 60 GB"));
        // The 115 prompt replaces the curtain later, so waitFor polls with real sleeps and looper
        // time until it appears, with its rescan button.
        waitFor(() -> dialog().contains("尚未连接 115"));
        assertTrue(dialog().contains("重新扫码"));
        prefs("cinema_settings").edit().putInt("playback_mode", 0).commit();
        // With mode 0 the same rows lead to the 30 GB 2160p row instead.
        activity = open(true, films());
        assertTrue(dialog(), dialog().contains("4K · 30 GB"));
    }

    @Config(shadows = TestLicence.class)
    @Test public void seriesOffersSeasonsAndEpisodesAndPlaysTheChoice() throws Exception {
        List<MagnetSearch.Result> rows = new ArrayList<>();
        // Season 1 episodes 1 to 3, each 1080p and 2 GB, with hashes 41 to 43, then a single 2160p
        // row for season 2 episode 1.
        for (int e = 1; e <= 3; e++) rows.add(version(40 + e, "繁花.S01E0" + e + ".1080p.WEB-DL.2GB", new EpisodeInfo("第1季", 1, e, e)));
        rows.add(version(50, "繁花.S02E01.2160p.WEB-DL.5GB", new EpisodeInfo("第2季", 2, 1, 1)));
        OfflineActivity activity = open(true, rows);
        // With episode rows, play-now opens the picker instead of playing; it offers season 1
        // episode 3 and a season switch.
        assertTrue(dialog(), dialog().contains("选集 · 确认后播放") && dialog().contains("第1季 · 第 3 集") && dialog().contains("切换季"));
        // The picker tag follows the episode number, not the list position: after the click the
        // curtain names episode 2, and the panel narrows to that episode, so the 1080P tab counts
        // one version.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("episode.pick.2").performClick(); idle();
        assertTrue(dialog(), dialog().contains("流浪地球2 · 第2集"));
        assertTrue(text(activity, "versions.episodes").contains("第1季 · 第2集"));
        assertEquals("1080P · 1\n", text(activity, "quality.2"));
    }

    @Test public void withoutALicencePlayingOpensTheLicenceCheckAndSendsNothing() throws Exception {
        // No TestLicence shadow here, so the real check runs: play-now stops at license.renew,
        // raises no dialog and writes nothing to offline_receipts.
        OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        activity.versions(FILM, true); idle();
        assertNotNull(view(activity, "license.renew"));
        assertEquals("", dialog());
        assertTrue(prefs("offline_receipts").getAll().isEmpty());
    }

    /**
     * Unlike BooleanSupplier, the polled condition may throw.
     */
    interface Check { boolean ok() throws Exception; }

    static void waitFor(Check check) throws Exception {
        // At most 300 rounds of 50 ms real sleep plus 50 ms of looper time, about 15 s of each;
        // the check is then asserted once more, so a timeout fails the test.
        for (int i = 0; i < 300 && !check.ok(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); }
        assertTrue(check.ok());
    }
}
