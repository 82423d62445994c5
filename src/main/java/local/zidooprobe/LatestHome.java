/*
 * Builds and runs a home screen with a hero carousel of the first shelf's leading films above one
 * horizontal poster shelf per LatestCatalog kind. DiscoveryRepository.latest fills rows through
 * accept. render rebuilds every view, while loadMore appends a page to one shelf and renderRow
 * redraws only that shelf. One main-thread handler runs the five-second carousel tick and a
 * debounced loadVisible, which fetches artwork and details for cards on screen and releases
 * artwork for cards scrolled away. The generation and heroGeneration counters let asynchronous
 * callbacks see that the views they target were replaced. The host gates all of this through show,
 * hide, pause, resume and close, and asks route for D-pad moves.
 */
package local.zidooprobe;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LatestHome {
    /**
     * Callbacks into the owning screen. visible and idle gate the carousel, lazy loading and hero
     * arrows, open receives the film and an action code (-1 from cards, 0 and 2 from the hero
     * buttons), and capture follows visible changes.
     */
    interface Host {
        boolean visible();
        boolean idle();
        void open(DiscoverySource.Film film, int action);
        void capture();
    }
    private final Activity activity; private final DiscoveryRepository repository; private final LinearLayout content;
    private final ScrollView vertical; private final Host host; private final Handler main = new Handler(Looper.getMainLooper());
    private final List<LatestCatalog.Row> rows = new ArrayList<>();
    /**
     * These arrays are indexed by shelf kind from 0 to COUNT-1; strips and scrollers are replaced
     * on every render.
     */
    private final LinearLayout[] strips = new LinearLayout[LatestCatalog.COUNT];
    private final HorizontalScrollView[] scrollers = new HorizontalScrollView[LatestCatalog.COUNT];
    /**
     * moreLoading allows one page request in flight per shelf; remembered holds the last focused
     * card index per shelf for LatestFocus.route.
     */
    private final boolean[] moreLoading = new boolean[LatestCatalog.COUNT];
    private final int[] remembered = new int[LatestCatalog.COUNT];
    /**
     * Keyed by the LatestFocus.item tag; renderRow drops a shelf's entries by the prefix
     * latest.item.<kind>., so tags are expected to take that form.
     */
    private final Map<String, Card> cards = new LinkedHashMap<>();
    /**
     * enriching holds paths with a detail request in flight; failedDetails holds each failure time
     * so that path is retried only after 60 s.
     */
    private final Set<String> enriching = new HashSet<>(); private final Map<String, Long> failedDetails = new HashMap<>();
    /**
     * Detail cache by movie path; insertion order lets cacheDetail evict the oldest entries first.
     */
    private final Map<String, DiscoverySource.Detail> enriched = new LinkedHashMap<>();
    private List<DiscoverySource.Film> featured = new ArrayList<>();
    /**
     * current is the film the hero shows; pressedFilm is the film captured when a hero button
     * press began.
     */
    private CinemaHero hero; private TextView indicator, message; private DiscoverySource.Film current, pressedFilm;
    // generation is bumped on every full render so stale async callbacks can be ignored
    private int heroIndex, heroGeneration, generation, visibleColumns, posterWidth, posterHeight;
    private long manualChanges;
    /**
     * pendingFeed is a feed held back while focus is on the shelves, and is applied later by show
     * or by a carousel tick.
     */
    private boolean visible, loading, active = true, closed; private long lastInteraction, refreshed, lastAttempt; private LatestCatalog.Feed pendingFeed;
    /**
     * Every 5 s while shown, either applies a pending feed or advances the hero. This happens only
     * when no press is in progress, the host is visible and idle, the window has focus, focus is
     * not on a shelf card and the page is scrolled less than 80dp. The tick always reschedules
     * itself, and scheduleCarousel stops the loop once the screen is hidden, paused or closed.
     */
    private final Runnable carousel = new Runnable() { public void run() {
        if (visible && active && !closed) { String focus = focused();
            if (pressedFilm == null && host.visible() && host.idle() && activity.getWindow().getDecorView().hasWindowFocus()
                    && !focus.startsWith("latest.item.") && vertical.getScrollY() < CinemaUi.dp(activity, 80f)) {
                // A pending feed takes priority over advancing, because applying it rebuilds the
                // hero anyway.
                if (pendingFeed != null) { LatestCatalog.Feed feed = pendingFeed; pendingFeed = null; accept(feed); }
                else if (featured.size() > 1) showHero(heroIndex + 1);
            } scheduleCarousel();
        }
    }};
    /**
     * Kept as one instance so removeCallbacks in scheduleVisible can find and replace the earlier
     * post.
     */
    private final Runnable visibleLoad = this::loadVisible;

    LatestHome(Activity activity, DiscoveryRepository repository, LinearLayout content, ScrollView vertical, Host host) {
        this.activity = activity; this.repository = repository; this.content = content; this.vertical = vertical; this.host = host;
        // Every vertical scroll asks for a lazy load; scheduleVisible ignores the request unless
        // the screen is shown.
        vertical.getViewTreeObserver().addOnScrollChangedListener(this::scheduleVisible);
    }

    /**
     * Applies a held feed, or rebuilds from the current rows, then calls refresh(false), which is
     * throttled, and restarts the carousel.
     */
    void show() {
        visible = true; active = true;
        if (pendingFeed != null) { LatestCatalog.Feed feed = pendingFeed; pendingFeed = null; accept(feed); }
        else render();
        refresh(false); scheduleCarousel();
    }
    /**
     * Removing every post on main stops both the carousel and pending lazy loads; repository
     * callbacks can still arrive, but they check visible.
     */
    void hide() { visible = false; pressedFilm = null; main.removeCallbacksAndMessages(null); }
    /**
     * Unlike hide, visible is kept, so resume can restart the carousel and lazy loading.
     */
    void pause() { active = false; pressedFilm = null; main.removeCallbacksAndMessages(null); }
    void resume() { active = true; if (visible) { scheduleVisible(); scheduleCarousel(); } }
    void close() { closed = true; hide(); }
    /**
     * Clearing these flags lets refresh, loadMore and loadVisible issue requests again even if
     * earlier ones never answer.
     */
    void preparing() { pause(); loading = false; Arrays.fill(moreLoading, false); enriching.clear(); }
    void interaction() { lastInteraction = SystemClock.elapsedRealtime(); }

    /**
     * Returns when closed or already loading. Unless forced, it also returns when rows exist and
     * the last success is under an hour old, or when the last attempt was under a minute ago. For
     * example, after a failed attempt at t=0, a call at t=30 s returns and a call at t=61 s goes
     * ahead. A forced call first calls repository.refresh.
     */
    void refresh(boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (closed || loading || !force && (!rows.isEmpty() && now - refreshed < 3_600_000L
                || lastAttempt > 0L && now - lastAttempt < 60_000L)) return;
        loading = true; lastAttempt = now; if (force) repository.refresh();
        repository.latest(new DiscoveryRepository.Callback<LatestCatalog.Feed>() {
            public void ready(LatestCatalog.Feed feed) { loading = false; refreshed = SystemClock.elapsedRealtime();
                // defer replacing shelves while the user is browsing them
                if (visible && !rows.isEmpty() && focused().startsWith("latest.")) pendingFeed = feed;
                else accept(feed);
            }
            // message is null before the first render. The wording depends on whether any shelves
            // are already shown.
            public void failed() { loading = false; if (message != null && visible) message.setText(rows.isEmpty() ? "内容暂未加载，向下选择刷新后重试。"
                    : "暂时无法更新，继续显示已有内容。"); host.capture(); }
        });
    }

    /**
     * Assumes feed.rows holds at least COUNT rows, because the clamp reads each one. Each
     * remembered index is clamped to the new row length; for example, 12 with a five-film row
     * becomes 4, and an empty row gives 0. When hidden, the new rows appear at the next render.
     */
    private void accept(LatestCatalog.Feed feed) {
        rows.clear(); rows.addAll(feed.rows);
        for (int kind = 0; kind < LatestCatalog.COUNT; kind++) remembered[kind] = Math.min(remembered[kind], Math.max(0, rows.get(kind).films.size() - 1));
        if (visible && host.visible()) render(); int total = 0;
        // Reports per-shelf, total and shelf counts to DeviceRun.
        for (LatestCatalog.Row row : rows) { total += row.films.size(); DeviceRun.number("latestShelf" + row.kind, row.films.size()); }
        DeviceRun.number("recommendationCount", total); DeviceRun.number("latestShelfCount", rows.size()); DeviceRun.flag("latestFeedLoaded", true);
    }

    /**
     * Records the focused tag, the vertical scroll and each shelf's horizontal scroll before the
     * views are removed, so they can be restored after the rebuild.
     */
    private void render() {
        if (closed || !visible || !host.visible()) return; String focused = focused(); int page = vertical.getScrollY();
        int[] positions = new int[LatestCatalog.COUNT]; for (int i = 0; i < LatestCatalog.COUNT; i++)
            positions[i] = scrollers[i] == null ? 0 : scrollers[i].getScrollX();
        // Bumping generation before clearing makes callbacks aimed at the old cards fail their
        // sequence check; clearing enriching lets the new cards request details again.
        generation++; content.removeAllViews(); cards.clear(); enriching.clear();
        // Width in dp: the content width minus padding, or the screen width minus 88dp before the
        // first layout, converted and less 10. For example, 1920 px at density 2 with no layout
        // gives 1920-176=1744 px, 872 dp, then 862.
        int sizing = content.getWidth() > 0 ? content.getWidth() - content.getPaddingLeft() - content.getPaddingRight()
                : activity.getResources().getDisplayMetrics().widthPixels - CinemaUi.dp(activity, 88f);
        sizing = (int) Math.floor(sizing / activity.getResources().getDisplayMetrics().density) - 10;
        visibleColumns = PosterGrid.columns(sizing, false); posterWidth = PosterGrid.cardWidth(sizing, false);
        // featured holds at most the first six films of row 0.
        posterHeight = PosterGrid.posterHeight(posterWidth); featured = rows.isEmpty() ? new ArrayList<>()
                : new ArrayList<>(rows.get(0).films.subList(0, Math.min(6, rows.get(0).films.size())));
        // Clamping keeps the restored hero position valid after the rows change; an empty featured
        // list gives 0.
        heroIndex = Math.min(heroIndex, Math.max(0, featured.size() - 1));
        // The hero height scales with the font_scale preference; for example, 1.25 gives 500dp.
        hero = new CinemaHero(activity, true, true); content.addView(hero, new LinearLayout.LayoutParams(-1,
                CinemaUi.dp(activity, 400f * activity.getSharedPreferences("cinema_settings", Activity.MODE_PRIVATE)
                        .getFloat("font_scale", 1f))));
        CinemaUi.gap(hero.content(), 22); LinearLayout actions = CinemaUi.row(activity); hero.content().addView(actions);
        heroButton(actions, "▶ 立即播放", "latest.play", true, () -> act(0));
        heroButton(actions, "选择清晰度", "latest.quality", false, () -> act(2));
        indicator = CinemaUi.text(activity, "", 18, 0xfff5f5f7);
        FrameLayout.LayoutParams dots = new FrameLayout.LayoutParams(-2, -2, Gravity.RIGHT | Gravity.BOTTOM);
        dots.setMargins(0, CinemaUi.dp(activity, 14f), CinemaUi.dp(activity, 28f), CinemaUi.dp(activity, 28f));
        hero.addView(indicator, dots); showHero(heroIndex);
        message = CinemaUi.text(activity, "", 18, 0xffb0b1bc); content.addView(message);
        if (rows.isEmpty()) message.setText("正在读取最新内容…");
        for (int kind = 0; kind < LatestCatalog.COUNT; kind++) {
            CinemaUi.section(content, LatestCatalog.TITLES[kind]); HorizontalScrollView scroller = new HorizontalScrollView(activity);
            scroller.setHorizontalScrollBarEnabled(false); scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroller.setClipToPadding(false); scroller.setFocusable(false); content.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
            scrollers[kind] = scroller; LinearLayout strip = CinemaUi.row(activity); strip.setGravity(Gravity.TOP); CinemaUi.pad(strip, 5, 10);
            scroller.addView(strip); strips[kind] = strip; int safe = kind;
            scroller.setOnScrollChangeListener((v, x, y, oldX, oldY) -> scheduleVisible());
            // scrollTo is posted so it runs after the new strip is laid out; safe exists because
            // kind changes during the loop.
            renderRow(kind); scroller.post(() -> scroller.scrollTo(positions[safe], 0));
        }
        CinemaUi.append(content, "刷新最新内容", false, v -> refresh(true)).setTag("latest.refresh");
        // Focus is restored at once, but the vertical scroll waits for layout, and lazy loading is
        // scheduled after it.
        if (!focused.isEmpty()) focus(focused); vertical.post(() -> { vertical.scrollTo(0, page); scheduleVisible(); });
        DeviceRun.code("homeLayout", "LATEST_CAROUSEL_SHELVES"); DeviceRun.number("latestVisibleColumns", visibleColumns);
        DeviceRun.number("latestCardWidthDp", posterWidth); DeviceRun.number("latestPosterHeightDp", posterHeight); host.capture();
    }

    private void heroButton(LinearLayout actions, String label, String tag, boolean first, Runnable action) {
        // The click listener records the interaction before running the action.
        View button = CinemaUi.button(activity, label, first, v -> { interaction(); action.run(); }); button.setTag(tag);
        // remember which film was showing when the press started, so a carousel change mid-press doesn't switch it
        button.setOnKeyListener((v, key, event) -> { if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
            // Only the first key-down captures the film, so auto-repeat cannot replace it; every
            // listener returns false, so the normal click still fires.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) pressedFilm = current;
            else if (event.isCanceled()) pressedFilm = null; } return false; });
        button.setOnTouchListener((v, event) -> { if (event.getAction() == MotionEvent.ACTION_DOWN) pressedFilm = current;
            else if (event.getAction() == MotionEvent.ACTION_CANCEL) pressedFilm = null; return false; });
        button.setOnFocusChangeListener((v, focused) -> { CinemaUi.focusEffect(v, focused); if (focused) interaction(); else pressedFilm = null; });
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, CinemaUi.dp(activity, 56f)); layout.rightMargin = CinemaUi.dp(activity, 10f);
        actions.addView(button, layout);
    }

    /**
     * Prefers the film captured at press start over the one showing now. It stops the carousel so
     * the hero does not advance while the host opens the film.
     */
    private void act(int action) {
        DiscoverySource.Film film = pressedFilm == null ? current : pressedFilm; pressedFilm = null; if (film == null) return; interaction();
        main.removeCallbacks(carousel); DeviceRun.flag("carouselActionLocked", true); DeviceRun.number("carouselActionIndex", heroIndex);
        host.open(film, action);
    }

    /**
     * Each call increments heroGeneration, so a detail reply is applied only if no later showHero
     * ran and the film is still current. floorMod wraps the index: with six films, -1 gives 5 and
     * 6 gives 0. A cached detail is shown at once, and a fresh one is requested only while active
     * and visible.
     */
    private void showHero(int index) {
        if (hero == null) return; int sequence = ++heroGeneration;
        if (featured.isEmpty()) { current = null; hero.bind("好电影，值得大屏幕。", "", "电影 · 剧集 · 动漫", "最新内容加载后会在这里展示。", "深空影院");
            indicator.setText(""); return; }
        heroIndex = Math.floorMod(index, featured.size()); DiscoverySource.Film film = featured.get(heroIndex); current = film;
        bindHero(film, enriched.get(film.movie.path)); indicator.setText("← 上一部   " + (heroIndex + 1) + " / " + featured.size() + "   下一部 →");
        DeviceRun.number("carouselIndex", heroIndex); DeviceRun.number("carouselCount", featured.size());
        if (!active || !visible) return;
        repository.detail(film, true, new DiscoveryRepository.Callback<DiscoverySource.Detail>() { public void ready(DiscoverySource.Detail detail) {
            // The detail is cached even when the reply is stale, so the next showing of that film
            // uses it.
            cacheDetail(detail); if (visible && sequence == heroGeneration && current == film) { bindHero(film, detail); host.capture(); }
        } public void failed() {} });
    }

    /**
     * Without a detail it shows film.reason and a loading synopsis. With one it uses facts(), the
     * detail film's poster and artwork, and a default line when the synopsis is empty.
     */
    private void bindHero(DiscoverySource.Film film, DiscoverySource.Detail detail) {
        String description = detail == null ? film.reason : detail.facts();
        hero.bind(film.movie.title, (detail == null ? film : detail.film).movie.poster,
                description, detail == null ? "影片简介加载中…" : detail.synopsis.isEmpty() ? "选择播放，开启你的观影时光。" : detail.synopsis,
                "最新电影");
        hero.artwork((detail == null ? film : detail.film).movie);
    }

    /**
     * Rebuilds one shelf and drops its card entries first. A missing or empty row shows a single
     * text that reads differently while loading.
     */
    private void renderRow(int kind) {
        LinearLayout strip = strips[kind]; strip.removeAllViews(); cards.keySet().removeIf(key -> key.startsWith("latest.item." + kind + "."));
        if (rows.size() <= kind || rows.get(kind).films.isEmpty()) { strip.addView(CinemaUi.text(activity, loading ? "正在加载…" : "暂时没有更新", 20, 0xffb0b1bc)); return; }
        LatestCatalog.Row row = rows.get(kind);
        for (int index = 0; index < row.films.size(); index++) {
            DiscoverySource.Film film = row.films.get(index); String tag = LatestFocus.item(kind, index);
            LinearLayout card = CinemaUi.column(activity); CinemaUi.posterFocus(card); CinemaUi.pad(card, 5, 5);
            card.setTag(tag); card.setId(View.generateViewId());
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(CinemaUi.dp(activity, posterWidth), -2);
            layout.rightMargin = CinemaUi.dp(activity, 15f); strip.addView(card, layout);
            FrameLayout art = new FrameLayout(activity); art.setBackground(CinemaUi.panel(activity, 0xff1b1e26, 10));
            art.setClipToOutline(true);
            card.addView(art, new LinearLayout.LayoutParams(-1, CinemaUi.dp(activity, posterHeight)));
            // The logo sits under the poster image and shows until artwork loads, or again after
            // release.
            ImageView fallback = new ImageView(activity); fallback.setImageResource(R.drawable.deep_space_logo);
            fallback.setScaleType(ImageView.ScaleType.CENTER_INSIDE); CinemaUi.pad(fallback, 52, 52);
            art.addView(fallback, new FrameLayout.LayoutParams(-1, -1)); ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.addView(image, new FrameLayout.LayoutParams(-1, -1));
            TextView name = CinemaUi.text(activity, film.movie.title, 22, 0xfff5f5f7); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
            CinemaUi.pad(name, 2, 10); card.addView(name);
            TextView note = CinemaUi.text(activity, note(film), 18, 0xffb0b1bc); note.setSingleLine(true);
            note.setEllipsize(TextUtils.TruncateAt.END); card.addView(note);
            // Registering the card makes it a target for loadVisible; no artwork is loaded here.
            cards.put(tag, new Card(film, card, image, note)); card.setContentDescription(film.movie.title + "，" + note.getText());
            card.setOnClickListener(v -> { interaction(); host.open(film, -1); });
            // On focus it records the position, schedules lazy loading and, after layout, brings
            // the card into view with 12dp added above and below. The posted step checks
            // attachment and focus, because a rebuild can run first.
            int position = index; card.setOnFocusChangeListener((v, focused) -> { CinemaUi.focusEffect(v, focused); if (focused) {
                remembered[kind] = position; interaction(); scheduleVisible(); v.post(() -> { if (!v.isAttachedToWindow() || !v.hasFocus()) return;
                    int edge = CinemaUi.dp(activity, 12f); Rect rectangle = new Rect(0, -edge, v.getWidth(), v.getHeight() + edge);
                    v.requestRectangleOnScreen(rectangle, false); });
            } });
        }
        // The more tile appears while a next token exists and the shelf holds fewer than LIMIT
        // films. Its tag is the index just past the last card, and focusing it calls loadMore, so
        // moving right onto it fetches the next page.
        if (!row.next.isEmpty() && row.films.size() < LatestCatalog.LIMIT) {
            View more = CinemaUi.button(activity, moreLoading[kind] ? "正在加载…" : "继续向右浏览  ›", false, v -> loadMore(kind));
            more.setTag(LatestFocus.item(kind, row.films.size())); more.setOnFocusChangeListener((v, focused) -> { CinemaUi.focusEffect(v, focused);
                if (focused) { interaction(); loadMore(kind); } });
            strip.addView(more, new LinearLayout.LayoutParams(CinemaUi.dp(activity, posterWidth), CinemaUi.dp(activity, posterHeight)));
        }
    }

    /**
     * Returns when closed, already loading, at LIMIT or out of pages. The reply is dropped if
     * rows[kind] is no longer old, that is if accept or another append replaced it. The merged row
     * is stored even when hidden, but it is redrawn only if the same render is still showing.
     */
    private void loadMore(int kind) {
        if (closed || moreLoading[kind] || rows.size() <= kind || rows.get(kind).next.isEmpty() || rows.get(kind).films.size() >= LatestCatalog.LIMIT) return;
        moreLoading[kind] = true; int sequence = generation; LatestCatalog.Row old = rows.get(kind);
        repository.latestRow(kind, old.next, new DiscoveryRepository.Callback<LatestCatalog.Row>() {
            public void ready(LatestCatalog.Row append) { moreLoading[kind] = false; if (rows.get(kind) != old) return;
                List<DiscoverySource.Film> films = LatestCatalog.merge(old.films, append.films);
                rows.set(kind, new LatestCatalog.Row(kind, films, append.next));
                // Focus and horizontal scroll are saved before renderRow and restored afterwards,
                // the scroll only after layout.
                if (!visible || sequence != generation) return; String focused = focused(); int position = scrollers[kind].getScrollX();
                renderRow(kind); focus(focused); HorizontalScrollView scroller = scrollers[kind];
                scroller.post(() -> { scroller.scrollTo(position, 0); scheduleVisible(); });
                DeviceRun.number("latestShelf" + kind, films.size()); host.capture();
            } public void failed() { moreLoading[kind] = false; if (!visible || sequence != generation) return;
                // Finds the more tile by its tag and relabels it; pressing it calls loadMore
                // again.
                View tile = content.findViewWithTag(LatestFocus.item(kind, old.films.size()));
                if (tile instanceof Button) ((Button) tile).setText("加载未完成 · 按确认重试"); host.capture(); }
        });
    }

    /**
     * Takes the trimmed text after the last '》' in movie.detail, for example "《Title》 Ep 12" gives
     * "Ep 12". That text is used only for series, and film.reason covers every other case.
     */
    private String note(DiscoverySource.Film film) {
        String metadata = film.movie.detail; int open = metadata.lastIndexOf('》');
        String note = open >= 0 ? metadata.substring(open + 1).trim() : "";
        return film.series() && !note.isEmpty() ? note : film.reason;
    }

    /**
     * Removing first keeps at most one tick pending.
     */
    private void scheduleCarousel() { main.removeCallbacks(carousel); if (visible && active && !closed)
        main.postDelayed(carousel, 5000L); }
    /**
     * Debounces lazy loading: bursts of scroll or focus events within 160 ms collapse into one
     * loadVisible.
     */
    private void scheduleVisible() { if (visible && active && !closed) { main.removeCallbacks(visibleLoad); main.postDelayed(visibleLoad, 160L); } }
    // loads artwork and details for cards on screen and releases artwork of cards scrolled away
    private void loadVisible() {
        // A card counts as visible when at least 40dp of its height is on screen; artwork comes
        // from the cached detail's film when one exists.
        if (!visible || !active || !host.visible() || !host.idle()) return; Rect rect = new Rect();
        for (Card card : new ArrayList<>(cards.values())) { if (card.root.getGlobalVisibleRect(rect)
                && rect.height() >= CinemaUi.dp(activity, 40f)) { if (!card.artworkLoaded) { card.artworkLoaded = true;
                    DiscoverySource.Detail detail = enriched.get(card.film.movie.path);
                    ArtworkRepository.load(card.image, (detail == null ? card.film : detail.film).movie,
                            (detail == null ? card.film : detail.film).movie.poster, false, false); } String key = card.film.movie.path;
                // A detail is requested once per path, never while one is in flight, and again
                // only 60 s after a failure. The call passes whether the card has focus, where
                // showHero passes true.
                if (!enriched.containsKey(key) && !enriching.contains(key) && (!failedDetails.containsKey(key)
                        || SystemClock.elapsedRealtime() - failedDetails.get(key) >= 60_000L)) { enriching.add(key); int sequence = generation;
                    repository.detail(card.film, card.root.hasFocus(), new DiscoveryRepository.Callback<DiscoverySource.Detail>() { public void ready(DiscoverySource.Detail detail) {
                        // Reloads the artwork from the detail only if the same render is current
                        // and the card is still attached and visible.
                        enriching.remove(key); cacheDetail(detail); if (sequence == generation && card.root.isAttachedToWindow() && visible(card)) { ArtworkRepository.load(card.image, detail.film.movie, detail.film.movie.poster, false, false); host.capture(); }
                    } public void failed() { enriching.remove(key); failedDetails.put(key, SystemClock.elapsedRealtime()); } }); } }
            else if (card.artworkLoaded) { card.artworkLoaded = false; ArtworkRepository.release(card.image); } }
    }
    /**
     * Trims until at most 64 entries remain; putting an existing path again does not move it in
     * insertion order.
     */
    private void cacheDetail(DiscoverySource.Detail detail) { enriched.put(detail.film.movie.path, detail);
        while (enriched.size() > 64) enriched.remove(enriched.keySet().iterator().next()); }
    private boolean visible(Card card) { Rect rect = new Rect(); return card.root.getGlobalVisibleRect(rect) && rect.height() >= CinemaUi.dp(activity, 40f); }
    /**
     * Left from play or right from quality turns the carousel instead of moving focus, when more
     * than one film is featured. It returns the same tag, so focus stays put. Any other move
     * builds per-shelf counts and more-tile flags under renderRow's condition and defers to
     * LatestFocus.route.
     */
    String route(String focus, String direction) { if (focus.equals("latest.play") && direction.equals("L")
            || focus.equals("latest.quality") && direction.equals("R")) { if (visible && active && host.visible()
            && host.idle() && featured.size() > 1) { showHero(heroIndex + (direction.equals("L") ? -1 : 1)); DeviceRun.number("carouselManualChanges", ++manualChanges); host.capture(); } return focus; }
        int[] counts = new int[LatestCatalog.COUNT]; boolean[] more = new boolean[LatestCatalog.COUNT];
        for (int index = 0; index < rows.size(); index++) { counts[index] = rows.get(index).films.size();
            more[index] = !rows.get(index).next.isEmpty() && counts[index] < LatestCatalog.LIMIT; } return LatestFocus.route(focus, direction, counts, more, remembered); }
    /**
     * Requests focus only when a view with that tag exists and is shown.
     */
    private void focus(String tag) { View view = activity.getWindow().getDecorView().findViewWithTag(tag); if (view != null && view.isShown()) view.requestFocus(); }
    /**
     * Gives an empty string when nothing has focus or the tag is not a String.
     */
    private String focused() { View view = activity.getCurrentFocus(); return view != null && view.getTag() instanceof String ? (String) view.getTag() : ""; }
    /**
     * artworkLoaded makes loadVisible load or release each card's image once per change in
     * visibility.
     */
    private static final class Card { final DiscoverySource.Film film; final LinearLayout root; final ImageView image; final TextView note; boolean artworkLoaded;
        Card(DiscoverySource.Film film, LinearLayout root, ImageView image, TextView note) { this.film = film; this.root = root; this.image = image; this.note = note; }
    }
}
