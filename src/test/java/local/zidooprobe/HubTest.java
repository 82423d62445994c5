package local.zidooprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cinema hub's history, series page, cloud tab and settings, behind a licence that the test stands in for. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HubTest.Licensed.class, qualifiers = "w1280dp-h720dp-land")
public class HubTest {
    /** Test-only stand-in for a valid licence. */
    @Implements(LicenseManager.class)
    public static class Licensed {
        @Implementation protected static boolean isLicensed(Context context) { return true; }
        @Implementation protected static void refreshIfStale(Context context) { }
    }

    static final String COOKIE = "UID=7001_A1_1; CID=c7001; SEID=s7001";
    static final String ACCOUNT = ResumePoint.key(COOKIE, "0");

    @Before public void sites() throws Exception { local.stubs.LocalServer.start(); }

    static OfflineActivity hub(String screen) {
        // A remote control, not a touch screen, drives the hub.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        OfflineActivity activity = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        activity.show(screen); idle();
        return activity;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static View view(Activity activity, String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull(tag, view);
        return view;
    }

    static String text(Activity activity, String tag) { return MainActivityTest.texts(view(activity, tag)); }

    static void click(Activity activity, String tag) { view(activity, tag).performClick(); idle(); }

    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE); }

    static LibraryStore.Entry entry(String hash, String title, String state, String video, int position) throws Exception {
        LibraryStore.Entry entry = new LibraryStore.Entry();
        entry.account = ACCOUNT; entry.hash = hash; entry.title = title; entry.state = state; entry.videoId = video; entry.rootId = video;
        entry.position = position; entry.source = title + ".2023.1080p.WEB-DL.中字.mkv"; entry.movieYear = "2023";
        return entry;
    }

    static String hash(int n) { return String.format("%040x", n); }

    @Test public void historyListsSavedTitlesAndAFilmResumesWhereItStopped() throws Exception {
        new AccountStore(RuntimeEnvironment.getApplication()).save(COOKIE);
        LibraryStore store = new LibraryStore(RuntimeEnvironment.getApplication());
        store.put(entry(hash(1), "满江红", "failed", "", 0));
        store.put(entry(hash(2), "流浪地球2", "ready", "5001", 1_500_000));
        OfflineActivity activity = hub("history");
        assertTrue(text(activity, "history.0"), text(activity, "history.0").contains("流浪地球2\n继续观看 · 00:25:00"));
        assertTrue(text(activity, "history.1").contains("满江红\n准备未完成 · 点击重试"));
        click(activity, "history.0");
        Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Cloud115Activity.class.getName(), play.getComponent().getClassName());
        assertEquals(hash(2), play.getStringExtra("library_hash"));
        assertEquals("5001", play.getStringExtra("open_id"));
        assertEquals(ACCOUNT, play.getStringExtra("open_account"));
        assertEquals("流浪地球2", play.getStringExtra("display_title"));
        assertEquals("1080P", play.getStringExtra("display_quality"));
    }

    @Test public void seriesPageContinuesMarksWatchedEpisodesAndSwitchesFromThePlayer() throws Exception {
        new AccountStore(RuntimeEnvironment.getApplication()).save(COOKIE);
        Context context = RuntimeEnvironment.getApplication();
        LibraryStore store = new LibraryStore(context);
        for (int episode = 1; episode <= 2; episode++) {
            LibraryStore.Entry entry = entry(hash(10 + episode), "繁花 · 第1季 · 第" + episode + "集", "preparing", "", 0);
            entry.source = "繁花.S01E0" + episode + ".1080p.WEB-DL.中字.mkv"; entry.showTitle = "繁花"; entry.wantedSeason = 1; entry.wantedEpisode = episode;
            store.put(entry);
            store.progress(ACCOUNT, entry.hash, "600" + episode, episode == 1 ? 0 : 600_000, episode == 1, 2_400_000L);
            Thread.sleep(5);
        }
        // An earlier update check left 30 episodes of season 1 and a second group.
        MagnetSearch.Result show = new MagnetSearch.Result("繁花", "", "2023 电视剧", "");
        java.util.List<MagnetSearch.Result> rows = new java.util.ArrayList<>();
        for (int episode = 1; episode <= 30; episode++)
            rows.add(new MagnetSearch.Result("繁花.S01E" + episode + ".1080p", "magnet:?xt=urn:btih:" + hash(100 + episode), "1080p", "", new EpisodeInfo("第1季", 1, episode, episode)));
        rows.add(new MagnetSearch.Result("繁花 沪语版 第1集 1080p", "magnet:?xt=urn:btih:" + hash(200), "1080p", "", new EpisodeInfo("沪语版", 1, 1, 1)));
        new SeriesCache(context).save("seed", show, rows);
        OfflineActivity activity = hub("history");
        assertNull(activity.getWindow().getDecorView().findViewWithTag("history.1"));
        assertTrue(text(activity, "history.0"), text(activity, "history.0").contains("繁花\n第 2 集 · 继续观看 · 00:10:00"));
        click(activity, "history.0");
        assertEquals("▶ 继续第 2 集", text(activity, "series.continue").trim());
        assertEquals("第1季\n沪语版\n", text(activity, "series.group.0") + text(activity, "series.group.1"));
        assertEquals("1—24\n25—30\n", text(activity, "series.range.0") + text(activity, "series.range.1"));
        assertTrue(text(activity, "series.episode.0").startsWith("第 1 集\n已看完"));
        assertTrue(text(activity, "series.episode.1").startsWith("第 2 集\n已看 00:10:00  ·  已保存"));
        assertTrue(text(activity, "series.episode.2").startsWith("第 3 集\n未观看  ·  待播放"));
        assertEquals("series.group.0", move(activity, "series.continue", KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("series.episode.1", move(activity, "series.episode.0", KeyEvent.KEYCODE_DPAD_RIGHT));
        // Episode 3 has no saved file: the play path takes it with its versions.
        click(activity, "series.episode.2");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("繁花 · 第 3 集 · 1 个版本", ShadowToast.getTextOfLatestToast());
        click(activity, "series.range.1");
        assertTrue(text(activity, "series.episode.0").startsWith("第 25 集"));
        click(activity, "series.continue");
        Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("6002", play.getStringExtra("open_id"));
        assertEquals(Arrays.asList("第 1 集", "第 2 集"), Arrays.asList(play.getStringArrayExtra("episode_labels")).subList(0, 2));
        assertEquals(1, play.getIntExtra("episode_current", -1));
        // Episode 1, chosen in the player, plays next.
        shadowOf(activity).receiveResult(play, Activity.RESULT_OK, new Intent().putExtra("episode_index", 0).putExtra("episode_token", play.getStringExtra("episode_token")));
        idle();
        assertEquals("6001", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("open_id"));
    }

    @Test public void seriesUpdateCheckRunsTheSearchAgainAndReports() throws Exception {
        new AccountStore(RuntimeEnvironment.getApplication()).save(COOKIE);
        LibraryStore.Entry entry = entry(hash(30), "无名剧 · 第1集", "ready", "6101", 0);
        entry.showTitle = "无名剧"; entry.wantedEpisode = 1; entry.source = "无名剧.S01E01.1080p.WEB-DL.mkv";
        new LibraryStore(RuntimeEnvironment.getApplication()).put(entry);
        OfflineActivity activity = hub("history");
        click(activity, "history.0");
        click(activity, "series.update");
        assertEquals("正在检查…\n", text(activity, "series.update"));
        // The extra source's hidden browser loads nothing here and gives up at its own deadline.
        for (int i = 0; i < 200 && text(activity, "series.update").startsWith("正在"); i++) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        assertEquals("检查更新\n", text(activity, "series.update"));
        assertEquals("检查未完成，暂未发现新增剧集，请重试\n", text(activity, "series.feedback"));
    }

    @Test public void settingsItemsEachWork() throws Exception {
        OfflineActivity activity = hub("settings");
        PhoneInput phone = activity.phone = new PhoneInput(InetAddress.getLoopbackAddress(), activity::phoneText);
        try {
            click(activity, "settings.account");
            assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("reauth", false));
            click(activity, "settings.playback");
            assertEquals(1, prefs("cinema_settings").getInt("playback_mode", 0));
            assertTrue(text(activity, "settings.playback").contains(PlaybackChoice.LABELS[1]));
            click(activity, "settings.chinese");
            assertEquals(false, prefs("cinema_settings").getBoolean("chinese_subtitles", true));
            click(activity, "settings.font");
            assertEquals(23f, CinemaUi.font(activity, 20), 0.01f);
            assertTrue(text(activity, "settings.font").contains("字体大小\n大"));
            // The resource-site account arrives from the phone page and is kept for the sign-in.
            click(activity, "settings.source");
            String url = phone.address() + "/account";
            assertTrue(MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(url));
            Matcher token = Pattern.compile("name=token value=([0-9a-f-]+)").matcher(http(url, null));
            assertTrue(token.find());
            assertTrue(http(url, "token=" + token.group(1) + "&username=alice&password=p%3Aw").contains("账号已发送"));
            idle();
            assertEquals("alice", ExtraCredentials.username());
            assertEquals("p:w", ExtraCredentials.password());
            assertTrue(text(activity, "settings.source").contains("alice"));
            click(activity, "settings.phone");
            assertTrue(MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(phone.address() + "\n"));
            click(activity, "settings.update");
            assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            click(activity, "settings.license");
            assertEquals("连接服务器核验授权", ((TextView) view(activity, "license.status")).getText().toString());
            activity.show("settings"); idle();
            assertTrue(text(activity, "settings.about").contains("深空影院 0.10.15"));
            click(activity, "settings.about");
            // The support window's probe records the local report; nothing here connects to its port.
            long until = System.currentTimeMillis() + 5000;
            while (!OfflineHealth.read().contains("NO_LOGIN") && System.currentTimeMillis() < until) Thread.sleep(20);
            assertTrue(OfflineHealth.read(), OfflineHealth.read().contains("\"version\":\"0.10.15\"") && OfflineHealth.read().contains("\"hasLogin\":false"));
        } finally { phone.close(); }
    }

    static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) { connection.setDoOutput(true); connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); in.transferTo(out); return out.toString("UTF-8");
        }
    }

    @Test public void dpadMovesThroughHistorySettingsAndSeries() throws Exception {
        new AccountStore(RuntimeEnvironment.getApplication()).save(COOKIE);
        LibraryStore store = new LibraryStore(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 3; i++) store.put(entry(hash(i), "影片" + i, "ready", "50" + i, 0));
        OfflineActivity activity = hub("history");
        assertEquals("history.1", move(activity, "history.0", KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("history.2", move(activity, "history.1", KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("nav.history", move(activity, "history.0", KeyEvent.KEYCODE_DPAD_LEFT));
        activity.show("settings"); idle();
        assertEquals("settings.folder", move(activity, "settings.account", KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("nav.settings", move(activity, "settings.folder", KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("settings.account", move(activity, "nav.settings", KeyEvent.KEYCODE_DPAD_DOWN));
    }

    /** Focuses from, presses the key and gives the tag that holds focus after it. */
    static String move(Activity activity, String from, int code) {
        View view = view(activity, from); assertTrue(from, view.requestFocus());
        shadowOf(activity).setCurrentFocus(view);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
        return String.valueOf(activity.getWindow().getDecorView().findFocus().getTag());
    }

    @Test public void cloudTabSignedOutLeadsToTheQrLogin() {
        OfflineActivity activity = hub("cloud");
        assertTrue(MainActivityTest.texts(activity.getWindow().getDecorView()).contains("连接 115 后，可以浏览目录并播放已有影片。"));
        assertEquals("nav.cloud", move(activity, "cloud.login", KeyEvent.KEYCODE_DPAD_UP));
        click(activity, "cloud.login");
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("reauth", false));
    }
}
