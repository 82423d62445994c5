/*
 * Drives the cloud tab and the settings list of OfflineActivity through the helpers of HubTest.
 * Each test opens a screen with hub, moves focus with key presses and clicks tagged views. It then
 * checks the visible text, the stored preferences or the next started intent. The cloud test signs
 * in at the local server, stores a mounted folder for the new account and pages through it. The
 * settings test binds a PhoneInput to loopback and talks to it over real HTTP. band and http are
 * local helpers for pixel comparison and plain requests.
 */
package local.zidooprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The cloud tab and the settings, through OfflineActivity. */
public class HubScreensTest extends HubTest {
    @Test public void cloudTabLogsInThenBrowsesFromTheTransferFolderPageByPageAndPlays() throws Exception {
        // Clearing the stored account first makes the cloud tab render its not-signed-in prompt
        // instead of a listing.
        new AccountStore(app()).clear();
        OfflineActivity activity = hub("cloud");
        assertTrue(screen(activity).contains("连接 115 后，可以浏览目录并播放已有影片。"));
        // Pressing up from the login button must land on the cloud entry of the navigation bar, so
        // the button heads the tab's focus order.
        assertEquals("nav.cloud", move(activity, "cloud.login", KeyEvent.KEYCODE_DPAD_UP));
        click(activity, "cloud.login");
        // The login button only starts an activity flagged reauth. The test then signs in itself,
        // and login() replaces the cookie and account fields that the lines below use.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("reauth", false));
        Cloud115Client client = login();
        // The folder id is found by name among the root's first page of children. The id and the
        // name are stored under keys suffixed with the new account, and the cloud tab reads those
        // keys on the next show.
        prefs("cinema_settings").edit().putString("folder:" + account, folder(client, "0", "剧集")).putString("folder_name:" + account, "剧集").commit();
        activity.show("cloud");
        // The listing arrives off the main thread, so the test waits until an item tagged
        // cloud.item.2 exists.
        until(() -> activity.getWindow().getDecorView().findViewWithTag("cloud.item.2") != null);
        assertTrue(screen(activity).contains("剧集\n挂载目录 · 第 1 页"));
        // Scans item tags from 0 upward until one text contains the series name. If none matches,
        // text() fails its assertNotNull on the first missing tag.
        int show = 0; while (!text(activity, "cloud.item." + show).contains("繁花")) show++;
        click(activity, "cloud.item." + show);
        until(() -> screen(activity).contains("子目录 · 第 1 页"));
        // Down from item 39 must reach cloud.next. That holds only if item 39 is the page's last
        // row, that is, tags 0 to 39 on one page.
        assertEquals("cloud.next", move(activity, "cloud.item.39", KeyEvent.KEYCODE_DPAD_DOWN));
        click(activity, "cloud.next");
        until(() -> screen(activity).contains("子目录 · 第 2 页"));
        click(activity, "cloud.item.0");
        // A file click starts the player directly. PlaybackTicket.take returning non-null shows
        // that the ticket is bound to this account and this open_id.
        Intent play = shadowOf(activity).getNextStartedActivity();
        String id = play.getStringExtra("open_id");
        assertTrue(play.getBooleanExtra("return_to_cloud", false) && PlaybackTicket.take(play.getStringExtra("playback_ticket"), account, id) != null);
        // Back from the sub-folder returns to the mounted folder's first page, not to page 2 of
        // the sub-folder.
        activity.onBackPressed();
        until(() -> screen(activity).contains("挂载目录 · 第 1 页"));
    }

    @Test public void settingsItemsEachWork() throws Exception {
        new AccountStore(app()).clear();
        OfflineActivity activity = hub("settings");
        // The activity's own PhoneInput is replaced by one on loopback, so this process can reach
        // it; its text callback is still the activity's phoneText. The finally block closes it
        // even when an assertion fails.
        PhoneInput phone = activity.phone = new PhoneInput(InetAddress.getLoopbackAddress(), activity::phoneText);
        try {
            assertEquals("settings.folder", move(activity, "settings.account", KeyEvent.KEYCODE_DPAD_DOWN));
            assertEquals("nav.settings", move(activity, "settings.folder", KeyEvent.KEYCODE_DPAD_LEFT));
            click(activity, "settings.account");
            assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("reauth", false));
            // One click moves the playback mode from 0 to 1, and the item's text shows LABELS[1].
            click(activity, "settings.playback");
            assertEquals(1, prefs("cinema_settings").getInt("playback_mode", 0));
            assertTrue(text(activity, "settings.playback").contains(PlaybackChoice.LABELS[1]));
            click(activity, "settings.chinese");
            assertEquals(false, prefs("cinema_settings").getBoolean("chinese_subtitles", true));
            // One press of the font item moves to the large step, and CinemaUi.font then scales a
            // base of 20 to 23, a factor of 1.15.
            click(activity, "settings.font");
            assertEquals(23f, CinemaUi.font(activity, 20), 0.01f);
            assertTrue(text(activity, "settings.font").contains("字体大小\n大"));
            click(activity, "settings.source");
            // The source dialog shows the phone address plus /account. A GET returns a form
            // holding a token, and the POST must send that token back.
            String url = phone.address() + "/account";
            assertTrue(MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(url));
            Matcher token = Pattern.compile("name=token value=([0-9a-f-]+)").matcher(http(url, null));
            assertTrue(token.find());
            // The body is form-encoded, so p%3Aw arrives as p:w, which the ExtraCredentials check
            // below expects.
            assertTrue(http(url, "token=" + token.group(1) + "&username=alice&password=p%3Aw").contains("账号已发送"));
            // Idling lets the main looper deliver the received credentials before the item label
            // is read.
            idle();
            assertEquals("alice p:w", ExtraCredentials.username() + " " + ExtraCredentials.password());
            assertTrue(text(activity, "settings.source").contains("alice"));
            click(activity, "settings.phone");
            assertTrue(MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(phone.address() + "\n"));
            click(activity, "settings.update");
            assertEquals(UpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            click(activity, "settings.license");
            assertEquals("连接服务器核验授权", ((TextView) view(activity, "license.status")).getText().toString());
            // Showing settings again rebuilds the list after the licence screen replaced it.
            activity.show("settings"); idle();
            assertTrue(text(activity, "settings.about").contains("深空影院 0.10.15"));
            click(activity, "settings.about");
            // The support window's probe records the local report; nothing here connects to its port.
            until(() -> OfflineHealth.read().contains("NO_LOGIN"));
            // The report is matched only as text for the version and the hasLogin flag, and the
            // whole report is the failure message.
            assertTrue(OfflineHealth.read(), OfflineHealth.read().contains("\"version\":\"0.10.15\"") && OfflineHealth.read().contains("\"hasLogin\":false"));
        } finally { phone.close(); }
    }

    /** Scrolled content stays inside the scroll area: the header's band draws the same at any scroll. */
    @Test public void scrolledContentStaysBelowTheHeader() throws Exception {
        OfflineActivity activity = hub("settings");
        // The scroll view is taken as the second child of the home entry's grandparent, which
        // assumes the header comes first in that container.
        View scroll = ((ViewGroup) view(activity, "nav.home").getParent().getParent()).getChildAt(1);
        // at[1] is the scroll view's top in window coordinates, so the band covers exactly the
        // area above it.
        int[] at = new int[2]; scroll.getLocationInWindow(at);
        Bitmap header = band(activity, at[1]);
        scroll.scrollTo(0, 300);
        assertTrue(header.sameAs(band(activity, at[1])));
    }

    /**
     * Runs one second of main looper clock so posted layout and animation settle. It then draws
     * the decor view into a bitmap only height pixels tall, which clips everything below the band.
     */
    private static Bitmap band(OfflineActivity activity, int height) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = activity.getWindow().getDecorView();
        Bitmap band = Bitmap.createBitmap(decor.getWidth(), height, Bitmap.Config.ARGB_8888); decor.draw(new Canvas(band));
        return band;
    }

    /**
     * A non-null form turns the request into a POST of its UTF-8 bytes. A status of 400 or more
     * reads the error stream, so a refusal returns its body instead of throwing, and the body is
     * decoded as UTF-8.
     */
    static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) { connection.setDoOutput(true); connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); in.transferTo(out); return out.toString("UTF-8");
        }
    }
}
