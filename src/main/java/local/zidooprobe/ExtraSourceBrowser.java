/*
 * Drives a hidden, 1x1 transparent WebView that loads a path on one of the ExtraSource hosts,
 * signs in through the page's login form when asked to, and extracts result markup from the page.
 * fetch closes any earlier run, checks the path, loads the saved or first host, and starts both a
 * 45-second deadline and a 500 ms poll loop. Each poll runs a script that classifies the page, and
 * its answer drives the next navigation, login submission or host switch. A generation counter,
 * bumped on every cancel, makes stale timers and script callbacks return without effect. The
 * finished flag makes succeed and fail report at most once per fetch.
 */
package local.zidooprobe;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ExtraSourceBrowser {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static counter shared by all instances and reported as extraLoginAttempts; only submit
     * increments it, and nothing resets it.
     */
    private static long logins;
    private WebView view;
    private Result callback;
    private String target = "";
    /**
     * Index into ExtraSource.HOSTS for the host now loaded; switchHost advances it modulo the
     * array length.
     */
    private int hostIndex;
    /**
     * Host switches made in this fetch: the first call to switchHost raises it to 1 and proceeds,
     * the second raises it to 2 and fails, so at most one other host is tried.
     */
    private int hostAttempts;
    /**
     * Redirects to /user/login made since the last host load; the poll loop allows only one, so a
     * lasting sign-in link cannot cause a reload loop.
     */
    private int loginNavigations;
    private long hostStarted;
    /**
     * Bumped by cancel; timers and script callbacks capture its value and do nothing once it has
     * changed.
     */
    private int generation;
    /**
     * Cleared after going to the login page or seeing the form, and set again once the target URL
     * is loaded, so a logged-in page is accepted as the result only after the target was requested
     * afresh.
     */
    private boolean navigating;
    /**
     * Once the form is submitted, host errors fail the fetch instead of switching hosts, and an
     * error text on a returning form ends the fetch.
     */
    private boolean submitted;
    /**
     * volatile because the WebViewClient request callbacks read it, and shouldInterceptRequest is
     * called on a WebView background thread.
     */
    private volatile String host = "";
    /**
     * Starts true so succeed and fail do nothing until fetch clears it.
     */
    private boolean finished = true;

    ExtraSourceBrowser(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reports through callback once unless cancel or close runs first; the 45-second timer
     * guarantees a failure if neither success nor an earlier failure happens.
     */
    void fetch(String path, Result callback) {
        // Close first so the previous fetch's timers and page results no longer match the
        // generation and its WebView is removed and destroyed. The callback is set and finished is
        // cleared before any early return, so fail can still report.
        close();
        this.callback = callback;
        finished = false;
        try {
            // An exception from DirectSourcePolicy.path rejects the path before any WebView is
            // created.
            target = DirectSourcePolicy.path(path);
        } catch (Exception error) {
            fail("资源暂不可用");
            return;
        }
        if (activity.isDestroyed() || activity.isFinishing()) {
            fail("查询已取消");
            return;
        }
        try {
            view = new WebView(activity);
            // Records the system WebView version for diagnostics when one is reported.
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            if (webViewPackage != null) DeviceRun.code("webViewVersion", webViewPackage.versionName);
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            view.setFocusable(false);
            // Zero alpha and a 1x1 layout keep the page invisible while it stays attached to the
            // activity's window, where it loads and runs script.
            view.setAlpha(0f);
            activity.addContentView(view, new ViewGroup.LayoutParams(1, 1));
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSaveFormData(false);
            settings.setLoadsImagesAutomatically(false);
            settings.setMediaPlaybackRequiresUserGesture(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
            view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true blocks the navigation, so any URL not of the same origin as
                    // the current host, such as a redirect elsewhere, never loads.
                    return !DirectSourcePolicy.sameOrigin(request.getUrl().toString(), host);
                }
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Requests the policy refuses get an empty text/plain body instead of reaching
                    // the network; returning null lets WebView load them normally.
                    return DirectSourcePolicy.requestAllowed(request.getUrl().toString(),
                            request.getMethod(), host) ? null : new WebResourceResponse("text/plain",
                            "UTF-8", new ByteArrayInputStream(new byte[0]));

                }
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // fail runs before close because close calls cancel, which sets finished and
                    // clears callback and would make fail silent; returning true tells WebView the
                    // crash is handled, so the app process is not killed.
                    fail("资源连接暂不可用，请稍后重试");
                    close();
                    return true;
                }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only main-frame errors count; a failed subresource leaves the page loading.
                    if (!request.isForMainFrame() || finished) return;
                    DeviceRun.number("extraNetworkCode", error.getErrorCode());
                    switchHost();
                }
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Cancelling refuses the certificate error so the page does not load, and the
                    // next host is tried.
                    handler.cancel();
                    if (!finished) switchHost();
                }
            });
            SharedPreferences prefs = prefs();
            String savedHost = prefs.getString("host", ExtraSource.HOSTS[0]);
            // A saved host no longer in HOSTS gives indexOf -1, which max clamps to 0, the first
            // host.
            hostIndex = Math.max(0, java.util.Arrays.asList(ExtraSource.HOSTS).indexOf(savedHost));
            hostAttempts = 0;
            submitted = false;
            loginNavigations = 0;
            // The captured generation ties the deadline and the poll loop to this fetch only.
            int current = generation;
            handler.postDelayed(() -> {
                if (current != generation) return;
                fail("资源连接暂未完成，请稍后重试");
            }, 45000);
            loadHost();
            poll(current);
        } catch (RuntimeException error) {
            fail("资源连接暂不可用，请稍后重试");
        }
    }

    /**
     * Stops pending work without destroying the WebView: the generation change voids captured
     * callbacks, and with finished set and callback cleared, nothing more is reported.
     */
    void cancel() {
        generation++;
        finished = true;
        // Removes every post on this handler, both the deadline and the next poll.
        handler.removeCallbacksAndMessages(null);
        callback = null;
        WebView current = view;
        if (current != null) current.stopLoading();
    }

    /**
     * Also detaches and destroys the WebView and clears the field, so the next fetch builds a new
     * one.
     */
    void close() {
        cancel();
        WebView current = view;
        if (current != null) {
            if (current.getParent() instanceof ViewGroup) {
                ((ViewGroup) current.getParent()).removeView(current);
            }
            current.destroy();
            view = null;
        }
    }

    /**
     * Resets loginNavigations so each host gets its own login redirect, and hostStarted begins the
     * 22-second window the poll loop uses for switching.
     */
    private void loadHost() {
        host = ExtraSource.HOSTS[hostIndex];
        hostStarted = SystemClock.elapsedRealtime();
        navigating = true;
        loginNavigations = 0;
        DeviceRun.code("extraState", "CONNECTING");
        DeviceRun.number("extraHostIndex", hostIndex);
        view.loadUrl("https://" + host + target);
    }

    /**
     * Each poll schedules the next one 500 ms after its script result is handled, and only while
     * unfinished, so script runs never overlap.
     */
    private void poll(int current) {
        handler.postDelayed(() -> {
            if (current != generation || finished) return;
            // quote turns the origin into a JavaScript string literal, so the script compares
            // location.origin with it exactly.
            String hostLiteral = org.json.JSONObject.quote("https://" + host);
            // Reports the page state: login form, sign-in link, or the extracted result markup.
            String script = "(function(){"
                    + "if(location.origin!==" + hostLiteral + ")return JSON.stringify({state:'wait'});"
                    + "var u=document.querySelector('input[name=username]'),p=document.querySelector('input[name=password]');"
                    + "if(u&&p)return JSON.stringify({state:'form',error:(document.querySelector('.tipsback')||{}).textContent||''});"
                    + "if(!document.querySelector('a[href=\"/user/logout\"]'))"
                    + "return JSON.stringify({state:document.querySelector('a[href=\"/user/login\"]')?'signin':'wait'});"
                    + "var html='';"
                    + "if(location.pathname==='/'){var hs=document.querySelectorAll('h2');"
                    + "for(var i=0;i<hs.length;i++)if(hs[i].innerText.indexOf('\u6700\u8fd1\u66f4\u65b0\u7684\u7535\u5f71')>=0&&hs[i].nextElementSibling){"
                    + "html=hs[i].nextElementSibling.outerHTML;break;}}"
                    + "var list=document.querySelector('.sr_lists');if(list)html=list.outerHTML;"
                    + "else if(location.pathname.match(/^\\/(mv|tv|ac)\\//)){"
                    + "var magnets=document.querySelectorAll('a[href^=\"magnet:?\"]');"
                    + "for(var i=0;i<magnets.length;i++){var a=magnets[i],row=a.closest('tr,li');html+='<tr>'+(row?row.innerHTML:a.outerHTML)+'</tr>';}"
                    + "if(!html)html=(document.body.innerText.match(/\u78c1\u529b\u8d44\u6e90\\s*[(（]0[)）]/)||[]).join('');}"
                    + "if(html.length>" + DirectSourcePolicy.MAX_HTML + ")return JSON.stringify({state:'oversize'});"
                    + "return JSON.stringify({state:'ready',path:location.pathname+location.search,html:html});"
                    + "})()";
            // The script takes the sibling of a matching h2 on the root page; a .sr_lists element
            // overrides that, and on /mv/, /tv/ or /ac/ pages it wraps each magnet link's row in a
            // tr, or falls back to a fixed zero-count text. Too-long markup becomes the oversize
            // state, so it never crosses into Java. The script returns a JSON string, so raw is a
            // JSON string literal; wrapping it in brackets and reading element 0 yields the inner
            // JSON text, for example {"state":"wait"}, which is then parsed.
            view.evaluateJavascript(script, raw -> {
                if (current != generation || finished) return;
                try {
                    JSONObject result = new JSONObject(new JSONArray("[" + raw + "]").getString(0));
                    String state = result.optString("state");
                    DeviceRun.code("extraPageState", state);
                    if (state.equals("signin")) {
                        // Goes to the login page only if no form was submitted and no redirect was
                        // made for this host.
                        if (!submitted && loginNavigations == 0) {
                            loginNavigations++;
                            navigating = false;
                            view.loadUrl("https://" + host + "/user/login");
                        }
                    } else if (state.equals("form")) {
                        // Cleared so that, once the login succeeds, the ready branch reloads the
                        // target instead of taking the login page's markup.
                        navigating = false;
                        // A form seen again after submitting with non-empty .tipsback text counts
                        // as a rejected login, and loginAfter moves 300000 ms, five minutes, ahead
                        // so submit refuses until then.
                        if (submitted && !result.optString("error").trim().isEmpty()) {
                            prefs().edit().putLong("loginAfter",
                                    System.currentTimeMillis() + 300000).apply();
                            fail("资源连接暂不可用，请稍后重试");
                            return;
                        }
                        // A form with no error after submitting is left alone, and the polls
                        // continue until it changes.
                        if (!submitted) submit(hostLiteral, current);
                    } else if (state.equals("ready")) {
                        DeviceRun.flag("extraLoggedIn", true);
                        // Reports whether the page was reached without submitting in this fetch,
                        // that is, whether stored cookies were enough.
                        DeviceRun.flag("extraSessionReused", !submitted);
                        // Saves the host that worked, so the next fetch starts from it.
                        prefs().edit().putString("host", host).apply();
                        // A logged-in page reached through the login flow is not the target, so
                        // the target is loaded again and navigating marks that.
                        if (!navigating) {
                            navigating = true;
                            view.loadUrl("https://" + host + target);
                        } else if (DirectSourcePolicy.path(result.optString("path")).equals(target)
                                && !result.optString("html").isEmpty()) {
                            // Success needs the normalized page path to equal target and non-empty
                            // markup; flushing writes the session cookies to storage so later
                            // fetches can reuse them.
                            CookieManager.getInstance().flush();
                            succeed(result.getString("html"));
                            return;
                        }
                    } else if (state.equals("oversize")) {
                        fail("资源信息较多，请稍后重试");
                        return;
                    } else if (!submitted && hostAttempts == 0
                            && SystemClock.elapsedRealtime() - hostStarted > 22000) {
                        // A page still waiting or unknown, with no login made and no switch yet,
                        // moves to the next host once more than 22000 ms have passed since this
                        // host was loaded.
                        switchHost();
                    }
                } catch (Exception ignored) {
                    // A parse or policy exception is recorded, and polling goes on.
                    DeviceRun.code("extraState", "PAGE_PENDING");
                }
                // Reschedules only while unfinished, so a success or failure above ends the loop.
                if (!finished) poll(current);
            });
        }, 500);
    }

    /**
     * Fails at once when DirectSourcePolicy.loginAllowed rejects the current time against the
     * stored loginAfter.
     */
    private void submit(String hostLiteral, int current) {
        long now = System.currentTimeMillis();
        if (!DirectSourcePolicy.loginAllowed(now, prefs().getLong("loginAfter", 0))) {
            fail("资源连接稍后自动恢复，请稍后重试");
            return;
        }
        submitted = true;
        // Moves loginAfter 60000 ms ahead before clicking, for loginAllowed to compare against on
        // later attempts.
        prefs().edit().putLong("loginAfter", now + 60000).apply();
        DeviceRun.code("extraState", "SIGNING_IN");
        DeviceRun.number("extraLoginAttempts", ++logins);
        // Fills and submits the login form only when it posts to the same origin's login path.
        String script = "(function(){"
                + "if(location.origin!==" + hostLiteral + ")return false;"
                + "var u=document.querySelector('input[name=username]'),p=document.querySelector('input[name=password]'),b=document.querySelector('button[type=submit]');"
                + "if(!u||!p||!b||!u.form||u.form!==p.form)return false;"
                + "var a=new URL(u.form.action||location.href);"
                + "if(a.origin!==location.origin||a.pathname!=='/user/login')return false;"
                + "u.value=" + org.json.JSONObject.quote(ExtraCredentials.username()) + ";p.value=" + org.json.JSONObject.quote(ExtraCredentials.password()) + ";"
                + "u.dispatchEvent(new Event('input',{bubbles:true}));"
                + "p.dispatchEvent(new Event('input',{bubbles:true}));"
                + "b.click();return true;})()";
        // The script fills the fields only when both share a form whose action has this origin and
        // the /user/login path; the credentials are quoted as literals, and the input events let
        // page scripts see the values. An outcome of "true" means the button was clicked and later
        // polls follow the login; any other outcome fails the fetch.
        view.evaluateJavascript(script, outcome -> {
            if (current != generation || finished || "true".equals(outcome)) return;
            fail("资源连接暂不可用，请稍后重试");
        });
    }

    /**
     * After a submission, errors fail instead of switching; otherwise the index wraps, for example
     * with two hosts index 1 becomes (1 + 1) % 2 = 0.
     */
    private void switchHost() {
        if (finished) return;
        if (submitted || ++hostAttempts >= 2) {
            fail("资源暂时不可用，请稍后重试");
            return;
        }
        hostIndex = (hostIndex + 1) % ExtraSource.HOSTS.length;
        loadHost();
    }

    /**
     * This private preferences file holds the working host and the loginAfter time.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("direct_source", Context.MODE_PRIVATE);
    }

    /**
     * callback is cleared before it is invoked, so a fetch started from inside the callback keeps
     * its own new callback.
     */
    private void succeed(String html) {
        if (finished) return;
        finished = true;
        handler.removeCallbacksAndMessages(null);
        DeviceRun.code("extraState", "READY");
        Result current = callback;
        callback = null;
        if (current != null) current.success(html);
    }

    /**
     * Same once-only rule as succeed: finished guards, and callback is cleared before the failure
     * is delivered.
     */
    private void fail(String error) {
        if (finished) return;
        finished = true;
        handler.removeCallbacksAndMessages(null);
        DeviceRun.code("extraState", "FAILED");
        Result current = callback;
        callback = null;
        if (current != null) current.failure(error);
    }

    interface Result {
        void success(String html);
        void failure(String error);
    }
}
