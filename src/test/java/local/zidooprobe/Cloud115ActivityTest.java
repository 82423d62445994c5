/*
 * Robolectric tests that drive Cloud115Activity against the local server from local.stubs, which
 * is started and reset before each test. Each test opens the activity with an intent, then moves
 * it forward through click and await. These poll the main looper every 50 ms for up to 20 s until
 * the wanted text shows and, when settled, the login button is enabled again. Tests skip the QR
 * screen by signing in through Cloud115Client and saving the cookie in AccountStore. Playback goes
 * through player, which runs RelayService by hand; results are fed back with receiveResult.
 */
package local.zidooprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import local.stubs.Cloud115;
import local.stubs.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Cloud115Activity against the local 115 stand-in (stubs/host/local/stubs/Cloud115*.java). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestLicence.class)
public class Cloud115ActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the last opened activity so stop can tear it down; it stays null in tests that never
     * call open.
     */
    private ActivityController<Cloud115Activity> controller;

    @Before public void start() throws Exception { LocalServer.start(); Cloud115.reset(); }
    /**
     * Closing the relay keeps a server started by a playback test from carrying into the next
     * test.
     */
    @After public void stop() { if (controller != null) controller.pause().stop().destroy(); RelayService.closeRelay(); }

    @Test public void logsInByQr() throws Exception {
        Activity a = open(new Intent());
        await(a, "尚未登录");
        // Slot 1 is the second row of the slot dialog; this test's last assertion ties it to
        // os_windows.
        askQr(a, 1);
        // Not settled: the QR poll keeps a job running, so the login button stays disabled.
        await(a, "请用手机 115 扫码确认", false);
        ImageView qr = qr(a);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertEquals(232, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        // Expiring every code on the server makes the running poll end with the
        // cancelled-or-expired message, so a second request can be made.
        Cloud115.expireQrCodes();
        await(a, "二维码已取消或过期");
        askQr(a, 1);
        await(a, "已扫描，请在手机确认登录", false);
        // The root listing with its folder row shows the second code was confirmed and the cookie
        // stored.
        await(a, "[文件夹] 电影");
        // The stored cookie must hold UID, CID, SEID and KID in this order; the UID's trailing
        // digits are matched loosely.
        assertTrue(new AccountStore(a).read().matches("UID=100001_A1_[0-9]+; CID=\\w+; SEID=\\w+; KID=\\w+"));
        assertEquals("os_windows", a.getSharedPreferences("cinema_settings", 0).getString("cloud_login_slot", ""));
    }

    @Test public void browsesPageByPage() throws Exception {
        login();
        Activity a = open(new Intent());
        click(a, "[文件夹] 剧集");
        click(a, "[文件夹] 繁花");
        await(a, "繁花 · 第 1 页");
        // Forty video rows here and 23 on the next page means a folder of 63 videos split at 40
        // per page.
        assertEquals(40, videos(a));
        click(a, "下一页");
        await(a, "繁花 · 第 2 页");
        assertEquals(23, videos(a));
        click(a, "上一页");
        await(a, "繁花 · 第 1 页");
        click(a, "← 上一级");
        await(a, "剧集 · 第 1 页");
        // The parent folder lists only folders, so no row starts with the play mark.
        assertEquals(0, videos(a));
        click(a, "← 上一级");
        click(a, "[文件夹] 云下载");
        await(a, "此目录为空。");
    }

    @Test public void setsTransferFolder() throws Exception {
        String cookie = login();
        Activity a = open(new Intent());
        click(a, "[文件夹] 云下载");
        await(a, "云下载 · 第 1 页");
        click(a, "设为转存目录");
        await(a, "已设为默认转存目录");
        // Folder choices are stored per account key, built from the cookie and "0", under the
        // folder: and folder_name: prefixes.
        String key = ResumePoint.key(cookie, "0");
        assertEquals(folder(cookie, "0", "云下载"), a.getSharedPreferences("cinema_settings", 0).getString("folder:" + key, ""));
        assertEquals("云下载", a.getSharedPreferences("cinema_settings", 0).getString("folder_name:" + key, ""));
    }

    @Test public void playsThroughRelayAndOffersResume() throws Exception {
        login();
        Activity a = open(new Intent());
        String name = "▶ 流浪地球2.The.Wandering.Earth.II.2023.1080p.WEB-DL.H264.mkv";
        click(a, "[文件夹] 电影");
        click(a, name);
        ShadowActivity.IntentForResult player = player(a);
        String relay = player.intent.getData().toString();
        // The range is inclusive, so 70000 to 74095 is 4096 bytes.
        byte[] relayed = fetch(relay, "bytes=70000-74095");
        assertEquals(4096, relayed.length);
        // The cast address must serve the same bytes for the same range as the relay address the
        // player got.
        assertArrayEquals(fetch(RelayService.castAddress(relay), "bytes=70000-74095"), relayed);
        // 754000 ms is 754 s, or 12 min 34 s, which must show as 00:12:34.
        shadowOf(a).receiveResult(player.intent, Activity.RESULT_OK, new Intent().putExtra("position", 754000).putExtra("duration", 7_200_000));
        await(a, "已保存进度 · 00:12:34");
        assertEquals(754000, a.getSharedPreferences("resume_points", 0).getAll().values().iterator().next());
        click(a, name);
        // With a saved position, choosing the same video asks whether to resume or start over
        // instead of playing at once.
        assertArrayEquals(new CharSequence[] {"继续播放 · 00:12:34", "从头播放"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
    }

    @Test public void namesDownloadAfterPlayback() throws Exception {
        String cookie = login(), key = ResumePoint.key(cookie, "0");
        Cloud115Client client = new Cloud115Client(); client.setCookie(cookie);
        // The 1080p season pack of the data set (stubs/data/catalog.json), twelve files.
        MagnetLink link = MagnetLink.parse("magnet:?xt=urn:btih:e6938d3198ef1963c70d5d55a2f1f75878b1d07d&dn=" + URLEncoder.encode("漫长的季节.The.Long.Season.S01.1080p.WEB-DL.H264.中字", "UTF-8"));
        String target = folder(cookie, "0", "云下载");
        client.addOffline(link, target);
        OfflineFlow.Task task = OfflineFlow.find(client, link.hash);
        // Polls up to five more times while the task waits; status 2 is the finished state this
        // test expects.
        for (int i = 0; i < 5 && task.waiting(); i++) task = OfflineFlow.find(client, link.hash);
        assertEquals(2, task.status);
        // Looks for season 1, episode 1 inside the task's folder; the file keeps its release name
        // until playback.
        OfflineFlow.Target found = EpisodeFiles.locate(client, task.fileId, 1, 1, false);
        assertEquals("漫长的季节.S01E01.1080p.WEB-DL.H264.中字.mkv", found.video.name);
        LibraryStore.Entry entry = new LibraryStore.Entry();
        entry.account = key; entry.hash = link.hash; entry.title = entry.showTitle = "漫长的季节"; entry.source = "漫长的季节 第1季 第1-12集"; entry.detail = "1080P"; entry.magnet = link.uri;
        // Through library_hash, the entry gives the activity the root folder, video id and wanted
        // episode that the renames below depend on.
        entry.destination = target; entry.state = "ready"; entry.rootId = task.fileId; entry.videoId = found.video.id; entry.wantedSeason = entry.wantedEpisode = 1;
        new LibraryStore(context).put(entry);
        Activity a = open(new Intent().putExtra("display_title", "漫长的季节").putExtra("library_hash", link.hash).putExtra("open_id", found.video.id).putExtra("open_account", key));
        ShadowActivity.IntentForResult player = player(a);
        // Returning a position of 600000 ms ends playback; the renames are then checked through
        // the client, not on screen.
        shadowOf(a).receiveResult(player.intent, Activity.RESULT_OK, new Intent().putExtra("position", 600000));
        String video = found.video.name, root = link.name;
        // Polls every 300 ms for up to 20 s until both the video and its root folder have new
        // names.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (video.equals(found.video.name) || root.equals(link.name)); Thread.sleep(300)) {
            video = client.file(found.video.id).name; root = client.file(task.fileId).name;
        }
        assertEquals("漫长的季节 第1季 第1集 1080P.mkv", video);
        // The source's "1-12" range is expected back with a dash in place of the hyphen.
        assertEquals("漫长的季节 第1季 第1—12集 1080P", root);
    }

    @Test public void savesLoginQrOnLongPress() throws Exception {
        Activity a = open(new Intent());
        askQr(a, 0);
        await(a, "请用手机 115 扫码确认", false);
        // A stream of the test's own for the row the app inserts: closing Robolectric's file-backed one needs java.io opened.
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(android.net.Uri.parse("content://media/external/images/media/1"), saved);
        assertTrue(qr(a).performLongClick());
        assertEquals("二维码已保存，可在 115 扫一扫中选择相册", ShadowToast.getTextOfLatestToast());
        assertEquals("\u0089PNG", new String(saved.toByteArray(), 0, 4, "ISO-8859-1"));
        // The inserted MediaStore row must declare the PNG type as well.
        assertEquals("image/png", shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    /** The QR code takes focus while shown: a remote reaches it with DOWN from the toolbar, to long-press it. */
    @Test public void loginQrTakesFocus() throws Exception {
        Activity a = open(new Intent());
        askQr(a, 0);
        await(a, "请用手机 115 扫码确认", false);
        View login = views(a.getWindow().getDecorView(), "扫码登录").get(0);
        login.requestFocusFromTouch(); // a remote's keys leave touch mode
        // Once focus is out of touch mode, DOWN from the login button must land on the QR image
        // itself.
        View below = login.focusSearch(View.FOCUS_DOWN);
        assertSame(qr(a), below);
        assertTrue(below.requestFocus());
    }

    @Test public void logsOutAfterConfirm() throws Exception {
        login();
        Activity a = open(new Intent());
        click(a, "退出登录");
        // Logout waits for the dialog's positive button; idle then runs the queued work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", new AccountStore(a).read());
        await(a, "本机授权已清除");
    }

    @Test public void replacedSessionAsksForLoginAgain() throws Exception {
        login();
        signIn(); // a newer login on the same slot ends the stored session
        Activity a = open(new Intent());
        // The stored cookie no longer works on the server, so the activity reports it, offers the
        // re-scan button and clears the store.
        await(a, "115 登录已失效，请重新扫码连接");
        await(a, "重新扫码");
        assertEquals("", new AccountStore(a).read());
    }

    @Test public void goneFileIsReported() throws Exception {
        String cookie = login();
        Cloud115Client client = new Cloud115Client(); client.setCookie(cookie);
        // Takes the first item on the first page of the movie folder and deletes it on the server
        // before the activity opens it.
        String id = client.children(folder(cookie, "0", "电影"), 0).items.get(0).id;
        client.deleteExact(id);
        assertTrue(client.missing(id));
        Activity a = open(new Intent().putExtra("display_title", "流浪地球2").putExtra("library_hash", "0123456789abcdef0123456789abcdef01234567").putExtra("open_id", id).putExtra("open_account", ResumePoint.key(cookie, "0")));
        await(a, "影片文件已不在云盘，请重新准备播放或移除记录");
    }

    private Activity open(Intent intent) {
        // setClass keeps the given extras; setup drives create, start and resume before the
        // activity is returned.
        controller = Robolectric.buildActivity(Cloud115Activity.class, intent.setClass(context, Cloud115Activity.class)).setup();
        return controller.get();
    }

    /** Logs in through the app's client as the QR screen does and stores the cookie. */
    private String login() throws Exception { String cookie = signIn(); new AccountStore(context).save(cookie); return cookie; }

    private static String signIn() throws Exception {
        Cloud115Client client = new Cloud115Client();
        JSONObject token = client.token("tv");
        // Spins on status until it returns 2, with no timeout and no pause between polls.
        while (client.status(token) != 2) { }
        // finishLogin with the same platform name gives the cookie string.
        return client.finishLogin(token.getString("uid"), "tv");
    }

    private String folder(String cookie, String parent, String name) throws Exception {
        Cloud115Client client = new Cloud115Client(); client.setCookie(cookie);
        // Only page 0 of the parent is searched; a missing name fails the test with that name.
        for (OfflineFlow.Item item : client.children(parent, 0).items) if (item.name.equals(name)) return item.id;
        throw new AssertionError(name);
    }

    private void askQr(Activity a, int slot) throws Exception {
        click(a, "扫码登录");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem picks the slot row; the positive button then starts the QR request.
        shadowOf(dialog).clickOnItem(slot);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the relay service as the system would and returns the player intent it leads to. */
    private ShadowActivity.IntentForResult player(Activity a) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            // Robolectric records started services without running them, so the relay is created
            // and started here by hand.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service == null) continue;
            // Uses flags 0 and start id 1; the idle after it lets queued main-thread work run
            // before the player intent is read.
            Robolectric.buildService(RelayService.class, service).create().startCommand(0, 1);
            idle();
            return shadowOf(a).getNextStartedActivityForResult();
        }
        throw new AssertionError(text(a.getWindow().getDecorView()));
    }

    private static byte[] fetch(String address, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestProperty("Range", range);
        // A 206 shows the server honoured the Range header instead of sending the whole file.
        assertEquals(206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) { return in.readAllBytes(); }
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void await(Activity a, String wanted) throws Exception { await(a, wanted, true); }

    /** Waits for text on screen and, when settled, for no job to run (the login button is enabled). */
    private static void await(Activity a, String wanted, boolean settled) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            View root = a.getWindow().getDecorView();
            // Either the first-login label or the re-scan label counts as the login button; when
            // settled, get(0) throws if neither is on screen.
            List<View> login = views(root, "扫码登录"); login.addAll(views(root, "重新扫码"));
            if (text(root).contains(wanted) && (!settled || login.get(0).isEnabled())) return;
        }
        fail("no " + wanted + " in " + text(a.getWindow().getDecorView()));
    }

    private static void click(Activity a, String label) throws Exception {
        // Waits for the label with settled true, so a click never lands while a job is still
        // running.
        await(a, label);
        views(a.getWindow().getDecorView(), label).get(0).performClick();
        idle();
    }

    private static ImageView qr(Activity a) {
        for (View view : all(a.getWindow().getDecorView())) if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return (ImageView) view;
        throw new AssertionError("no QR");
    }

    private static int videos(Activity a) { return views(a.getWindow().getDecorView(), "▶ ").size(); }

    private static List<View> views(View root, String prefix) {
        List<View> out = new ArrayList<>();
        // Matching is by prefix, so an empty prefix returns every TextView.
        for (View view : all(root)) if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) out.add(view);
        return out;
    }

    private static String text(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : views(root, "")) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    private static List<View> all(View view) {
        // Walks depth-first with each parent before its children, so the lists follow tree order.
        List<View> out = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
