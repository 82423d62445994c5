/*
 * Checks the site readers the cinema home depends on by feeding pages that HaoHttp fetches from
 * the local test server into HaoSource, LatestCatalog and DiscoverySource. LocalServer.start runs
 * before every test so each fetch has a server to answer it. The shadow list is the same as
 * HomeTest's, so these readers run under the same conditions as on the home screen.
 */
package local.zidooprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;

import local.stubs.Focus;
import local.stubs.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The site rules the cinema home rests on, read from the hao6v stand-in as the hub reads it, with
 * HomeTest's shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestLicence.class, Focus.class})
public class DiscoveryTest {
    // JUnit makes a new instance for each test method, so every test gets its own client, built
    // with CronetTransport::open as its opener.
    private final HaoHttp http = new HaoHttp(CronetTransport::open);

    @Before public void start() throws Exception { LocalServer.start(); }

    /** The title search posts GB18030 and reads each hit's year; no hit is an empty list, not an error. */
    @Test public void siteSearchFindsTitlesWithTheirYear() throws Exception {
        // The title is posted as GB18030, so the Chinese query must reach the server intact for
        // its single hit to come back.
        List<MagnetSearch.Result> found = HaoSource.movies(http.search("三体"));
        assertEquals(1, found.size());
        assertEquals("三体", found.get(0).title);
        assertTrue(found.get(0).detail, found.get(0).detail.startsWith("2023 · 电视剧 · "));
        assertTrue(HaoSource.movies(http.search("不存在的片名")).isEmpty());
    }

    /** A category's pages lead on only within the category, and a page is read only for its own row. */
    @Test public void categoryPagesStayInTheirCategory() throws Exception {
        LatestCatalog.Row first = LatestCatalog.page(http.browse("/dy/"), 0, "/dy/");
        assertEquals("/dy/index_2.html", first.next);
        // The second page is fetched by the path the first page returned in next. An empty next
        // marks it as the category's last page, which holds two films.
        LatestCatalog.Row last = LatestCatalog.page(http.browse(first.next), 0, first.next);
        assertEquals("", last.next);
        assertEquals(2, last.films.size());
        // Reading the front page's document as row 1 must throw IOException, because a page is
        // read only for its own row; fail() runs only if page returns normally.
        try { LatestCatalog.page(http.browse("/dy/"), 1, "/dy/"); fail(); } catch (IOException expected) { }
    }

    /** A series page gives its facts, its playable versions by season, and how far it can be played. */
    @Test public void seriesDetailReadsFactsAndEpisodes() throws Exception {
        MagnetSearch.Result hit = HaoSource.movies(http.search("漫长的季节")).get(0);
        DiscoverySource.Film film = new DiscoverySource.Film(hit, "");
        // The fetch uses the hit's path with its first four characters dropped. Of the five
        // resources, index 0 is a season pack covering episodes 1–12 and index 4 is the single
        // episode 3.
        DiscoverySource.Detail detail = DiscoverySource.detail(film, http.fetch(hit.path.substring(4)));
        assertEquals("2023 · 悬疑 / 剧情 · 豆瓣 9.4（站点收录）", detail.facts());
        assertEquals(5, detail.resources.size());
        assertEquals("4K", detail.quality());
        assertEquals("第1季 · 第1–12集 · 多集包", detail.resources.get(0).episode.group + " · " + detail.resources.get(0).episode.range());
        assertEquals("第1季 · 第3集", detail.resources.get(4).episode.group + " · " + detail.resources.get(4).episode.range());
    }
}
