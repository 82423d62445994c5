/*
 * Shared base of the hub tests. Before each test it starts the local servers, resets process and
 * cloud state and saves a fixed cookie as the account. After each test it tears down every
 * activity opened through open and closes the relay. Subclasses open OfflineActivity with hub,
 * drive it with click, move and until, and read it with text and screen. These helpers idle the
 * main looper, so posted work has run before an assertion.
 */
package local.zidooprobe;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import local.stubs.Cloud115;
import local.stubs.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Set-up and helpers of the hub's tests: the test-only licence, the local sites and 115. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestLicence.class, qualifiers = "w1280dp-h720dp-land")
public abstract class HubTest {
    static android.app.Application app() { return RuntimeEnvironment.getApplication(); }
    /** A login no server knows, for screens that read only the device. */
    String cookie = "UID=7001_A1_1; CID=c7001; SEID=s7001", account = ResumePoint.key(cookie, "0");

    /**
     * The servers start before the process reset. The saved cookie is the fixed one, and account
     * was derived from it with ResumePoint.key and root "0" until login() replaces both.
     */
    @Before public void sites() throws Exception { LocalServer.start(); TestProcess.fresh(); Cloud115.reset(); new AccountStore(app()).save(cookie); }
    /** Screens opened, closed after each test. */
    final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Every controller added by open is paused, stopped and destroyed; activities built any other
     * way are not torn down here.
     */
    @After public void close() { for (ActivityController<?> c : opened) c.pause().stop().destroy(); RelayService.closeRelay(); }

    /** Signs in at the local 115 as the QR screen does and stores the login. */
    Cloud115Client login() throws Exception {
        Cloud115Client client = new Cloud115Client();
        JSONObject token = client.token("tv");
        // Polls with no pause and no limit until status reports 2, then trades the token's uid for
        // the cookie.
        while (client.status(token) != 2) { }
        client.setCookie(cookie = client.finishLogin(token.getString("uid"), "tv"));
        new AccountStore(app()).save(cookie); account = ResumePoint.key(cookie, "0");
        return client;
    }

    OfflineActivity hub(String screen) {
        OfflineActivity activity = open(Robolectric.buildActivity(OfflineActivity.class));
        // show is followed by idle, so the screen's posted layout has run before the caller reads
        // it.
        activity.show(screen); idle();
        return activity;
    }

    <T extends Activity> T open(ActivityController<T> controller) { opened.add(controller); return controller.setup().get(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static View view(Activity activity, String tag) {
        View view = activity.getWindow().getDecorView().findViewWithTag(tag);
        // The tag is the failure message, so a missing view names itself.
        assertNotNull(tag, view);
        return view;
    }

    static String text(Activity activity, String tag) { return MainActivityTest.texts(view(activity, tag)); }

    static String screen(Activity activity) { return MainActivityTest.texts(activity.getWindow().getDecorView()); }

    /**
     * Draining the main looper after the click runs handlers that the click posted. Background
     * work may still be pending, and until covers that.
     */
    static void click(Activity activity, String tag) { view(activity, tag).performClick(); idle(); }

    static SharedPreferences prefs(String name) { return app().getSharedPreferences(name, Context.MODE_PRIVATE); }

    /** Waits, letting the main looper's clock run, until the condition holds. */
    static void until(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 400 rounds, each sleeping 25 ms of real time for background threads and advancing
        // the looper clock by 500 ms. That is about 10 s real and 200 s simulated before the final
        // assert fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); }
        assertTrue(done.getAsBoolean());
    }

    static String folder(Cloud115Client client, String parent, String name) throws Exception {
        // Only page 0 of the parent's children is searched, so a name further on is not found and
        // raises an AssertionError naming it.
        for (OfflineFlow.Item item : client.children(parent, 0).items) if (item.name.equals(name)) return item.id;
        throw new AssertionError(name);
    }

    /**
     * Builds an unsaved library entry for the current account. rootId is set equal to the video
     * id, and the source file name and the year are fixed.
     */
    LibraryStore.Entry entry(String hash, String title, String state, String video, int position) throws Exception {
        LibraryStore.Entry entry = new LibraryStore.Entry();
        entry.account = account; entry.hash = hash; entry.title = title; entry.state = state; entry.videoId = video; entry.rootId = video;
        entry.position = position; entry.source = title + ".2023.1080p.WEB-DL.中字.mkv"; entry.movieYear = "2023";
        return entry;
    }

    /**
     * Forty-digit zero-padded lowercase hex, for example hash(255) is 38 zeros followed by ff.
     */
    static String hash(int n) { return String.format("%040x", n); }

    /** Focuses from, presses the key and gives the tag that holds focus after it. */
    static String move(Activity activity, String from, int code) {
        // Focus must be granted, and the shadow's current focus is set as well, so the key event
        // starts from that view.
        View view = view(activity, from); assertTrue(from, view.requestFocusFromTouch());
        shadowOf(activity).setCurrentFocus(view);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
        // String.valueOf turns a focused view without a tag into the text null.
        return String.valueOf(activity.getWindow().getDecorView().findFocus().getTag());
    }
}
