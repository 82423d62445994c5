/*
 * Exercises the search tab end to end. Each test opens a licensed hub on the search tab, types a
 * title or sends one from the phone page, then polls the main looper until the grid, a notice or
 * stored preferences show the expected result. Setup starts the local sites, resets the app's
 * process-wide search statics through TestProcess and moves the clock past earlier tests' timers.
 * Teardown destroys every hub that was opened. Long idleFor jumps let the extra source reach its
 * timeout, since its WebView loads nothing here.
 */
package local.zidooprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import local.stubs.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The search screen, through OfflineActivity against the local magnet site and Wikidata. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestLicence.class)
public class SearchScreenTest {
    /**
     * Every hub opened in a test, so close() can tear each one down afterwards.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Counts the tests run so far; the k-th test idles k hours before it starts.
     */
    private static int runs;

    /**
     * The test clock starts at zero in every test, while the app's shared request queues and caches
     * keep the times of earlier tests: each test starts an hour later than the one before.
     */
    @Before public void sites() throws Exception {
        // TestProcess.fresh clears the queue and self-test flag a former test left before the
        // clock jumps ahead.
        LocalServer.start(); TestProcess.fresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(++runs));
    }

    /** Closes the hubs, so the extra source's shared request queue is not left waiting on a dropped timer. */
    @After public void close() { for (ActivityController<?> controller : opened) controller.pause().stop().destroy(); }

    @Test public void typedInitialsOfferLibraryTitlesAndChoosingOneSearches() throws Exception {
        OfflineActivity activity = open();
        EditText query = (EditText) view(activity, "home.query");
        // lldq are the initials of both titles, which come back as suggestion buttons in this
        // order.
        query.setText("lldq");
        assertEquals("流浪地球", ((Button) view(activity, "suggest.0")).getText().toString());
        assertEquals("流浪地球2", ((Button) view(activity, "suggest.1")).getText().toString());
        // The query box is made the current focus so that the D-pad down starts from it and lands
        // on the first suggestion.
        shadowOf(activity).setCurrentFocus(query);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(view(activity, "suggest.0").isFocused());
        // Choosing a suggestion copies it into the box and starts the search; D-pad up from the
        // first card then returns to the query box.
        view(activity, "suggest.1").performClick();
        assertEquals("流浪地球2", query.getText().toString());
        until(() -> film(activity, "film.0").equals("流浪地球2"));
        shadowOf(activity).setCurrentFocus(view(activity, "film.0"));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(query.isFocused());
    }

    @Test public void aTitleFromThePhoneIsSearchedAndWaitsWhileTheCurtainIsUp() throws Exception {
        OfflineActivity activity = open();
        // A loopback PhoneInput that feeds phoneText replaces the hub's own one, and finally
        // closes it so its port does not outlive the test.
        activity.phone = new PhoneInput(InetAddress.getLoopbackAddress(), activity::phoneText);
        try {
            view(activity, "home.phone").performClick();
            Dialog qr = ShadowDialog.getLatestDialog();
            // The QR dialog must also print the page address as text.
            assertTrue(qr.isShowing() && shows(qr.getWindow().getDecorView(), activity.phone.address()));
            qr.dismiss();
            send(activity.phone.address(), "满江红");
            // A title from the phone starts a search just as a typed one does.
            until(() -> film(activity, "film.0").equals("满江红"));
            // While the preparing curtain is up, a second phone title is held, so after idling the
            // box still shows the first title.
            activity.curtain.show("满江红", "", "2023", new MagnetSearch.Result("满江红", "/movies/2002/", "2023"), activity::backToFilms, () -> { });
            send(activity.phone.address(), "奥本海默");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("满江红", ((EditText) view(activity, "home.query")).getText().toString());
            // Pressing the curtain's back button runs backToFilms, and only then is the held title
            // searched.
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("preparing.back").performClick();
            until(() -> film(activity, "film.0").equals("奥本海默"));
        } finally { activity.phone.close(); }
    }

    @Test public void aTitleSearchFillsAPosterGridIsCachedAndEmptyOrNoResultsSaySo() throws Exception {
        OfflineActivity activity = open();
        EditText query = (EditText) view(activity, "home.query");
        query.setText("  ");
        view(activity, "home.search").performClick();
        // Blank input is refused with the prompt asking for a title of 1 to 120 characters.
        assertTrue(shows(activity.getWindow().getDecorView(), "请输入 1～120 字的片名"));
        query.setText("沙丘2");
        view(activity, "home.search").performClick();
        // The magnet site's row leads the merged grid, with its poster.
        until(() -> film(activity, "film.0").equals("沙丘2") && String.valueOf(((ViewGroup) view(activity, "film.0")).getChildAt(0).getTag()).startsWith("https://image.tmdb.org/t/p/w500/"));
        // The extra source's WebView loads nothing here: it ends in its own timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        // After 46 s of looper time the extra source has timed out, and the tab notes that some
        // sources did not answer.
        until(() -> shows(activity.getWindow().getDecorView(), "部分来源未响应"));
        view(activity, "home.search").performClick();
        // Searching the same title again shows the found notice at once, without polling.
        assertTrue(shows(activity.getWindow().getDecorView(), "「沙丘2」找到"));
        query.setText("没有这部片");
        view(activity, "home.search").performClick();
        // A title with no match empties the grid, and once the extra source times out, the
        // no-results notice names the query.
        until(() -> film(activity, "film.0").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        until(() -> shows(activity.getWindow().getDecorView(), "没有找到「没有这部片」相关影片"));
    }

    @Test public void recommendationsFallBackToTheMagnetSiteAndAreKeptForTheDay() throws Exception {
        OfflineActivity activity = open();
        // No recommendation card exists until the extra source has had its time.
        assertNull(view(activity, "recommend.0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        // After the timeout the feed falls back to the magnet site's list, and it is stored with
        // extra set to false.
        until(() -> film(activity, "recommend.0").equals("流浪地球2"));
        SharedPreferences feed = activity.getSharedPreferences("recommendation_feed", 0);
        assertTrue(!feed.getBoolean("extra", true) && feed.getString("films", "").contains("流浪地球2"));
        // A feed written now and marked as coming from the extra source counts as current: a new
        // hub shows its 繁花 card and leaves attempted at 7.
        feed.edit().putString("films", "[{\"title\":\"繁花\",\"path\":\"extra:/tv/fanhua\",\"detail\":\"剧集\",\"poster\":\"\"}]")
                .putLong("updated", System.currentTimeMillis()).putBoolean("extra", true).putLong("attempted", 7).commit();
        OfflineActivity later = open();
        assertEquals("繁花", film(later, "recommend.0"));
        assertEquals(7, feed.getLong("attempted", 0));
    }

    @Test public void theTitleLibraryUpdatesInTheBackgroundAndBacksOffAfterAFailure() throws Exception {
        OfflineActivity activity = open();
        SharedPreferences refresh = activity.getSharedPreferences("title_refresh", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Fifteen seconds in, the background update has stored an ok time for the Wikidata film
        // titles.
        until(() -> refresh.getLong("ok:wiki:film", 0) > 0);
        ((EditText) view(activity, "home.query")).setText("lxhzj");
        // After that update the library offers this title for lxhzj.
        assertEquals("罗小黑战记", ((Button) view(activity, "suggest.0")).getText().toString());
        // Only an archive page past the end is due now: it fails, and the catalogue cools down.
        SharedPreferences.Editor due = refresh.edit().putString("cursor:dy", "/dy/index_999.html");
        // Every category's latest list, and every archive except dy's, is marked as done now, so
        // the dy archive at the past-the-end cursor is the only due job.
        for (String category : TitleCatalog.CATEGORIES) {
            due.putLong("ok:latest:" + category, System.currentTimeMillis());
            if (!category.equals("dy")) due.putLong("ok:archive:" + category, System.currentTimeMillis());
        }
        due.commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        until(() -> refresh.getLong("failed:catalog", 0) > 0);
        // The try time of that archive is recorded; 15 more seconds within the cool-down leave it
        // unchanged, so the job is not retried.
        long tried = refresh.getLong("try:archive:dy", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tried, refresh.getLong("try:archive:dy", 0));
    }

    @Test public void theSearchSelfTestStartedByMainActivityPassesAgainstTheMagnetSite() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        // Setting up MainActivity and idling starts SearchProbeService; the service is built from
        // that same intent and given start id 1.
        assertEquals(SearchProbeService.class.getName(), started.getComponent().getClassName());
        ServiceController<SearchProbeService> service = Robolectric.buildService(SearchProbeService.class, started).create().startCommand(0, 1);
        // The probe's result is read back through SearchSelfTest.read; it must pass and report a
        // valid magnet.
        until(() -> SearchSelfTest.read(main).contains("\"state\":\"PASS\""));
        assertTrue(SearchSelfTest.read(main).contains("\"magnetValid\":true"));
        // Started again a minute later: the first run's 70-second limit ended with that run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // 60 + 15 s is 75 s after the first start, past that run's 70 s limit, and the process has
        // not been killed.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        until(() -> SearchSelfTest.read(main).contains("\"state\":\"PASS\""));
    }

    private OfflineActivity open() {
        // Kept in opened so that close() tears this hub down after the test.
        ActivityController<OfflineActivity> controller = Robolectric.buildActivity(OfflineActivity.class).setup();
        opened.add(controller);
        OfflineActivity activity = controller.get();
        // A TV box has no touch screen: the remote's keys move focus outside touch mode.
        view(activity, "nav.search").requestFocusFromTouch();
        view(activity, "nav.search").performClick();
        return activity;
    }

    private static View view(Activity activity, String tag) { return activity.getWindow().getDecorView().findViewWithTag(tag); }

    /** The title a grid card shows, or "" when there is no such card. */
    private static String film(Activity activity, String tag) {
        View card = view(activity, tag);
        // A card with a null description reads as the string "null", not "".
        return card == null ? "" : String.valueOf(card.getContentDescription());
    }

    private static boolean shows(View view, String text) {
        // Searches depth first; Buttons and EditTexts count here because they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** Runs the main looper while background reads finish, for at most ten seconds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Idles first so posted results are delivered, then sleeps in real time so background
        // threads can move on.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
        assertTrue(done.getAsBoolean());
    }

    /** Sends a title as the phone page does: read its form token, then post the form. */
    private static void send(String address, String title) throws Exception {
        // Fetches the page first for its form token, as a browser would.
        Matcher token = Pattern.compile("name=token value=([0-9a-f-]+)>").matcher(read((HttpURLConnection) new URL(address + "/").openConnection()));
        assertTrue(token.find());
        HttpURLConnection post = (HttpURLConnection) new URL(address + "/").openConnection();
        // Redirects are turned off so the 303 itself is read, and setDoOutput turns the request
        // into a POST.
        post.setInstanceFollowRedirects(false); post.setDoOutput(true);
        post.getOutputStream().write(("token=" + token.group(1) + "&text=" + URLEncoder.encode(title, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(303, post.getResponseCode());
    }

    private static String read(HttpURLConnection connection) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        connection.getInputStream().transferTo(out);
        return out.toString("UTF-8");
    }
}
