/*
 * Shows one page of a cloud drive folder as a focusable list, fetching pages on a worker thread
 * and caching them. enter() sets the account and root and calls load(). load() does one of three
 * things: it shows the login prompt, renders a cached page less than 60 s old, or shows a
 * placeholder and schedules a fetch whose result is posted back to the main handler for render().
 * A generation counter, bumped by every load() and by hide(), discards results from stale fetches.
 * Navigation state is the current Location plus a stack of parent Locations, and every row and
 * button registers a string tag that first() and route() use for direction-key focus.
 */
package local.zidooprobe;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

final class CloudShelf {
    private static final int ROW_HEIGHT = 76;
    /**
     * Callbacks into the owning screen; visible() is checked before and after each fetch, so
     * results that arrive while the shelf is hidden are dropped.
     */
    interface Host {
        boolean visible();
        void capture();
        void login();
        void choose();
        void play(OfflineFlow.Item item);
    }

    private final Activity activity;
    private final Cloud115Client client;
    private final ExecutorService worker;
    private final LinearLayout content;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stack of folders above the current one; each entry's focus holds the tag of the row that
     * opened the child, so back() can refocus that row.
     */
    private final Deque<Location> parents = new ArrayDeque<>();
    /**
     * Keyed "account:folderId:offset"; insertion order makes the first key the earliest inserted,
     * which the eviction loop removes once there are more than 24 pages.
     */
    private final LinkedHashMap<String, Cached> cache = new LinkedHashMap<>();
    /**
     * Volatile because the worker thread reads it to decide whether its fetch is still wanted.
     */
    private volatile int generation;
    private String account = "";
    private String rootId = "0";
    private String rootName = "115 根目录";
    private Location here = new Location("0", "115 根目录", 0);
    private long requests;
    /**
     * True while a fetch is pending; row clicks and refresh are ignored until it clears.
     */
    private boolean loading;
    /**
     * Tag to focus after the next render; render() and hide() reset it to empty.
     */
    private String restoreFocus = "";
    /**
     * Set when a focus target is pending at load start; it makes the fetch start at once instead
     * of after 450 ms and lets render() fall back to the first row.
     */
    private boolean focusContent;
    /**
     * Drive ids mapped to library entries, rebuilt on each render and read by display().
     */
    private final Map<String, LibraryStore.Entry> owned = new HashMap<>();
    /**
     * Tags in the order they were added (toolbar buttons, rows, pager buttons); route() steps
     * through this list for left and right keys.
     */
    private final List<String> tags = new ArrayList<>();
    /**
     * Filtered, sorted items; a row tagged "cloud.item.N" shows visible.get(N).
     */
    private final List<OfflineFlow.Item> visible = new ArrayList<>();

    CloudShelf(Activity activity, Cloud115Client client, ExecutorService worker,
               LinearLayout content, Host host) {
        this.activity = activity;
        this.client = client;
        this.worker = worker;
        this.content = content;
        this.host = host;
    }

    /**
     * Switching account or root resets the cache, the parent stack and the position to the root at
     * offset 0; re-entering with the same pair keeps the current folder and page.
     */
    void enter(String accountKey, String rootIdentity, String rootLabel) {
        if (!account.equals(accountKey) || !rootId.equals(rootIdentity)) {
            cache.clear();
            parents.clear();
            here = new Location(rootIdentity, rootLabel, 0);
        }
        account = accountKey;
        rootId = rootIdentity;
        rootName = rootLabel;
        load(false);
    }

    String first() {
        return tags.isEmpty() ? "nav.cloud" : tags.get(0);
    }

    boolean parent() {
        return !parents.isEmpty();
    }

    /**
     * Pops to the parent page and asks to refocus the row that opened the child.
     */
    void back() {
        if (!parents.isEmpty()) {
            here = parents.pop();
            restoreFocus = here.focus;
            load(false);
        }
    }

    /** Drops the cached pages, so the next visit reads the drive again. */
    void forget() {
        cache.clear();
    }

    void rememberFocus(String tag) {
        if (tag.startsWith("cloud.")) restoreFocus = tag;
    }

    /**
     * Bumping the generation invalidates any running fetch, and removing callbacks drops a delayed
     * fetch that has not started; a worker already inside children() still finishes, but its post
     * is discarded.
     */
    void hide() {
        generation++;
        loading = false;
        restoreFocus = "";
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Every call bumps the generation first, so even a call that ends in the login prompt or a
     * cached render cancels older fetches.
     */
    private void load(final boolean forced) {
        final int invocation = ++generation;
        loading = false;
        final View active = activity.getCurrentFocus();
        // A view with no tag yields "null", which rememberFocus ignores because it lacks the
        // "cloud." prefix.
        if (restoreFocus.isEmpty() && active != null) rememberFocus(String.valueOf(active.getTag()));
        focusContent = !restoreFocus.isEmpty();
        final String accountAtStart = account;
        if (accountAtStart.isEmpty() || !client.loggedIn() || client.sessionExpired()) {
            renderLogin();
            return;
        }
        // For example, account "a", folder "f" and offset 40 give the key "a:f:40".
        final String key = accountAtStart + ':' + here.id + ':' + here.offset;
        Cached cached = cache.get(key);
        // A cached page is reused for up to 60 000 ms of elapsed time unless forced; refresh and
        // reload pass forced = true.
        if (!forced && cached != null
                && SystemClock.elapsedRealtime() - cached.at < 60000L) {
            render(cached.page);
            return;
        }
        loading = true;
        content.removeAllViews();
        tags.clear();
        visible.clear();
        CinemaUi.section(content, CleanMediaName.display(here.name));
        label("正在读取这个目录…");
        toolbar();
        host.capture();
        // Captured so that navigation during the delay does not change which folder and offset are
        // fetched.
        final Location waiting = here;
        // Each step drops its work once a newer load or hide() has bumped the generation.
        main.postDelayed(() -> {
            // Runs after 0 ms when a focus target was pending, otherwise after 450 ms, and only
            // while still the newest load.
            if (invocation != generation || !host.visible() || activity.isDestroyed()) return;
            worker.execute(() -> {
                try {
                    // The worker also aborts if client.resumeKey("0") no longer equals the account
                    // captured at start.
                    if (invocation != generation || !host.visible()
                            || !accountAtStart.equals(client.resumeKey("0"))) {
                        return;
                    }
                    DeviceRun.number("cloudBrowseRequests", ++requests);
                    final OfflineFlow.Files page = client.children(waiting.id, waiting.offset);
                    main.post(() -> {
                        if (invocation != generation || !host.visible()) return;
                        loading = false;
                        cache.put(key, new Cached(page));
                        // Evict the oldest pages beyond the cache limit.
                        while (cache.size() > 24) {
                            cache.remove(cache.keySet().iterator().next());
                        }
                        render(page);
                    });
                } catch (Exception exception) {
                    // On failure the page is redrawn with the error message and one retry button.
                    // An expired session marks the client expired and offers login; any other
                    // error offers a forced reload.
                    main.post(() -> {
                        if (invocation != generation || !host.visible()) return;
                        loading = false;
                        content.removeAllViews();
                        tags.clear();
                        visible.clear();
                        CinemaUi.section(content, CleanMediaName.display(here.name));
                        label(CloudProblem.message(exception));
                        if (exception instanceof CloudSession.Expired) {
                            client.rememberExpired(activity);
                            button(content, "重新扫码连接", "cloud.login", host::login);
                        } else {
                            button(content, "重新加载", "cloud.reload", () -> load(true));
                        }
                        toolbar();
                        host.capture();
                    });
                }
            });
        }, focusContent ? 0L : 450L);
    }

    /**
     * Drawn when there is no account, no login or an expired session.
     */
    private void renderLogin() {
        content.removeAllViews();
        tags.clear();
        visible.clear();
        CinemaUi.section(content, "云端片库");
        label("连接 115 后，可以浏览目录并播放已有影片。");
        button(content, "扫码连接 115", "cloud.login", host::login);
        host.capture();
    }

    private void render(OfflineFlow.Files page) {
        String requestedFocus = restoreFocus;
        View focused = activity.getCurrentFocus();
        // With no pending target, render() keeps the focus on whichever "cloud." or "nav." view
        // currently holds it.
        if (requestedFocus.isEmpty() && focused != null && focused.getTag() instanceof String) {
            String tag = (String) focused.getTag();
            if (tag.startsWith("cloud.")
                    || tag.startsWith("nav.")) requestedFocus = tag;
        }
        content.removeAllViews();
        tags.clear();
        visible.clear();
        owned.clear();
        // Library entries other than those pending deletion are indexed by both root and video id;
        // putIfAbsent keeps the first entry in list order when ids collide.
        for (LibraryStore.Entry entry : new LibraryStore(activity).list(account)) {
            if (entry.state.equals("delete_pending")) continue;
            if (OfflineFlow.validId(entry.rootId)) owned.putIfAbsent(entry.rootId, entry);
            if (OfflineFlow.validId(entry.videoId)) owned.putIfAbsent(entry.videoId, entry);
        }
        CinemaUi.section(content, CleanMediaName.display(here.name));
        // The page number is offset / 40 + 1, so offset 80 shows page 3.
        label((parents.isEmpty() ? "挂载目录" : "子目录") + " · 第 "
                + ((here.offset / 40) + 1) + " 页");
        toolbar();
        // Only folders and videos that do not pass OfflineFlow.discStructure are listed; all other
        // items are hidden.
        for (OfflineFlow.Item candidate : page.items) {
            if (candidate.directory
                    || (candidate.video() && !OfflineFlow.discStructure(candidate))) {
                visible.add(candidate);
            }
        }
        if (visible.isEmpty()) {
            label(page.items.isEmpty() ? "这个目录还是空的。" : "这一页没有可直接播放的视频或文件夹。");
        }
        // Folders come first, then items ordered by CleanMediaName.compare on display names, with
        // the id breaking ties so the order is stable.
        visible.sort((a, b) -> {
            if (a.directory != b.directory) return a.directory ? -1 : 1;
            int order = CleanMediaName.compare(display(a), display(b));
            return order == 0 ? a.id.compareTo(b.id) : order;
        });
        for (int index = 0; index < visible.size(); index++) {
            final OfflineFlow.Item item = visible.get(index);
            final String tag = "cloud.item." + index;
            LinearLayout row = CinemaUi.row(activity);
            CinemaUi.focus(row, false);
            CinemaUi.pad(row, 18, 12);
            row.setTag(tag);
            row.setId(View.generateViewId());
            tags.add(tag);
            row.setMinimumHeight(CinemaUi.dp(activity, ROW_HEIGHT));
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLayout.setMargins(CinemaUi.dp(activity, 5), CinemaUi.dp(activity, 5),
                    CinemaUi.dp(activity, 5), CinemaUi.dp(activity, 5));
            content.addView(row, rowLayout);
            // The row number counts across pages: offset 40 and index 0 give "41".
            TextView number = CinemaUi.text(activity,
                    String.format(Locale.ROOT, "%02d", here.offset + index + 1),
                    18, 0xFFB0B1BC);
            row.addView(number, new LinearLayout.LayoutParams(CinemaUi.dp(activity, 50),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView state = CinemaUi.text(activity, item.directory ? "▤" : "▶", 24,
                    0xFFC8D8F0);
            row.addView(state, new LinearLayout.LayoutParams(CinemaUi.dp(activity, 46),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView label = CinemaUi.text(activity, display(item), 22,
                    0xFFF5F5F7);
            label.setMaxLines(2);
            label.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(label, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Size is shown in decimal gigabytes, so 1 500 000 000 bytes reads "1.50 GB"; a size
            // of zero or less shows the plain video label.
            TextView size = CinemaUi.text(activity,
                    item.directory ? "文件夹  ›"
                            : ((item.size > 0
                            ? String.format(Locale.ROOT, "%.2f GB", item.size / 1_000_000_000d)
                            : "视频") + "  ▶"),
                    18, 0xFFB0B1BC);
            size.setGravity(Gravity.RIGHT);
            row.addView(size, new LinearLayout.LayoutParams(CinemaUi.dp(activity, 150),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setContentDescription(display(item) + "，"
                    + (item.directory ? "文件夹" : "视频"));
            // A focused row gets dark text on the focus effect; when focus leaves, the name
            // returns to its brighter colour and the other columns to grey.
            row.setOnFocusChangeListener((view, focusedNow) -> {
                CinemaUi.focusEffect(view, focusedNow);
                TextView[] labels = {number, state, label, size};
                for (TextView text : labels) {
                    text.setTextColor(focusedNow ? 0xFF090A0D
                            : (text == label ? 0xFFF5F5F7
                            : 0xFFB0B1BC));
                }
            });
            row.setOnClickListener(view -> {
                if (loading) return;
                if (item.directory) {
                    // Pushes the current page with this row's tag, then opens the child at offset
                    // 0 with focus on its first row.
                    parents.push(new Location(here.id, here.name, here.offset, tag));
                    here = new Location(item.id, display(item), 0);
                    restoreFocus = "cloud.item.0";
                    load(false);
                } else {
                    // The next render of this page refocuses the played row.
                    restoreFocus = tag;
                    host.play(item);
                }
            });
        }
        LinearLayout pager = CinemaUi.row(activity);
        CinemaUi.pad(pager, 4, 16);
        content.addView(pager);
        // Moves back 40 entries, clamped at offset 0.
        if (here.offset > 0) button(pager, "上一页", "cloud.prev", () -> {
            here = new Location(here.id, here.name,
                    Math.max(0, here.offset - 40));
            load(false);
        });
        // Next appears only while more entries remain: offset 40 with 40 items and a count of 95
        // gives 80 < 95, so it is shown.
        if (here.offset + page.items.size() < page.count && !page.items.isEmpty()) {
            button(pager, "下一页", "cloud.next", () -> {
                here = new Location(here.id, here.name, here.offset + 40);
                load(false);
            });
        }
        if (!requestedFocus.isEmpty() || focusContent) {
            // Searches the whole window so that "nav." tags outside the list are found. If the
            // target is missing, it falls back to the first row, or to first() when the list is
            // empty.
            View target = activity.getWindow().getDecorView().findViewWithTag(requestedFocus);
            if (target == null && (focusContent
                    || requestedFocus.startsWith("cloud."))) {
                target = content.findViewWithTag(visible.isEmpty()
                        ? first() : "cloud.item.0");
            }
            if (target != null) target.requestFocus();
        }
        restoreFocus = "";
        DeviceRun.number("cloudBrowseEntries", visible.size());
        DeviceRun.number("cloudBrowseDepth", parents.size());
        host.capture();
    }

    /**
     * For an item owned by a library entry, builds the name from the entry's title, season and
     * episode data; if that yields an empty string, the cleaned drive name is used.
     */
    private String display(OfflineFlow.Item item) {
        LibraryStore.Entry owner = owned.get(item.id);
        if (owner == null) return CleanMediaName.display(item.name);
        String show = owner.showTitle.isEmpty()
                ? EpisodeHistory.title(owner.title, owner.wantedEpisode) : owner.showTitle;
        String display;
        if (item.directory) {
            EpisodeInfo range = EpisodeHistory.range(owner.source, owner.wantedSeason);
            display = CleanMediaName.directory(show, item.name,
                    range.season, range.start, range.end,
                    owner.source + " " + owner.detail);
        } else {
            display = CleanMediaName.name(show, item.name,
                    owner.wantedSeason, owner.wantedEpisode,
                    owner.source + " " + owner.detail);
        }
        return display.isEmpty() ? CleanMediaName.display(item.name) : display;
    }

    /**
     * Registers the up button only below the root, then the choose and refresh buttons; refresh
     * does nothing while a fetch is pending.
     */
    private void toolbar() {
        LinearLayout row = CinemaUi.row(activity);
        CinemaUi.pad(row, 4, 10);
        content.addView(row);
        if (!parents.isEmpty()) button(row, "上一级", "cloud.up", this::back);
        button(row, "选择挂载目录", "cloud.choose", host::choose);
        button(row, "刷新", "cloud.refresh", () -> {
            if (!loading) load(true);
        });
    }

    private TextView label(String value) {
        TextView view = CinemaUi.text(activity, value, 22, 0xFFB0B1BC);
        CinemaUi.pad(view, 4, 12);
        content.addView(view);
        return view;
    }

    /**
     * Adds the tag to tags so that first() and route() can reach the button.
     */
    private void button(LinearLayout layout, String value, String tag, Runnable action) {
        View button = CinemaUi.button(activity, value, false, view -> action.run());
        button.setTag(tag);
        tags.add(tag);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                CinemaUi.dp(activity, 56));
        params.rightMargin = CinemaUi.dp(activity, 12);
        layout.addView(button, params);
    }

    // Maps a focused tag and a direction key (U, D, L, R) to the tag that should take focus next.
    String route(String current, String key) {
        // Tags outside this shelf return "" and are left to the caller to route.
        if (!current.startsWith("cloud.")) return "";
        if (current.startsWith("cloud.item.")) {
            int item = Integer.parseInt(current.substring("cloud.item.".length()));
            if (key.equals("U")) return item == 0 ? "cloud.refresh"
                    : "cloud.item." + (item - 1);
            // Down walks the rows, goes to the next-page button after the last row if that button
            // exists, and otherwise stays put; up from row 0 goes to refresh.
            if (key.equals("D") && item + 1 < visible.size()) {
                return "cloud.item." + (item + 1);
            }
            if (key.equals("D") && tags.contains("cloud.next")) {
                return "cloud.next";
            }
            return current;
        }
        // Up from a pager button goes to the last row, or to choose if there are no rows; up from
        // a toolbar button leaves for "nav.cloud".
        if (key.equals("U")) {
            if (current.equals("cloud.prev")
                    || current.equals("cloud.next")) {
                return visible.isEmpty() ? "cloud.choose"
                        : "cloud.item." + (visible.size() - 1);
            }
            return "nav.cloud";
        }
        if (key.equals("D")) {
            return visible.isEmpty() ? current : "cloud.item.0";
        }
        // Any key other than U, D or L moves right. Moves that would land on a row are refused, so
        // right from refresh stays on refresh when the rows follow it in tags.
        int delta = key.equals("L") ? -1 : 1;
        int index = tags.indexOf(current) + delta;
        if (index >= 0 && index < tags.size()
                && !tags.get(index).startsWith("cloud.item.")) {
            return tags.get(index);
        }
        return current;
    }

    /**
     * Immutable position in the drive: folder id, title, page offset and, for stack entries, the
     * row tag to refocus.
     */
    private static final class Location {
        final String id, name, focus;
        final int offset;

        Location(String id, String name, int offset) {
            this(id, name, offset, "");
        }

        Location(String id, String name, int offset, String focus) {
            this.id = id;
            this.name = name;
            this.offset = offset;
            this.focus = focus;
        }
    }

    /**
     * Stamps its creation time with elapsedRealtime, the clock load() measures the 60 s reuse
     * window against.
     */
    private static final class Cached {
        final long at = SystemClock.elapsedRealtime();
        final OfflineFlow.Files page;
        Cached(OfflineFlow.Files page) {
            this.page = page;
        }
    }
}
