/*
 * Checks the rules that search depends on: the licence gate on the search tab, how library titles
 * are normalised and matched by pinyin initials, how magnet-site pages are judged, when
 * recommendations and failed title sources expire, and what the phone form accepts. Most tests
 * call the app's static helpers directly. The first builds a hub, and the last talks HTTP to a
 * PhoneInput on loopback.
 */
package local.zidooprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that search rests on. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {
    /**
     * Without TestLicence the real check runs, so the search tab shows the licence renewal view
     * and never the query box.
     */
    @Test public void theSearchScreenStaysBehindTheLicence() {
        View hub = Robolectric.buildActivity(OfflineActivity.class).setup().get().getWindow().getDecorView();
        hub.findViewWithTag("nav.search").performClick();
        assertTrue(hub.findViewWithTag("home.query") == null && hub.findViewWithTag("license.renew") != null);
    }

    @Test public void libraryTitlesMatchEitherReadingAndArriveSimplifiedWithoutSuffixes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The three titles are one in traditional script, one with a parenthesised suffix and one
        // wrapped in HTML tags.
        TitleLibrary.merge(context, Arrays.asList("臥虎藏龍", "漫长的季节（2023年电视剧）", "<b>坏</b>"), () -> true);
        MovieLexicon library = TitleLibrary.load(context);
        assertTrue(library.contains("卧虎藏龙") && library.contains("漫长的季节"));
        // None of the raw forms is kept: the first two are stored only in converted form, and the
        // tagged one is not stored as given.
        assertFalse(library.contains("臥虎藏龍") || library.contains("漫长的季节（2023年电视剧）") || library.contains("<b>坏</b>"));
        // 长 reads chang or zhang: both initials find 长津湖.
        PinyinEngine engine = new PinyinEngine(); engine.movies(library);
        // 长津湖 is not among the merged titles, so it comes from what load returns besides them;
        // both sets of initials rank it first.
        for (String typed : new String[]{"cjh", "zjh"}) assertEquals("长津湖", engine.candidates(typed).get(0).word);
    }

    @Test public void aMagnetSitePageWithoutItsMarkersIsAnErrorNotAnEmptyResult() throws Exception {
        // Pages that carry the site's markers but no rows parse to empty lists.
        assertTrue(MagnetSearch.parseResults("<title>SeedHub</title><h3>近期热门</h3><span>下一页</span>").isEmpty());
        assertTrue(MagnetSearch.parseResources("<title>SeedHub</title><h2>磁力(0)</h2>").isEmpty());
        // A page without the markers throws IOException, and so does a page titled Just a
        // moment... even when every marker is in its body.
        for (String page : new String[]{"<title>SeedHub</title><p>维护中</p>", "<title>Just a moment...</title>近期热门 下一页 SeedHub"}) {
            try { MagnetSearch.parseResults(page); fail(page); } catch (IOException expected) { }
        }
    }

    @Test public void recommendationsStayFreshOnlyWithinTheSameDayAndFourHours() {
        TimeZone zone = TimeZone.getTimeZone("Asia/Shanghai");
        // 1_700_010_000_000 % 86_400_000 is 3_600_000, so the subtraction lands on 00:00 UTC, and
        // one hour more gives 01:00 UTC, which is 09:00 at UTC+8.
        long nine = 1_700_010_000_000L - 1_700_010_000_000L % 86_400_000L + 1_000 * 60 * 60; // 09:00 in Shanghai
        assertTrue(RecommendationFreshness.fresh(nine, nine + 3 * 3_600_000L, zone));
        // Three hours later is still fresh, but exactly four hours later is not.
        assertFalse(RecommendationFreshness.fresh(nine, nine + 4 * 3_600_000L, zone));
        // 23:00 to 01:00 spans only two hours, but it crosses midnight in Shanghai, so the data is
        // stale.
        assertFalse(RecommendationFreshness.fresh(nine + 14 * 3_600_000L, nine + 16 * 3_600_000L, zone));
    }

    @Test public void aFailedTitleSourceCoolsForHalfAnHourThenIsDueAgain() {
        long failed = 1_000_000_000L;
        // After a failure at 1_000_000_000 ms, the source is still cooling and not due 29 minutes
        // later; at 30 minutes it is due again.
        assertTrue(TitleRefresh.cooling(failed, failed + 29 * 60_000L) && !TitleRefresh.due(0, failed, failed + 29 * 60_000L));
        assertTrue(!TitleRefresh.cooling(failed, failed + 30 * 60_000L) && TitleRefresh.due(0, failed, failed + 30 * 60_000L));
        // With a first argument one minute old and no failure, nothing is due.
        assertFalse(TitleRefresh.due(failed, 0, failed + 60_000L));
    }

    @Test public void thePhonePageRefusesAnotherHostAStaleFormAndAnEmptyTitle() throws Exception {
        List<String> sent = new ArrayList<>();
        // Titles the page accepts land in sent, and try-with-resources closes the server.
        try (PhoneInput phone = new PhoneInput(InetAddress.getLoopbackAddress(), sent::add)) {
            // A foreign Host header gets 403 even with a valid token, a stale token gets 403, a
            // lone space gets 400 and the valid post gets a 303; only that last one reaches sent.
            assertEquals(403, post(phone, "localhost", "token=" + token(phone) + "&text=x"));
            assertEquals(403, post(phone, null, "token=stale&text=x"));
            assertEquals(400, post(phone, null, "token=" + token(phone) + "&text=%20"));
            assertEquals(303, post(phone, null, "token=" + token(phone) + "&text=x"));
            assertEquals(Arrays.asList("x"), sent);
        }
    }

    private static String token(PhoneInput phone) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(phone.address() + "/").openConnection();
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // (?s) lets .* span line breaks, so the whole page is replaced by the token group of hex
        // digits and dashes.
        return html.replaceFirst("(?s).*name=token value=([0-9a-f-]+)>.*", "$1");
    }

    /** Posts the phone form over a plain loopback socket, with the given Host header. */
    private static int post(PhoneInput phone, String host, String form) throws Exception {
        URL url = new URL(phone.address());
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), url.getPort())) {
            byte[] body = form.getBytes(StandardCharsets.UTF_8);
            // A raw socket is used because HttpURLConnection sets Host itself; null sends the
            // server's own host:port.
            socket.getOutputStream().write(("POST / HTTP/1.1\r\nHost: " + (host == null ? url.getAuthority() : host) + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().write(body);
            // Reads only the status line, such as HTTP/1.1 403, and takes its second
            // space-separated field.
            return Integer.parseInt(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine().split(" ")[1]);
        }
    }
}
