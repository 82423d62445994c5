/*
 * Drives the cinema home the way a remote would. open() starts MainActivity, clicks its search
 * entry, builds the OfflineActivity that click started, and waits for the first shelf card. The
 * tests then find views by tag, send D-pad key pairs and poll with waitFor. waitFor alternates
 * main-looper idling with real sleeps, so work finishing off the main thread has wall time before
 * each check. content() reaches the current page through the view tree above nav.home, so any test
 * that reads it depends on that layout.
 */
package local.zidooprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import local.stubs.Focus;
import local.stubs.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The cinema home as MainActivity opens it, against the hao6v and TMDB stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi", shadows = {TestLicence.class, Focus.class})
public class HomeTest {
    // Set by open(). tag() searches only this hub's window.
    private OfflineActivity hub;

    @Before public void start() throws Exception { LocalServer.start(); }
    /** Closes the hub, so the extra source's shared request queue is not left waiting on a dropped timer. */
    @After public void close() { PosterCache.pause(false); if (controller != null) controller.pause().stop().destroy(); }

    @Test public void opensCinemaHome() {
        open();
        // Cards are tagged latest.item.<row>.<index>. The first card of row 0 must show 沙丘2 as its
        // first visible text.
        assertEquals("沙丘2", text(tag("latest.item.0.0")).get(0));
        // Every LatestCatalog row needs at least its first card. The row title is the assertion
        // message, so a failure names the empty row.
        for (int kind = 0; kind < LatestCatalog.COUNT; kind++) assertNotNull(LatestCatalog.TITLES[kind], tag("latest.item." + kind + ".0"));
        // Index 2 of row 0 is still a Button: the "more" tile after the front page's two films.
        assertTrue(tag("latest.item.0.2") instanceof Button);
        // Moving right past the last card reaches the "more" tile, which loads the category's next page.
        tag("latest.item.0.1").requestFocus(); key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Once the next page loads, the tile becomes a film card. The wait therefore needs index 2
        // to exist and no longer be a Button.
        waitFor(() -> tag("latest.item.0.2") != null && !(tag("latest.item.0.2") instanceof Button));
        assertEquals("满江红", text(tag("latest.item.0.2")).get(0));
        tag("latest.item.0.2").requestFocus(); key(KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor(() -> tag("latest.item.0.4") != null);
        // The row ends at index 4: a view exists there and none at 5.
        assertNull(tag("latest.item.0.5"));
        // Refresh reloads the front page: the shelf is back to its two newest films.
        tag("nav.home").requestFocus(); tag("latest.refresh").performClick();
        // Refresh is done when index 2 is the more tile again, which shows the loaded pages were
        // dropped.
        waitFor(() -> tag("latest.item.0.2") instanceof Button);
        for (String action : new String[] {"latest.play", "latest.quality"}) {
            // The title is the third child of the view two levels above the action button. It is
            // read before the click so the next page can be checked for it.
            String title = ((TextView) ((ViewGroup) tag(action).getParent().getParent()).getChildAt(2)).getText().toString();
            tag(action).performClick();
            // Both reach the film's versions: play now picks one, the quality panel lists them.
            assertTrue(text(content()).contains(title) && text(content()).stream().anyMatch(line -> line.contains("版本")));
            // Back returns to the home, so the second action starts from the same screen as the
            // first.
            hub.onBackPressed();
        }
    }

    @Test public void browsesDiscoverySections() {
        open();
        // Discovery cards fill in after the first shelf card that open() waited for, so they get
        // their own wait.
        waitFor(() -> tag("discover.film.0") != null);
        // A set is compared because this tab's order is not checked.
        assertEquals(Set.of("流浪地球2", "奥本海默", "沙丘2"), Set.copyOf(picks()));
        tag("latest.refresh").requestFocus(); key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Down from the refresh button lands on the first discovery tab.
        assertEquals("discover.tab.0", focused());
        tag("discover.tab.3").performClick();
        // The picks are read right after the click with no wait, so switching to this tab must
        // fill the cards at once.
        assertEquals(Set.of("繁花", "漫长的季节", "三体", "怪奇物语", "黑暗荣耀", "葬送的芙莉莲"), Set.copyOf(picks()));
        tag("discover.tab.4").performClick();
        assertEquals(5, picks().size());
        // 精选片单: the site's yearly charts, one at a time; named-only films are found through the site search.
        tag("discover.tab.1").performClick();
        waitFor(() -> tag("discover.film.0") != null);
        assertTrue(((Button) tag("discover.topic")).getText().toString().contains("2023年度电影榜单"));
        // The chart is compared as a list, so the site's ranking order counts.
        assertEquals(List.of("奥本海默", "流浪地球2", "满江红", "封神第一部"), picks());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("discover.topic", focused());
        // From the topic button, down then right lands on the second film card.
        key(KeyEvent.KEYCODE_DPAD_DOWN); key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("discover.film.1", focused());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("discover.topic", focused());
        tag("discover.topic").performClick();
        // One click on the topic moves to the next chart, which holds only 沙丘2.
        waitFor(() -> picks().equals(List.of("沙丘2")));
        tag("discover.topic").performClick();
        // The second click brings back the first chart without a wait, so index 2 is 满江红, which
        // the detail page then has to show.
        tag("discover.film.2").performClick();
        // The detail page is ready once its version summary line appears.
        waitFor(() -> text(content()).contains("原盘   ·   4K   ·   1080P"));
        assertTrue(text(content()).contains("满江红"));
    }

    @Test public void opensFilmDetail() {
        open();
        tag("latest.item.0.0").performClick();
        // The cast and the version line come in separately, so both are waited for before the page
        // is read.
        waitFor(() -> tag("cast.1") != null && text(content()).contains("原盘   ·   4K   ·   1080P"));
        List<String> shown = text(content());
        assertTrue(shown.contains("2024 · 科幻 · 冒险"));
        assertTrue(shown.toString(), shown.contains("保罗与弗雷曼人并肩，踏上复仇与预言之路。"));
        assertTrue(shown.containsAll(List.of("提莫西·查拉梅", "赞达亚")));
        ViewGroup detail = (ViewGroup) content().getChildAt(0);
        // The first child of the detail page is an ImageView; a drawable there shows its image has
        // loaded.
        waitFor(() -> ((ImageView) detail.getChildAt(0)).getDrawable() != null);
        tag("discovery.play").requestFocus(); key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("cast.0", focused());
        // Only two cast cards exist, so two presses right from cast.0 stop at cast.1.
        key(KeyEvent.KEYCODE_DPAD_RIGHT); key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("cast.1", focused());
        // Up then right from the last cast card reaches the versions button.
        key(KeyEvent.KEYCODE_DPAD_UP); key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("discovery.versions", focused());
    }

    /** Leaving a film page releases only its own reads: a discovery page asked before it still arrives. */
    @Test public void leavingFilmPageKeepsHomeReads() {
        open();
        waitFor(() -> tag("discover.film.0") != null);
        tag("discover.tab.1").performClick(); // asks the chart's page
        tag("latest.item.0.0").performClick();
        // Back leaves the film page while the chart request is still pending; the wait then proves
        // its result still reaches the discovery row.
        hub.onBackPressed();
        waitFor(() -> tag("discover.film.0") != null);
    }

    @Test public void opensActorWorks() {
        open();
        tag("latest.item.0.0").performClick();
        waitFor(() -> tag("cast.0") != null);
        // The first request fails (lookups paused), and a retry within the minute is still held back.
        PosterCache.pause(true);
        // With lookups paused, the actor request fails and the page offers person.retry.
        tag("cast.0").performClick();
        waitFor(() -> tag("person.retry") != null);
        PosterCache.pause(false);
        tag("person.retry").performClick();
        // A retry right after resuming falls within the one-minute hold, so the retry button
        // stays.
        waitFor(() -> tag("person.retry") != null);
        // Advancing the looper clock 61 seconds takes it past the hold, so the next retry goes
        // through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        tag("person.retry").performClick();
        waitFor(() -> tag("person.work.0") != null);
        // The tab labels carry their counts: 9 films and 1 series.
        assertEquals(List.of("电影 · 9", "剧集 · 1"), List.of(label("person.movies"), label("person.tv")));
        // Only works 0 to 5 show at first.
        assertNull(tag("person.work.6"));
        tag("person.more").performClick();
        // More reveals the ninth film at index 8 and removes itself, since nothing is left to
        // show.
        assertNotNull(tag("person.work.8"));
        assertNull(tag("person.more"));
        tag("person.tv").performClick();
        // The TV tab lists its single work; the test then switches back to films before choosing
        // one.
        assertEquals("国土安全", text(tag("person.work.0")).get(0));
        tag("person.movies").performClick();
        // Choosing a work searches for it, and the search's screen shows the title.
        tag("person.work.0").performClick();
        waitFor(() -> tag("person.movies") == null && text(content()).contains("沙丘2"));
    }

    @Test public void postersLoadAndMissingOneFallsBack() {
        open();
        tag("latest.item.0.0").requestFocus();
        waitFor(() -> image(tag("latest.item.0.0")).getDrawable() != null
                && ((ImageView) ((ViewGroup) ((ViewGroup) content().getChildAt(0)).getChildAt(0)).getChildAt(0)).getDrawable() != null);
        // The anime has no poster at TMDB and the site's poster host is out of reach: the logo stays.
        tag("latest.item.4.0").requestFocus();
        // The test waits until row 3's first card has a poster. At that point the row 4 card's
        // lookup is taken as finished.
        waitFor(() -> image(tag("latest.item.3.0")).getDrawable() != null);
        // The card's first child holds the fallback at index 0 under the poster at index 1.
        ImageView fallback = (ImageView) ((ViewGroup) image(tag("latest.item.4.0")).getParent()).getChildAt(0);
        assertNull(image(tag("latest.item.4.0")).getDrawable());
        // getCreatedFromResId shows the fallback was drawn from the logo resource, not from a
        // downloaded poster.
        assertEquals(R.drawable.deep_space_logo, shadowOf(fallback.getDrawable()).getCreatedFromResId());
    }

    @Test public void dpadAndBackTwiceExits() {
        open();
        // Focus starts on nav.home, and each press down moves one level: the play button, then row
        // 0, then row 1.
        assertEquals("nav.home", focused());
        for (String tag : new String[] {"latest.play", "latest.item.0.0", "latest.item.1.0"}) { key(KeyEvent.KEYCODE_DPAD_DOWN); assertEquals(tag, focused()); }
        key(KeyEvent.KEYCODE_DPAD_UP); key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("latest.play", focused());
        CharSequence first = ((TextView) ((ViewGroup) tag("latest.play").getParent().getParent()).getChildAt(2)).getText();
        // Left on the play button keeps focus there but swaps the featured film, so the text
        // beside it must change.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("latest.play", focused());
        assertFalse(first.equals(((TextView) ((ViewGroup) tag("latest.play").getParent().getParent()).getChildAt(2)).getText()));
        hub.onBackPressed();
        // The first back leaves the hub open; only the second finishes it.
        assertFalse(hub.isFinishing());
        hub.onBackPressed();
        assertTrue(hub.isFinishing());
    }

    // Kept so close() can pause, stop and destroy the hub after each test.
    private ActivityController<OfflineActivity> controller;

    private void open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main.getWindow().getDecorView(), "搜索资源 / 磁力转存 / 离线任务").performClick();
        // The intent MainActivity started on the click is passed to OfflineActivity, so the hub
        // opens with the same extras.
        controller = Robolectric.buildActivity(OfflineActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // windowFocusChanged(true) gives the window focus, so requestFocus and key dispatch act as
        // on a device.
        controller.windowFocusChanged(true); hub = controller.get();
        // A TV box has no touch screen: the remote's keys move focus outside touch mode.
        tag("nav.home").requestFocusFromTouch();
        waitFor(() -> tag("latest.item.0.0") != null);
    }

    // The second child of nav.home's grandparent holds the pages, and its first child is the page
    // now shown.
    private ViewGroup content() { return (ViewGroup) ((ViewGroup) ((ViewGroup) tag("nav.home").getParent().getParent()).getChildAt(1)).getChildAt(0); }
    // Returns null when nothing has focus, and the text "null" when the focused view has no tag.
    private String focused() { View view = hub.getCurrentFocus(); return view == null ? null : String.valueOf(view.getTag()); }

    /** The titles of the discovery picks on screen. */
    private List<String> picks() {
        List<String> out = new ArrayList<>();
        // Counts up from discover.film.0 and stops at the first missing tag, so a gap ends the
        // list.
        for (int i = 0; tag("discover.film." + i) != null; i++) out.add(text(tag("discover.film." + i)).get(0));
        return out;
    }

    private String label(String tag) { return ((TextView) tag(tag)).getText().toString(); }
    private static ImageView image(View card) { return (ImageView) ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(1); }

    private View tag(String tag) { return hub.getWindow().getDecorView().findViewWithTag(tag); }
    // A down event and an up event are sent as a pair, as a real key press delivers them.
    private void key(int code) { hub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); hub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)); }

    private static View find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        // Searches depth first and returns the first TextView whose whole text matches, or null.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), label); if (found != null) return found; }
        return null;
    }

    /** The texts shown under a view, in order. */
    private static List<String> text(View view) {
        List<String> out = new ArrayList<>();
        // Hidden TextViews are skipped, so only lines a viewer would see are returned.
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(text(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 300 rounds, each idling 20 ms of looper time and sleeping 20 ms, gives about 6
        // seconds of each before "timed out".
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out");
    }
}
