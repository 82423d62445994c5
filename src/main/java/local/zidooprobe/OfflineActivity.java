/*
 * Runs the TV hub in one activity: a header of screen tabs sits over one scrolling content column,
 * and show swaps screens by clearing the column and running a registered fill method. D-pad
 * key-downs on a tagged view are routed by tag prefix to the part that owns it. The play path runs
 * from versions through play and the worker-side prepare to player, and the playing counter marks
 * which request is current. Async results check section, or compare a captured object with the
 * current field, before touching views.
 */
package local.zidooprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

/**
 * The cinema hub: a header of section buttons over one content area that each screen fills.
 * Remote keys are routed by the focused view's tag; Back on the home screen exits only when
 * pressed twice within two seconds.
 */
public final class OfflineActivity extends Activity {
	/** The screens joined so far, by name; each fills the cleared content area. */
	private final Map<String, Runnable> screens = new LinkedHashMap<>();
	/**
	 * press returns a count that onBackPressed compares with 2; show resets it on every screen
	 * change, so a Back press on another screen never counts toward exiting.
	 */
	private final HomeExit exit = new HomeExit();
	/**
	 * header holds only the tab buttons, and content is what every fill method writes into; root
	 * is where tag lookups start, so they reach both.
	 */
	private LinearLayout root, header, content;
	private ScrollView scroll;
	/**
	 * The name of the screen on the content area ("license" while the licence panel stands in).
	 * Routing, Back handling and every async callback compare against it.
	 */
	private String section = "";

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved); CinemaUi.fullscreen(this);
		root = CinemaUi.column(this); root.setBackgroundColor(0xff090a0d); CinemaUi.pad(root, 38, 18);
		header = CinemaUi.row(this); root.addView(header);
		// Zero height with weight 1 lets the scroll area take all the height left under the
		// header.
		scroll = CinemaUi.scroll(this); scroll.setFillViewport(true); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		// content is the scroll area's only child, which ScrollView requires.
		content = CinemaUi.column(this); scroll.addView(content);
		setContentView(root);
		// The screens, each joined with its parts; the header lists only the joined ones.
		screens.put("versions", this::versionPanel);
		// joinSearch creates the play curtain and the search parts that the play path and
		// TitleUpdater use, so it must run before any screen is shown.
		screens.put("search", this::searchScreen); joinSearch();
		joinHome();
		// The saved resource-site account is loaded before any screen can start a source sign-in.
		ExtraCredentials.load(this);
		screens.put("history", this::history); screens.put("series-detail", this::seriesPage); screens.put("cloud", this::cloudTab); screens.put("settings", this::settings);
		for (String key : TopNavigation.ALL) {
			// The screen name is the key after its first four characters. Only keys whose screen
			// was registered above get a button, so the header follows the map.
			String screen = key.substring(4);
			if (!screens.containsKey(screen)) continue;
			Button button = CinemaUi.tab(this, label(screen), false, v -> show(screen));
			// The full key becomes the tag that TopNavigation.active and atMenu compare against.
			button.setTag(key); button.setCompoundDrawablesRelative(new CinemaSymbol(this, key), null, null, null);
			button.setCompoundDrawablePadding(CinemaUi.dp(this, 10)); header.addView(button);
		}
		// Nothing is shown here when requireLicense returns false.
		if (LicenseManager.requireLicense(this)) show("home");
	}

	private static String label(String screen) {
		// Any other name, including "settings", falls to the default label.
		switch (screen) { case "search": return "搜索"; case "home": return "首页"; case "history": return "播放记录"; case "cloud": return "115 云盘"; default: return "设置"; }
	}

	/** Clears the content area, marks the header button of the screen and fills it. */
	void show(String screen) {
		Runnable fill = screens.get(screen);
		// An unknown name or a failed licence check leaves the current screen in place.
		if (fill == null || !LicenseManager.requireLicense(this)) return;
		if (!screen.equals("home")) latest.hide();
		// The page being left gives back its artwork and, for a film page, its pending site reads.
		CinemaDetailView.releaseArtwork(content); if (section.equals("detail")) filmPage.pause("");
		// Clearing content detaches every view of the old screen, including the reused home
		// columns, before fill adds new ones; scrolling to the top starts each screen at its head.
		section = screen; exit.reset(); content.removeAllViews(); scroll.scrollTo(0, 0);
		String active = TopNavigation.active(screen);
		// Only the header button whose tag equals the active key is drawn selected; every other
		// one is cleared.
		for (int i = 0; i < header.getChildCount(); i++) header.getChildAt(i).setSelected(active.equals(header.getChildAt(i).getTag()));
		fill.run();
		// Runs after fill, so the capture sees the finished screen.
		DeviceRun.code("uiScreen", screen); OfflineHealth.capture(root);
	}

	/**
	 * Shows the licence state and activation in place of the current screen; once the licence is
	 * valid the home screen opens. Never asks LicenseManager.requireLicense, which calls back here.
	 */
	public void checkLicense() {
		// Header selection is cleared because no tab stands for the licence panel.
		section = "license"; content.removeAllViews();
		for (int i = 0; i < header.getChildCount(); i++) header.getChildAt(i).setSelected(false);
		// The callback opens home only once screens are registered.
		LicenseActivity.panel(this, content, () -> { if (!screens.isEmpty()) show("home"); });
		View renew = content.findViewWithTag("license.renew"); if (renew != null) renew.requestFocus();
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		// Key-up and other actions go straight to the system; only key-down moves are routed.
		if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
		String dir = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? "U" : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? "D"
				: event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? "L" : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? "R" : null;
		View focused = getCurrentFocus();
		// Views without a String tag keep the platform's own focus search.
		if (dir == null || focused == null || !(focused.getTag() instanceof String)) return super.dispatchKeyEvent(event);
		String target = route((String) focused.getTag(), dir);
		// A null or empty target leaves the move to the system focus search.
		if (target == null || target.isEmpty()) return super.dispatchKeyEvent(event);
		// The parts answer their own tag for a move that stays put (an edge, or the hero stepping).
		if (target.equals(focused.getTag())) return true;
		View next = root.findViewWithTag(target);
		// A target that is missing or hidden falls back to the system, so a stale tag never
		// swallows the key.
		if (next == null || !next.isShown()) return super.dispatchKeyEvent(event);
		next.requestFocus();
		// Consuming the event stops the system from moving focus a second time.
		return true;
	}

	/** The tag to focus after a move, by the focused tag's owner; "" leaves the move to the system. */
	private String route(String focus, String dir) {
		if (TopNavigation.atMenu(focus)) {
			// Down from the header goes to the first tagged focusable view of the content; with
			// none, the header key itself stands in, so the move stays put.
			String first = firstContentTag();
			return TopNavigation.header(focus, dir, first == null ? focus : first);
		}
		// The home parts claim their prefixes on any screen; versions and search own their tags
		// only while they are the current section.
		String home = homeRoute(focus, dir); if (home != null) return home;
		if (section.equals("versions")) return versionRoute(focus, dir);
		if (section.equals("search")) return searchRoute(focus, dir);
		String hub = hubRoute(focus, dir); if (hub != null) return hub;
		// "" hands the move back to the system.
		return "";
	}

	/** The tag of the first tagged, focusable view of the content area. */
	private String firstContentTag() {
		View view = firstFocusable(content);
		return view == null ? null : (String) view.getTag();
	}

	private static View firstFocusable(View view) {
		// Pre-order depth-first search: a tagged, shown, focusable parent wins over its children,
		// so a card is found before anything inside it.
		if (view.isFocusable() && view.getTag() instanceof String && view.isShown()) return view;
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View found = firstFocusable(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Resume also redraws the hub screens, since a returning 115 page or player may have changed
	 * the account, folder or progress.
	 */
	@Override protected void onResume() { super.onResume(); titles.resume(); latest.resume(); hubResume(); }

	/**
	 * The background parts are paused before super.onPause.
	 */
	@Override protected void onPause() { titles.pause(); latest.pause(); super.onPause(); }

	/**
	 * Both handlers see every result; each filters by its own request code.
	 */
	@Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); hubResult(request, result, data); playResult(request, result, data); }

	/**
	 * closePlay bumps playing and shuts its worker, so a running poll stops at its next check or
	 * sleep.
	 */
	@Override protected void onDestroy() { closeSearch(); closePlay(); hubClose(); latest.close(); discovery.close(); filmPage.close(); metadata.close(); super.onDestroy(); }

	@Override public void onBackPressed() {
		// The series page and cloud folders take Back first.
		if (hubBack()) return;
		// The licence panel stands in for home while unlicensed, so Back leaves from there too.
		if (!section.equals("home") && !section.equals("license") && screens.containsKey("home")) { show("home"); return; }
		// The first press returns a count below 2 and shows the toast; a press that makes the
		// count 2 or more finishes the hub.
		if (exit.press(SystemClock.elapsedRealtime()) >= 2) { finish(); return; }
		Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
	}

	// The home screen: LatestHome's hero and shelves with the discovery sections below them, and the
	// film and actor pages it leads to (screens "detail" and "person", not in the header).
	/** Home's reads (shelves, more pages, discovery pages) and the film page's, apart: leaving a film page cancels all pending reads of its own. */
	private DiscoveryRepository discovery, filmPage; private CinemaMetadataRepository metadata; private LatestHome latest;
	/**
	 * Built once in joinHome and reattached on every home visit; show's removeAllViews detaches
	 * them first, which a view with one parent requires.
	 */
	private LinearLayout shelves, sections;
	/** Discovery pages by path; null once a load failed, until refresh. */
	private final Map<String, DiscoverySource.Page> pages = new HashMap<>();
	/**
	 * The picks on screen; their count bounds DiscoveryFocus routing over discover.film tags.
	 */
	private List<DiscoverySource.Film> discoverPicks = new ArrayList<>();
	/**
	 * Paths whose load has started. load sends one request per path until refresh clears this set.
	 */
	private final Set<String> askedPages = new HashSet<>();
	/**
	 * tab is the chosen discovery tab; topic is a counter taken modulo the number of topics;
	 * rotation offsets the picks and grows by 10 per 换一批.
	 */
	private int tab, topic, rotation;
	/**
	 * detail is the film page now shown; callbacks compare it with the page they were made for and
	 * drop stale results.
	 */
	private DiscoverySource.Film detailFilm; private CinemaDetailView detail;
	/**
	 * works is null while loading; worksSeries selects series instead of films on the person page.
	 */
	private CinemaMetadata.Person person; private List<CinemaMetadata.Work> works; private boolean worksFailed, worksSeries; private CinemaPeopleView people;

	private void joinHome() {
		// Two repositories keep the film page's reads apart from home's, so filmPage.pause and its
		// cancellations never touch shelves or discovery.
		discovery = new DiscoveryRepository(this); filmPage = new DiscoveryRepository(this); metadata = new CinemaMetadataRepository(this);
		shelves = CinemaUi.column(this); sections = CinemaUi.column(this);
		// The host lets LatestHome ask whether home is on screen and open films through this
		// activity's open.
		latest = new LatestHome(this, discovery, shelves, scroll, new LatestHome.Host() {
			public boolean visible() { return section.equals("home"); }
			// idle answers false once the activity is finishing.
			public boolean idle() { return !isFinishing(); }
			public void open(DiscoverySource.Film film, int action) { OfflineActivity.this.open(film, action); }
			public void capture() { OfflineHealth.capture(root); }
		});
		screens.put("home", this::home); screens.put("detail", this::detail); screens.put("person", this::person);
	}

	private void home() {
		// discover("") rebuilds the sections from cached pages and sets no focus.
		content.addView(shelves); content.addView(sections); latest.show(); discover("");
	}

	/**
	 * LatestHome.Host.open: -1 opens the film's detail page, 0 plays it now, 2 opens its quality
	 * panel.
	 */
	private void open(DiscoverySource.Film film, int action) { if (action >= 0) { versions(film.movie, action == 0); return; } detailFilm = film; show("detail"); }

	/**
	 * The discovery sections under the shelves: a tab per DiscoverySource.SECTIONS, the chart of
	 * 精选片单 (the topics of /s/zhuanti/, one at a time), up to ten picks in rows of five, then
	 * "换一批" and refresh. The other sections pick from the site's front page.
	 */
	private void discover(String focus) {
		// The sections are rebuilt from scratch on every call, so the current fields decide the
		// whole content.
		sections.removeAllViews(); CinemaUi.section(sections, "发现");
		LinearLayout tabs = CinemaUi.row(this); sections.addView(tabs);
		for (int i = 0; i < DiscoverySource.SECTIONS.length; i++) {
			// Choosing a tab restarts its picks at rotation 0 and keeps focus on that tab after
			// the rebuild.
			int index = i; Button button = CinemaUi.tab(this, DiscoverySource.SECTIONS[i], i == tab, v -> { tab = index; rotation = 0; discover("discover.tab." + index); });
			button.setTag("discover.tab." + i); tabs.addView(button);
		}
		// The topic list is requested on every tab, so switching to 精选片单 finds it already loading
		// or loaded.
		DiscoverySource.Page list = load("/s/zhuanti/");
		List<DiscoverySource.Topic> topics = list == null ? Collections.emptyList() : list.topics;
		// Tabs other than 1 read the front page "/". Tab 1 with no topics yet reads nothing ("").
		// Otherwise the topic index wraps: with 3 topics and topic at 4, index 1 is used.
		String path = tab != 1 ? "/" : topics.isEmpty() ? "" : topics.get(topic % topics.size()).path;
		if (tab == 1 && !topics.isEmpty()) CinemaUi.append(sections, "片单：" + topics.get(topic % topics.size()).title + "   换一个 ›", false,
				v -> { topic++; rotation = 0; discover("discover.topic"); }).setTag("discover.topic");
		DiscoverySource.Page page = path.isEmpty() ? null : load(path);
		// The day number since the epoch (UTC) is passed to batch with rotation. An absent page
		// gives no picks.
		discoverPicks = page == null ? new ArrayList<>() : DiscoverySource.batch(DiscoverySource.section(page.films, tab), System.currentTimeMillis() / 86_400_000L, rotation, tab == 0);
		// pages.get returns null both while loading and after a failure, and containsKey separates
		// the two: a key present with a null page means the load failed. The second clause reports
		// a failed topic list on tab 1.
		boolean failed = pages.containsKey(path) || tab == 1 && list == null && pages.containsKey("/s/zhuanti/");
		// A loaded page with no picks, or a loaded but empty topic list on tab 1, means there is
		// nothing; a failure asks for refresh; anything else is still loading.
		if (discoverPicks.isEmpty()) sections.addView(CinemaUi.text(this, page != null || list != null && topics.isEmpty() && tab == 1 ? "这里暂时没有影片"
				: failed ? "暂时无法读取，选择刷新后重试。" : "正在读取…", 20, 0xffb0b1bc));
		LinearLayout row = null;
		for (int i = 0; i < discoverPicks.size(); i++) {
			// A new row starts at every fifth pick; TOP gravity aligns cards whose titles wrap
			// differently.
			if (i % 5 == 0) { row = CinemaUi.row(this); row.setGravity(Gravity.TOP); sections.addView(row); }
			DiscoverySource.Film pick = discoverPicks.get(i); LinearLayout card = CinemaUi.column(this); CinemaUi.posterFocus(card); CinemaUi.pad(card, 5, 5);
			card.setTag("discover.film." + i); card.setOnClickListener(v -> open(pick, -1));
			// Clipping to the rounded panel's outline keeps the poster inside the corners.
			FrameLayout art = new FrameLayout(this); art.setBackground(CinemaUi.panel(this, 0xff1b1e26, 10)); art.setClipToOutline(true);
			// The logo sits under the poster image and shows until, or unless, artwork loads.
			ImageView fallback = new ImageView(this), image = new ImageView(this); fallback.setImageResource(R.drawable.deep_space_logo); CinemaUi.pad(fallback, 40, 40);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP); art.addView(fallback, -1, -1); art.addView(image, -1, -1);
			card.addView(art, -1, CinemaUi.dp(this, 230)); ArtworkRepository.load(image, pick.movie, pick.movie.poster, false, false);
			card.addView(CinemaUi.text(this, pick.movie.title, 20, 0xfff5f5f7)); card.addView(CinemaUi.text(this, pick.reason, 16, 0xffb0b1bc));
			// Width 0 with weight 1 gives each of the five cards an equal share of the row.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1); layout.rightMargin = CinemaUi.dp(this, 12); row.addView(card, layout);
		}
		// Pads the last row with weight-1 spacers so its cards keep a full row's width. Seven
		// picks leave 2 in the last row, and the loop adds three spacers (i = 2, 3, 4). A multiple
		// of five, or no picks, starts at 0 and adds none.
		for (int i = discoverPicks.size() % 5; i > 0 && i < 5; i++) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
		LinearLayout actions = CinemaUi.row(this); sections.addView(actions);
		// 10 matches the picks shown at most, so the next batch starts after the current one.
		CinemaUi.append(actions, "换一批", false, v -> { rotation += 10; discover("discover.more"); }).setTag("discover.more");
		// Refresh clears both repositories and the local page caches, so every path is requested
		// again on this rebuild.
		CinemaUi.append(actions, "刷新", false, v -> { discovery.refresh(); filmPage.refresh(); pages.clear(); askedPages.clear(); discover("discover.refresh"); }).setTag("discover.refresh");
		// The rebuild removed the focused view, so focus is restored by tag.
		focus(focus);
	}

	/** The discovery page at path: null while it loads (the first ask starts the load) or once it failed. */
	private DiscoverySource.Page load(String path) {
		// Set.add returns false for a path already asked, so repeated rebuilds never send a second
		// request.
		if (askedPages.add(path)) discovery.page(path, "", new DiscoveryRepository.Callback<DiscoverySource.Page>() {
			public void ready(DiscoverySource.Page page) { loaded(path, page); }
			public void failed() { loaded(path, null); }
		});
		// Returns whatever has arrived: a page, a stored null after a failure, or null while
		// loading.
		return pages.get(path);
	}

	private void loaded(String path, DiscoverySource.Page page) {
		// A result for a path no longer in askedPages, because refresh ran meanwhile, is dropped.
		if (!askedPages.contains(path)) return;
		pages.put(path, page);
		View focused = getCurrentFocus();
		// Rebuilds only while home is shown, and keeps focus on the same discover tag if one had
		// it, since the old view is replaced.
		if (section.equals("home")) discover(focused != null && focused.getTag() instanceof String && ((String) focused.getTag()).startsWith("discover.") ? (String) focused.getTag() : "");
	}

	/** The film page: Host.open's film with the site's detail and TMDB's facts, backdrop and cast. */
	private void detail() {
		// peek returns the site detail home's reads already hold, or null.
		DiscoverySource.Film shown = detailFilm; DiscoverySource.Detail known = discovery.peek(shown);
		CinemaDetailView view = new CinemaDetailView(this, shown, known, "▶ 立即播放", new CinemaDetailView.Host() {
			public void capture() { OfflineHealth.capture(root); }
			public void play() { open(shown, 0); }
			public void quality() { open(shown, 2); }
			public void actor(CinemaMetadata.Person actor) { person = actor; worksSeries = false; show("person"); }
		});
		// detail is set before the callbacks below can fire, so their detail == view checks see
		// this page.
		detail = view; content.addView(view); focus("discovery.play");
		// The site's detail that home's reads already hold is shown as is; else the film page reads it itself.
		if (known == null) filmPage.detail(shown, true, new DiscoveryRepository.Callback<DiscoverySource.Detail>() {
			// A detail arriving after the user left or opened another film is dropped by the
			// identity check.
			public void ready(DiscoverySource.Detail result) { if (detail == view) view.source(result); }
			public void failed() { }
		});
		// The TMDB presentation is requested every time, whether or not the site detail was
		// cached.
		metadata.detail(shown.movie, presentation -> { if (detail == view) view.presentation(presentation); });
	}

	/** The actor page: the person's films and series from TMDB, a row of six at a time. */
	private void person() { works = null; worksFailed = false; loadWorks(); people(6, "person.movies"); }

	private void loadWorks() {
		// The person is captured so a result for someone no longer shown is dropped.
		CinemaMetadata.Person shown = person;
		metadata.works(shown, (values, failed) -> {
			if (person != shown) return;
			works = values; worksFailed = failed;
			// The page is redrawn only while the person screen is shown, with focus on retry after
			// a failure, else on the active tab.
			if (section.equals("person")) people(6, failed ? "person.retry" : worksSeries ? "person.tv" : "person.movies");
		});
	}

	private void people(int visible, String focus) {
		// Each redraw rebuilds the whole view; a null works list is passed as empty with the
		// loading flag set.
		content.removeAllViews();
		people = new CinemaPeopleView(this, person, works == null ? Collections.emptyList() : works, worksSeries, visible, works == null, worksFailed, new CinemaPeopleView.Host() {
			public void select(boolean series) { worksSeries = series; people(6, series ? "person.tv" : "person.movies"); }
			public void search(CinemaMetadata.Work work) { OfflineActivity.this.search(work.title); }
			// Each "more" shows six further works and focuses the first new one: from 6 visible,
			// focus goes to person.work.6.
			public void more() { people(visible + 6, "person.work." + visible); }
			// Retry clears the state and starts a new load before drawing the loading page.
			public void retry() { works = null; worksFailed = false; loadWorks(); people(6, "person.movies"); }
		});
		content.addView(people); focus(focus);
	}

	/** D-pad moves of the home screen and its pages; null for tags they do not own. */
	private String homeRoute(String focus, String dir) {
		// Down from the refresh button skips to the chosen discovery tab.
		if (focus.equals("latest.refresh") && dir.equals("D")) return "discover.tab." + tab;
		if (focus.startsWith("latest.")) return latest.route(focus, dir);
		// Up from the top of the discovery area resolves to home.query, which does not exist on
		// home, so it is rewritten to the refresh button above.
		if (focus.startsWith("discover.")) { String next = DiscoveryFocus.route(focus, dir, tab, discoverPicks.size(), false); return next.equals("home.query") ? "latest.refresh" : next; }
		// Film page and cast tags belong to the current detail view; with none, the move stays
		// with the system.
		if (focus.startsWith("discovery.") || focus.startsWith("cast.")) return detail == null ? "" : detail.route(focus, dir);
		if (focus.startsWith("person.")) return people == null ? "" : people.route(focus, dir);
		return null;
	}

	/**
	 * An empty tag or a missing view leaves focus where it is.
	 */
	private void focus(String tag) { View view = tag.isEmpty() ? null : root.findViewWithTag(tag); if (view != null) view.requestFocus(); }
	// The play path: a film's versions (quality panel, episodes, play now), its 115 offline download
	// behind the preparing curtain, then the player through Cloud115Activity.
	private static final int PLAYER = 117, REAUTH = 119;
	/**
	 * One thread, so preparations never overlap; shutdownNow in closePlay interrupts its sleep.
	 */
	private final ScheduledExecutorService playWorker = Executors.newSingleThreadScheduledExecutor();
	private FilmResources resources;
	/**
	 * Created on first use and reused across films.
	 */
	private MagnetWarmup warmup;
	private MagnetSearch.Result film;
	private List<MagnetSearch.Result> found = Collections.emptyList();
	/**
	 * Rebuilt from found on every update, and never null.
	 */
	private EpisodeCatalog catalog = new EpisodeCatalog(found);
	/**
	 * gathering is true while sources still answer; playNow waits for the complete result and is
	 * cleared once used.
	 */
	private boolean playNow, gathering;
	/** The quality the user chose (-1: the first group with versions), the shown one, page and rows on it. */
	private int quality = -1, shownQuality, page, shown, episode;
	/**
	 * The generation of the current play request. Each play, each curtain back press and closePlay
	 * bump it, and the worker loop and ui() compare their own generation against it, so a
	 * superseded request stops and posts nothing.
	 */
	private volatile int playing;
	/**
	 * group is the season group the versions panel shows; playerToken pairs a player result with
	 * the launch that asked for episode switching.
	 */
	private String group = "", playerToken = "";
	/**
	 * The retry for the last play request; the curtain's retry and a successful re-login run it.
	 */
	private Runnable again;
	/**
	 * The record of the title last sent to the player; an episode switched inside the player is
	 * saved against it.
	 */
	private LibraryStore.Entry playingEntry;
	/** What the player may switch to: the files of a pack, else the group's episodes. */
	private List<OutputEpisodes.Chapter> chapters = Collections.emptyList();
	/**
	 * Episode numbers for the player's list, used when there is no multi-file pack.
	 */
	private List<Integer> episodes = Collections.emptyList();

	/**
	 * The one way into playback: gathers the film's versions from every matching source into the
	 * quality panel; with playNow the playback mode and Chinese-subtitle setting pick the version
	 * (a series first offers its episodes).
	 */
	void versions(MagnetSearch.Result movie, boolean playNow) {
		// Returns before any state changes when the licence check fails.
		if (!LicenseManager.requireLicense(this)) return;
		// Closing the previous gathering keeps its late results from landing in this film's panel.
		if (resources != null) resources.close();
		if (warmup == null) warmup = new MagnetWarmup(this);
		// All version state is reset before the screen is shown, so the panel first draws an
		// empty, gathering state for the new film.
		film = movie; this.playNow = playNow; gathering = true; found = Collections.emptyList(); catalog = new EpisodeCatalog(found);
		quality = -1; page = 0; group = ""; episode = 0;
		// The panel is shown before gathering starts, so found() sees section "versions" and
		// redraws it as rows arrive.
		show("versions");
		resources = new FilmResources(() -> new CinemaSearch(this));
		resources.start(movie, Collections.emptyList(), true, new FilmResources.Result() {
			@Override public void update(List<MagnetSearch.Result> rows, boolean complete, boolean partial) { found(rows, complete); }
			// A failure ends gathering with whatever rows were found so far.
			@Override public void failure() { found(found, true); }
		});
	}

	private void found(List<MagnetSearch.Result> rows, boolean complete) {
		found = rows; gathering = !complete; catalog = new EpisodeCatalog(rows);
		// A series keeps its chosen group while the group still exists; otherwise ResourceMatch
		// picks one and its first episode.
		if (catalog.episodic() && !catalog.groups.containsKey(group)) { group = ResourceMatch.preferredGroup(film, catalog); episode = catalog.firstEpisode(group); }
		if (section.equals("versions")) {
			View focused = getCurrentFocus(); Object tag = focused == null ? null : focused.getTag();
			// The redraw replaces every view, so focus returns to the same tag when it still
			// exists.
			show("versions"); View kept = tag == null ? null : content.findViewWithTag(tag); if (kept != null) kept.requestFocus();
		}
		// Autoplay fires once, when gathering completes: a series opens the episode picker first,
		// a film lets choose pick a version.
		if (complete && playNow) { playNow = false; if (catalog.episodic()) pickEpisode(); else choose(found, "", 0); }
	}

	/** The quality panel: the groups with their counts, a page of versions with play and details, paging. */
	private void versionPanel() {
		// Drawing is skipped until versions() has set a film.
		if (film == null) return;
		CinemaUi.title(content, film.title, gathering ? "正在查找各来源的版本…" : found.isEmpty() ? "暂未找到可播放的版本" : "共 " + found.size() + " 个版本");
		boolean series = catalog.episodic();
		if (series) CinemaUi.append(content, catalog.label(group, episode) + "   ▾ 选集", false, v -> pickEpisode()).setTag("versions.episodes");
		// For a series only the chosen group and episode's rows are indexed.
		ResourceIndex index = new ResourceIndex(series ? catalog.rows(group, episode) : found);
		String[] groups = ResourceQuality.GROUPS;
		shownQuality = quality;
		// Scans from the last group to the first, so the lowest index with rows wins: rows in
		// groups 1 and 3 give 1, and no rows at all give 0.
		if (shownQuality < 0) { shownQuality = 0; for (int i = groups.length - 1; i >= 0; i--) if (!index.rows(groups[i]).isEmpty()) shownQuality = i; }
		LinearLayout tabs = CinemaUi.row(this); content.addView(tabs);
		for (int i = 0; i < groups.length; i++) {
			int chosen = i;
			Button tab = CinemaUi.tab(this, groups[i] + " · " + index.rows(groups[i]).size(), i == shownQuality, v -> { quality = chosen; page = 0; show("versions"); });
			tab.setTag("quality." + i); tabs.addView(tab);
		}
		// The Chinese-subtitle setting is passed to the index for the chosen group's rows.
		List<MagnetSearch.Result> rows = index.rows(groups[shownQuality], getSharedPreferences("cinema_settings", MODE_PRIVATE).getBoolean("chinese_subtitles", true));
		// Clamps page to the last one: 23 rows with 10 per page give a last page of 22 / 10 = 2,
		// so page 5 becomes 2. With no rows, -1 / 10 truncates to 0.
		int size = ResourceIndex.VISIBLE_LIMIT; page = Math.max(0, Math.min(page, (rows.size() - 1) / size)); shown = 0;
		// Captured for the click lambdas, so a row plays with the group and episode shown when the
		// panel was drawn.
		String chosenGroup = series ? group : ""; int chosenEpisode = series ? episode : 0;
		for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++, shown++) {
			MagnetSearch.Result row = rows.get(i); String text = row.title + " " + row.detail;
			LinearLayout line = CinemaUi.row(this); content.addView(line);
			Button play = CinemaUi.button(this, "▶  " + ResourceQuality.badges(text) + "\n" + row.title, false, v -> play(row, chosenGroup, chosenEpisode));
			// This listener replaces focusEffect, so it calls it itself, then warms up the focused
			// row.
			play.setTag("play." + shown); play.setOnFocusChangeListener((v, focused) -> { CinemaUi.focusEffect(v, focused); if (focused) warmup.focus(row); });
			line.addView(play, new LinearLayout.LayoutParams(0, -2, 1));
			Button details = CinemaUi.button(this, "详情", false, v -> CinemaUi.dialog(new AlertDialog.Builder(this).setTitle(row.title)
					.setMessage(ResourceQuality.summary(text) + "\n" + ResourceQuality.badges(text) + "\n\n" + row.detail)
					.setPositiveButton("播放", (d, w) -> play(row, chosenGroup, chosenEpisode)).setNegativeButton("返回", null).create()));
			details.setTag("details." + shown); line.addView(details);
		}
		LinearLayout paging = CinemaUi.row(this); content.addView(paging);
		// Paging only sets page and redraws; the clamp above keeps it valid.
		if (page > 0) CinemaUi.append(paging, "上一页", false, v -> { page--; show("versions"); }).setTag("versions.prev");
		if ((page + 1) * size < rows.size()) CinemaUi.append(paging, "下一页", false, v -> { page++; show("versions"); }).setTag("versions.next");
		// Focus lands on the first version, or on the shown quality tab when the page has none.
		View first = content.findViewWithTag(shown > 0 ? "play.0" : "quality." + shownQuality); if (first != null) first.requestFocus();
	}

	private String versionRoute(String focus, String dir) {
		String target = TvFocus.route(focus, dir, section, "", 0, 0, shown, shownQuality, ResourceQuality.GROUPS.length, catalog.episodic());
		// An empty target is passed straight back; otherwise TopNavigation may replace it, for a
		// move leaving the content.
		return target.isEmpty() ? "" : TopNavigation.content(focus, dir, target, section);
	}

	/** Season groups and episodes; the chosen episode plays the version the settings pick. */
	private void pickEpisode() {
		EpisodePicker.open(this, film.title, catalog, group, episode, (chosenGroup, chosen) -> {
			// The panel is redrawn on the chosen episode, then that episode plays at once.
			group = chosenGroup; episode = chosen; page = 0; if (section.equals("versions")) show("versions");
			choose(catalog.rows(chosenGroup, chosen), chosenGroup, chosen);
		});
	}

	private void choose(List<MagnetSearch.Result> rows, String group, int episode) {
		SharedPreferences settings = getSharedPreferences("cinema_settings", MODE_PRIVATE);
		// The client gets the cookie only so resumeKey names the account whose saved entries are
		// looked up.
		Cloud115Client client = new Cloud115Client(); client.setCookie(new AccountStore(this).read());
		Set<String> saved = new HashSet<>();
		// Magnets already saved for the account are passed to PlaybackChoice.
		for (LibraryStore.Entry entry : new LibraryStore(this).list(client.resumeKey("0"))) saved.add(entry.magnet);
		// floorMod keeps a stored mode inside the label range even if it is negative or too large:
		// with 3 labels, a stored -1 gives 2.
		MagnetSearch.Result pick = PlaybackChoice.choose(rows, Math.floorMod(settings.getInt("playback_mode", 0), PlaybackChoice.LABELS.length),
				saved, settings.getBoolean("chinese_subtitles", true));
		// A null pick shows a notice and plays nothing.
		if (pick == null) Toast.makeText(this, "没有可直接播放的版本，请在清晰度中选择", Toast.LENGTH_SHORT).show();
		else play(pick, group, episode);
	}

	/** Sends a version to 115 behind the preparing curtain; its file plays once ready. */
	private void play(MagnetSearch.Result version, String group, int episode) {
		// Checked again because play is also reached from history and the player's results.
		if (!LicenseManager.requireLicense(this)) return;
		// This request's generation and start time: later callbacks compare the generation, and
		// started goes to the player as play_started.
		int generation = ++playing; long started = SystemClock.elapsedRealtime(); String text = version.title + " " + version.detail;
		again = () -> play(version, group, episode);
		curtain.show(film.title + (episode > 0 ? " · 第" + episode + "集" : ""), film.poster,
				ResourceQuality.playbackLabel(text) + " · " + ResourceQuality.size(text), film, () -> { playing++; backToFilms(); }, again);
		MagnetWarmup.Result next = new MagnetWarmup.Result() {
			// A link arriving after the request was superseded is dropped; otherwise preparation
			// runs on the play worker.
			@Override public void ready(MagnetLink link) { if (generation == playing) playWorker.execute(() -> prepare(generation, link, version, group, episode, started)); }
			@Override public void failed() { if (generation == playing) curtain.failed("未能取得该版本的磁力链接，请重试或更换版本"); }
		};
		// A path that is not a magnet URI is resolved by the warmup; a magnet URI is parsed at
		// once, and a parse error takes the same failed route.
		if (!version.path.startsWith("magnet:?")) { warmup.resolve(version.path, next); return; }
		try { next.ready(MagnetLink.parse(version.path)); } catch (IllegalArgumentException invalid) { next.failed(); }
	}

	/** On the worker: the library entry, the offline task (never a second one), then the poll. */
	private void prepare(int generation, MagnetLink link, MagnetSearch.Result version, String group, int episode, long started) {
		// A fresh client per preparation; the finally block clears its cookie when the worker
		// leaves.
		Cloud115Client client = new Cloud115Client(); String cookie = new AccountStore(this).read();
		try {
			// No stored cookie is treated as an expired session, so the curtain offers the QR
			// login.
			if (cookie.isEmpty()) throw new CloudSession.Expired();
			client.setCookie(cookie); CloudSession.require(cookie);
			// The account key names the library and receipts that this preparation writes.
			String account = client.resumeKey("0");
			SharedPreferences settings = getSharedPreferences("cinema_settings", MODE_PRIVATE), receipts = getSharedPreferences("offline_receipts", MODE_PRIVATE);
			LibraryStore store = new LibraryStore(this);
			// An existing entry for this hash is updated in place, so fields this code does not
			// set keep their earlier values.
			LibraryStore.Entry entry = store.get(account, link.hash);
			if (entry == null) entry = new LibraryStore.Entry();
			EpisodeInfo info = version.episode;
			entry.account = account; entry.hash = link.hash; entry.magnet = link.uri; entry.showTitle = film.title; entry.poster = film.poster;
			entry.title = film.title + (episode > 0 ? " 第" + episode + "集" : ""); entry.source = version.title; entry.detail = version.detail;
			// The transfer folder is read per account, defaulting to "0" and "115 根目录".
			entry.destination = settings.getString("folder:" + account, "0"); entry.destinationName = settings.getString("folder_name:" + account, "115 根目录");
			entry.moviePath = film.path; entry.movieYear = DiscoverySource.year(film.detail); entry.episodeGroup = group; entry.wantedEpisode = episode;
			// start 3 and end 3 mark a single episode; start 1 and end 12 mark a multi-episode
			// pack; start 0 marks neither.
			if (info != null) { entry.wantedSeason = info.season; entry.episodeStart = info.start; entry.episodeEnd = info.end; entry.singleEpisode = info.start > 0 && info.start == info.end; entry.multiEpisodePack = info.end > info.start; }
			// The entry is saved as preparing before anything is sent, so history lists it even if
			// submission fails.
			entry.state = "preparing"; entry.message = "准备播放"; store.put(entry);
			// Receipts are keyed by account and hash, so the same magnet on another account gets
			// its own.
			String key = account + ":" + link.hash;
			OfflineFlow.Receipt receipt = new OfflineFlow.Receipt() {
				@Override public boolean exists() { return receipts.contains(key); }
				// The pending mark is committed synchronously, and a failed commit stops before
				// the task is submitted.
				@Override public void pending() throws IOException { if (!receipts.edit().putString(key, "pending").commit()) throw new IOException("提交记录无法保存，未提交"); }
				@Override public void accepted() { receipts.edit().putString(key, "accepted").commit(); }
			};
			ui(generation, () -> curtain.state("正在提交到 115 云下载…"));
			// The last argument is false on the first submission and true on the resubmission
			// after recovery below.
			OfflineFlow.submit(client, client, receipt, link, entry.destination, false);
			// The version's size estimate, never negative, turns task percent into bytes for the
			// speed reading.
			DownloadRate rate = new DownloadRate(); double bytes = Math.max(0, ResourceQuality.sizeBytes(version));
			// failures counts consecutive IO errors, misses counts NotReady answers, and recovered
			// allows one re-add of a vanished file.
			int failures = 0, misses = 0; boolean recovered = false;
			// Runs until the generation changes or the body returns or throws.
			while (generation == playing) {
				long elapsed = SystemClock.elapsedRealtime() - started, delay;
				try {
					OfflineFlow.Task task = OfflineFlow.find(client, link.hash);
					if (task == null || task.waiting()) {
						// Downloaded bytes are estimated from the percent: a 4 GiB version at 50 %
						// samples 2 GiB at the elapsed time.
						double percent = task == null ? 0 : task.percent, speed = rate.sample((long) (bytes * percent / 100), elapsed);
						// For example "115 正在下载 · 50% · 3.2 MB/s"; speed is shown only once it is
						// positive, divided by 1048576 for MB.
						String state = task == null ? "已提交，等待 115 接收任务…" : String.format(java.util.Locale.ROOT, "115 正在下载 · %.0f%%", percent)
								+ (speed > 0 ? String.format(java.util.Locale.ROOT, " · %.1f MB/s", speed / 1048576) : "");
						// The poll delay comes from PlaybackTiming by elapsed time, with no
						// failures.
						ui(generation, () -> curtain.state(state)); delay = PlaybackTiming.pollDelay(elapsed, 0);
					} else if (task.status != 2) throw new IOException("115 云下载未能完成，请更换版本");
					else if (client.missing(task.fileId)) {
						// A finished task whose file left the drive: the task is removed and sent once more.
						if (recovered) throw new IOException("影片文件已不在云盘，请更换版本");
						// recovered allows one re-add per preparation; a second vanished file ends
						// it with the message above.
						recovered = true; ui(generation, () -> curtain.state("云盘中的文件已不存在，正在重新添加…"));
						StaleTaskRecovery.remove(new StaleTaskRecovery.Backend() {
							@Override public void account() throws Exception { CloudSession.require(cookie); }
							@Override public boolean missing(String fileId) throws Exception { return client.missing(fileId); }
							@Override public OfflineFlow.Task task(String hash) throws Exception { return OfflineFlow.find(client, hash); }
							@Override public void removeTask(String hash) throws Exception { client.deleteOfflineExact(hash); }
						}, task);
						// continue skips the failure reset and the sleep, so the resubmitted task
						// is polled at once.
						OfflineFlow.submit(client, client, receipt, link, entry.destination, true); continue;
					} else {
						// located opens the player or shows a stop, and returns true, which ends
						// the preparation.
						try { if (located(generation, client, store, entry, task, receipts, key, started)) return; delay = 0; }
						catch (OfflineFlow.NotReady wait) {
							// PreparationPolicy decides from the miss count when waiting ends and
							// the NotReady propagates.
							if (PreparationPolicy.stopMissing(++misses)) throw wait;
							ui(generation, () -> curtain.state(wait.getMessage())); delay = PreparationPolicy.missingDelay(misses);
						}
					}
					// Any round without an exception resets the consecutive IO failure count.
					failures = 0;
				} catch (CloudSession.Expired | OfflineFlow.NotReady stop) { throw stop; }
				catch (IOException e) { if (++failures > 3) throw e; delay = PlaybackTiming.pollDelay(elapsed, failures); }
				// shutdownNow in closePlay interrupts this sleep; the InterruptedException ends
				// the task quietly with the interrupt flag set again.
				Thread.sleep(delay);
			}
		} catch (CloudSession.Expired expired) {
			// The cookie is passed to the client's expiry handling before the login prompt is
			// shown.
			client.rememberExpired(this);
			// With no cookie stored at all, the state line asks for a first connection rather than
			// a re-login.
			ui(generation, () -> { curtain.loginRequired(this::reauth); if (cookie.isEmpty()) curtain.state("尚未连接 115，请扫码连接"); });
		} catch (InterruptedException stopped) { Thread.currentThread().interrupt();
		} catch (Exception e) { DeviceRun.error(e); ui(generation, () -> curtain.failed(CloudProblem.message(e)));
		} finally { client.setCookie(""); }
	}

	/** Finds the file (the episode's in a series, every episode of a pack); true once the player opens or a stop is shown. */
	private boolean located(int generation, Cloud115Client client, LibraryStore store, LibraryStore.Entry entry, OfflineFlow.Task task,
			SharedPreferences receipts, String key, long started) throws Exception {
		// The last argument asks for a single file unless the entry is a multi-episode pack.
		OfflineFlow.Target target = EpisodeFiles.locate(client, task.fileId, entry.wantedEpisode, entry.wantedSeason, !entry.multiEpisodePack);
		// A pack is read only from a directory root that is not a disc. If a specific episode's
		// video was already found, the whole task is listed again so the player gets every
		// episode.
		List<OutputEpisodes.Chapter> pack = !target.root.directory || target.unsupportedDisc ? Collections.emptyList()
				: OutputEpisodes.identify(target.video == null || entry.wantedEpisode <= 0 ? target.candidates : OfflineFlow.locate(client, task.fileId).candidates);
		OfflineFlow.Item video = target.video;
		// Without a direct video, the pack's chapter for the wanted episode plays, else its first
		// chapter.
		if (video == null && !pack.isEmpty()) { video = pack.get(0).file; for (OutputEpisodes.Chapter chapter : pack) if (chapter.episode == entry.wantedEpisode) video = chapter.file; }
		entry.rootId = target.root.id; entry.unsupportedDisc = target.unsupportedDisc; entry.detectedEpisodes = OutputEpisodes.encode(pack);
		if (video == null) {
			// A disc is marked failed; anything else waits for a file to be chosen. Both stop with
			// the target's message.
			entry.state = target.unsupportedDisc ? "failed" : "choose_file"; entry.message = target.message; store.put(entry);
			ui(generation, () -> curtain.blocked(target.message)); return true;
		}
		entry.videoId = video.id; entry.state = "ready"; entry.message = "可播放"; store.put(entry);
		// The receipt records the root as ready.
		receipts.edit().putString(key, "ready:" + target.root.id).commit();
		OfflineFlow.Item file = video;
		// The player opens on the UI thread, and only if the generation is still current.
		ui(generation, () -> player(entry, file, pack, started));
		return true;
	}

	/** Cloud115Activity plays the file through the relay; the episodes the player may switch to go with it. */
	private void player(LibraryStore.Entry entry, OfflineFlow.Item file, List<OutputEpisodes.Chapter> pack, long started) {
		// A pack with one file gives no chapters, so the player gets no chapter list for it.
		playingEntry = entry; chapters = pack.size() > 1 ? pack : Collections.emptyList(); episodes = new ArrayList<>();
		// Without chapters, a series episode gets its group's positive episode numbers, highest
		// first: episodes 1 to 3 give [3, 2, 1].
		if (chapters.isEmpty() && entry.wantedEpisode > 0 && catalog.groups.containsKey(entry.episodeGroup))
			for (int number : catalog.groups.get(entry.episodeGroup).descendingKeySet()) if (number > 0) episodes.add(number);
		String[] labels = new String[chapters.isEmpty() ? episodes.size() : chapters.size()]; int current = -1;
		for (int i = 0; i < labels.length; i++) {
			// The season comes from the chapter, or from the entry when labels are episode
			// numbers.
			int number = chapters.isEmpty() ? episodes.get(i) : chapters.get(i).episode, season = chapters.isEmpty() ? entry.wantedSeason : chapters.get(i).season;
			// For example "第1季 第 3 集"; the season prefix is left out when the season is 0.
			labels[i] = (season > 0 ? "第" + season + "季 " : "") + "第 " + number + " 集";
			// current stays -1 if no label matches the playing file or episode.
			if (chapters.isEmpty() ? number == entry.wantedEpisode : chapters.get(i).file.id.equals(file.id)) current = i;
		}
		Intent intent = new Intent(this, Cloud115Activity.class).putExtra("library_hash", entry.hash).putExtra("open_id", file.id)
				.putExtra("open_account", entry.account).putExtra("playback_ticket", PlaybackTicket.put(entry.account, file))
				.putExtra("play_started", started).putExtra("display_title", entry.title).putExtra("display_poster", entry.poster)
				.putExtra("display_art_title", film.title).putExtra("display_art_detail", film.detail)
				.putExtra("display_quality", ResourceQuality.playbackLabel(entry.source + " " + entry.detail));
		// The episode list and a fresh token go only with more than one label; playResult accepts
		// a switch only with this token.
		if (labels.length > 1) intent.putExtra("episode_labels", labels).putExtra("episode_current", current).putExtra("episode_token", playerToken = UUID.randomUUID().toString());
		startActivityForResult(intent, PLAYER);
		// The curtain is dismissed only after the player has been started.
		curtain.dismiss();
	}

	/**
	 * The REAUTH result is handled in playResult.
	 */
	private void reauth() { startActivityForResult(new Intent(this, Cloud115Activity.class).putExtra("reauth", true), REAUTH); }

	/** A new login sends the version again; an episode switched in the player comes back and plays. */
	private void playResult(int request, int result, Intent data) {
		// A successful login reruns the last request; a cancelled one shows the login prompt again
		// while the curtain is up.
		if (request == REAUTH) { if (result == RESULT_OK && again != null) again.run(); else if (curtain.visible()) curtain.loginRequired(this::reauth); return; }
		// A result whose token does not match the last launch, for example after a new player
		// start, is ignored.
		if (request != PLAYER || result != RESULT_OK || data == null || playerToken.isEmpty() || !playerToken.equals(data.getStringExtra("episode_token"))) return;
		// The token is cleared, so a second result carrying it does nothing.
		int index = data.getIntExtra("episode_index", -1); playerToken = "";
		// A pack chapter plays at once from the same task, without a new download.
		if (index >= 0 && index < chapters.size()) {
			// The record names the chosen episode, as the hub's own picker has it, so progress and the file's name follow it.
			OutputEpisodes.Chapter chapter = chapters.get(index); LibraryStore store = new LibraryStore(this);
			// The stored entry is preferred over the in-memory one, which may be older.
			LibraryStore.Entry entry = store.get(playingEntry.account, playingEntry.hash); if (entry == null) entry = playingEntry;
			entry.title = showName(entry) + " 第" + chapter.episode + "集"; entry.videoId = chapter.file.id;
			entry.wantedEpisode = chapter.episode; if (chapter.season > 0) entry.wantedSeason = chapter.season;
			// A failed save is logged, and playback continues anyway.
			try { store.put(entry); } catch (IOException e) { DeviceRun.error(e); }
			// A new start time is passed, so play_started measures from the switch.
			player(entry, chapter.file, chapters, SystemClock.elapsedRealtime());
		}
		else if (index >= 0 && index < episodes.size()) { episode = episodes.get(index); choose(catalog.rows(playingEntry.episodeGroup, episode), playingEntry.episodeGroup, episode); }
	}

	/**
	 * Work posted from the worker runs only if its generation is still current and the activity is
	 * not finishing.
	 */
	private void ui(int generation, Runnable action) { runOnUiThread(() -> { if (generation == playing && !isFinishing()) action.run(); }); }

	private void closePlay() {
		// Bumping playing first makes a running poll see the change on its next check.
		playing++; playWorker.shutdownNow();
		if (resources != null) resources.close();
		if (warmup != null) warmup.close();
	}

	// ---- The search screen: query bar, pinyin-initials hints, phone input, film grid and the
	// recommendations row shown before a query; the title library updates in the background. ----
	private final List<MagnetSearch.Result> films = new ArrayList<>(), picks = new ArrayList<>();
	/**
	 * Reused across keystrokes; hint reloads its titles each time.
	 */
	private final PinyinEngine pinyin = new PinyinEngine();
	private CinemaSearch finder;
	private RecommendationFeed feed;
	private TitleUpdater titles;
	private EditText query;
	private LinearLayout hints, results;
	private TextView status;
	/**
	 * asked is the last query, put back into the bar when the screen is redrawn; waiting is a
	 * phone title held back while the curtain is up.
	 */
	private String asked = "", waiting = "";
	/**
	 * True from the start of a search until its complete or failed result; TitleUpdater waits
	 * while it is set.
	 */
	private boolean searching;
	/** The phone-input server, started by the first press of the phone button, kept while the hub lives. */
	PhoneInput phone;
	/** The play curtain; a title sent from the phone while it is up waits until 返回选片. */
	PlaybackCurtain curtain;

	private void joinSearch() {
		finder = new CinemaSearch(this); feed = new RecommendationFeed(this); curtain = new PlaybackCurtain(this);
		// The updater is told to run only while no search runs and the curtain is hidden.
		titles = new TitleUpdater(this, () -> !searching && !curtain.visible());
	}

	private void closeSearch() {
		titles.close(); finder.close(); feed.close(); curtain.dismiss();
		// The phone server exists only if the phone button was ever pressed.
		if (phone != null) PhoneInputHub.close(phone);
	}

	private void searchScreen() {
		LinearLayout bar = CinemaUi.row(this); content.addView(bar);
		// Each visit creates a new bar, so query always refers to the one on screen.
		query = new EditText(this); query.setTag("home.query"); query.setSingleLine(true); query.setText(asked);
		query.setHint("片名，或片名拼音首字母"); query.setTextSize(CinemaUi.font(this, 22)); query.setTextColor(0xfff5f5f7); query.setHintTextColor(0xff8a8c96);
		query.setBackground(CinemaUi.panel(this, 0xff1b1d24, 12)); CinemaUi.pad(query, 18, 10);
		query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// A null key event is the IME's search action. A hardware Enter sends down and up, and
		// only down searches. Returning true consumes both.
		query.setOnEditorActionListener((v, action, key) -> { if (key == null || key.getAction() == KeyEvent.ACTION_DOWN) search(query.getText().toString()); return true; });
		query.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			// Hints are recomputed on every change, including setText calls made by search.
			@Override public void afterTextChanged(Editable s) { hint(s.toString()); }
		});
		bar.addView(query, new LinearLayout.LayoutParams(0, -2, 1));
		for (String[] item : new String[][]{{"home.search", "搜索"}, {"home.phone", "手机输入"}}) {
			// One listener serves both buttons and tells them apart by tag.
			Button button = CinemaUi.button(this, item[1], item[0].equals("home.search"), v -> { if (v.getTag().equals("home.phone")) phoneInput(); else search(query.getText().toString()); });
			button.setTag(item[0]); LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2); gap.leftMargin = CinemaUi.dp(this, 12); bar.addView(button, gap);
		}
		hints = CinemaUi.row(this); CinemaUi.pad(hints, 0, 8); content.addView(hints);
		status = CinemaUi.text(this, "", 20, 0xffb0b1bc); CinemaUi.pad(status, 4, 8); content.addView(status);
		results = CinemaUi.column(this); content.addView(results);
		// Drawn from the current films or picks before any new load, so returning to search shows
		// the last results at once.
		render();
		// Recommendations load only without results, and only when none are held or the feed
		// reports them due.
		if (films.isEmpty() && (picks.isEmpty() || RecommendationFeed.due(this))) feed.load(new RecommendationFeed.Result() {
			// New picks redraw only while search is shown and no results have replaced them.
			@Override public void ready(List<MagnetSearch.Result> rows) { picks.clear(); picks.addAll(rows); if (section.equals("search") && films.isEmpty()) render(); }
			@Override public void unavailable() { }
		});
	}

	/** Offers titles of the title library whose pinyin initials start with the typed letters. */
	private void hint(String typed) {
		hints.removeAllViews();
		List<PinyinEngine.Candidate> found;
		// Titles are reloaded on every keystroke; a read error leaves the hints empty.
		try { pinyin.movies(TitleLibrary.load(this)); found = pinyin.candidates(typed.trim()); } catch (IOException e) { return; }
		// At most eight hints; their tags run from suggest.0 to suggest.7.
		for (int i = 0; i < Math.min(8, found.size()); i++) {
			String word = found.get(i).word;
			Button button = CinemaUi.button(this, word, false, v -> search(word)); button.setTag("suggest." + i);
			LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2); gap.rightMargin = CinemaUi.dp(this, 10); hints.addView(button, gap);
		}
	}

	/** Searches a title on every source and shows the merged film grid; also the detail page's way to search. */
	void search(String text) {
		// Showing search first runs searchScreen, which creates the query, hints, status and
		// results used below; a call from another screen would otherwise write into views no
		// longer shown.
		if (!section.equals("search")) show("search");
		// setText fires the TextWatcher, which fills hints for the title; clearing hints
		// afterwards removes them, so this order matters.
		String title = text.trim(); asked = title; query.setText(title); hints.removeAllViews();
		CinemaSearch.Result shown = new CinemaSearch.Result() {
			@Override public void update(List<MagnetSearch.Result> rows, boolean complete, boolean partial) {
				// Each update replaces films with the full merged list so far, and searching stays
				// true until the complete update.
				searching = !complete; films.clear(); films.addAll(rows); render();
				// A partial result adds a note that some sources did not answer.
				status.setText(rows.isEmpty() ? complete ? "没有找到「" + title + "」相关影片" : "正在搜索「" + title + "」…"
					: "「" + title + "」找到 " + rows.size() + " 部" + (!complete ? "，其余来源仍在搜索…" : partial ? "（部分来源未响应）" : ""));
			}
			@Override public void failure() { searching = false; films.clear(); render(); status.setText("搜索来源暂不可用，请稍后重试"); }
		};
		// The untrimmed text goes to the finder; an exception from starting the search shows its
		// message and clears searching.
		try { status.setText("正在搜索「" + title + "」…"); searching = true; finder.search(text, shown); }
		catch (Exception e) { searching = false; status.setText(e.getMessage()); }
	}

	/** The film grid after a query (four columns), else the recommendations row (five columns). */
	private void render() {
		results.removeAllViews();
		boolean found = !films.isEmpty();
		// Search results take the grid whenever there are any; recommendations fill it otherwise.
		List<MagnetSearch.Result> rows = found ? films : picks;
		if (!found && !rows.isEmpty()) CinemaUi.section(results, "今日推荐");
		LinearLayout line = null;
		for (int i = 0; i < rows.size(); i++) {
			// Results use four columns and recommendations five.
			if (i % (found ? 4 : 5) == 0) { line = CinemaUi.row(this); line.setGravity(Gravity.TOP); results.addView(line); }
			MagnetSearch.Result row = rows.get(i);
			// The tag prefix tells searchRoute's focus routing which grid it is in.
			LinearLayout card = CinemaUi.column(this); card.setTag((found ? "film." : "recommend.") + i); CinemaUi.posterFocus(card); CinemaUi.pad(card, 6, 6);
			card.setContentDescription(row.title); card.setOnClickListener(v -> versions(row, false));
			// Margins are PosterGrid.GAP dp.
			LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2); gap.rightMargin = gap.bottomMargin = CinemaUi.dp(this, PosterGrid.GAP); line.addView(card, gap);
			ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(CinemaUi.panel(this, 0xff15161c, 10));
			// Posters are a fixed 160 by 240 dp.
			card.addView(poster, new LinearLayout.LayoutParams(CinemaUi.dp(this, 160), CinemaUi.dp(this, 240)));
			TextView name = CinemaUi.text(this, row.title, 18, 0xfff5f5f7); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
			card.addView(name, new LinearLayout.LayoutParams(CinemaUi.dp(this, 160), -2));
			ArtworkRepository.load(poster, row, row.poster, false, false);
		}
	}

	/** Shows the phone page's address as a QR code; titles sent there are searched here. */
	private void phoneInput() {
		// The server starts once and is kept; a start failure shows in the status line.
		try { if (phone == null) phone = PhoneInputHub.start(this::phoneText); }
		catch (IOException e) { status.setText("手机输入不可用：" + e.getMessage()); return; }
		PhoneInputDialog.show(this, "手机输入片名", phone.address(), "输入片名后电视立即搜索", () -> { });
	}

	/** A title from the phone; while the play curtain is up it waits until 返回选片 (backToFilms). */
	void phoneText(String text) { runOnUiThread(() -> { if (curtain.visible()) waiting = text; else search(text); }); }

	/** The play curtain's 返回选片: searches the title that the phone sent meanwhile. */
	void backToFilms() { String next = waiting; waiting = ""; if (!next.isEmpty()) search(next); }

	/** Remote moves on the search screen: the bar, the initials hints, then the film grid or the recommendations. */
	private String searchRoute(String focus, String dir) {
		// From a hint, Up returns to the bar and Left or Right stay with the system; Down is
		// routed as if from the bar.
		if (focus.startsWith("suggest.")) { if (!dir.equals("D")) return dir.equals("U") ? "home.query" : ""; focus = "home.query"; }
		else if (dir.equals("D") && focus.startsWith("home.") && hints.getChildCount() > 0) return "suggest.0";
		// Counts and layout come from results when there are any, else from the recommendations.
		String target = TvFocus.route(focus, dir, films.isEmpty() ? "home" : "films", "", films.isEmpty() ? picks.size() : films.size(), 0, 0, 0, 0);
		return TopNavigation.content(focus, dir, target, section);
	}
	// History, series page, cloud tab and settings.
	private static final int EPISODE_PLAYER = 118;
	/**
	 * Indexed together with FONT_LABELS; settings cycles through them in this order: 1 → 1.15 →
	 * 1.3 → 0.9 → 1.
	 */
	private static final float[] FONT_SCALES = {1f, 1.15f, 1.3f, 0.9f};
	private static final String[] FONT_LABELS = {"标准", "大", "特大", "小"};
	/**
	 * Shared by the history, series, cloud and settings screens; each sets the current cookie
	 * before use.
	 */
	private final Cloud115Client cloud = new Cloud115Client();
	/**
	 * One thread for deletions and CloudShelf's work, shut down in hubClose.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	private SeriesHistoryPanel series;
	private CloudShelf shelf;
	/**
	 * The running update check, closed when another series opens or the hub closes.
	 */
	private FilmResources seriesCheck;
	private LibraryStore.Entry seriesEntry;
	private EpisodeCatalog seriesCatalog;
	/**
	 * Every saved entry of the shown series, newest first.
	 */
	private List<LibraryStore.Entry> seriesSaved = new ArrayList<>();
	private List<MagnetSearch.Result> seriesRows = new ArrayList<>();
	/**
	 * Episodes added by the last update check, shown by SeriesHistoryPanel.
	 */
	private Set<String> seriesAdded = Collections.emptySet();
	private List<Integer> episodeNumbers = Collections.emptyList();
	/**
	 * episodeToken pairs a player result with the launch that carried the episode list;
	 * historyFocus is the card tag to focus after history is redrawn.
	 */
	private String seriesFeedback = "", episodeGroup = "", episodeToken = "", historyFocus = "";
	private boolean seriesChecking;
	/**
	 * historyCount and historyColumns feed TvFocus routing on the history grid.
	 */
	private int historyCount, historyColumns = 1;

	/** The saved titles of the signed-in 115 account, newest first, one card per series. */
	private void history() {
		cloud.setCookie(new AccountStore(this).read());
		CinemaUi.section(content, "播放记录");
		List<LibraryStore.Entry> items = new ArrayList<>();
		Set<String> shows = new HashSet<>();
		// A set of series keys keeps only the first entry of each series, one card per show; films
		// are never filtered.
		for (LibraryStore.Entry entry : new LibraryStore(this).list(cloud.resumeKey("0")))
			if (!episodic(entry) || shows.add(EpisodeProgress.series(entry))) items.add(entry);
		// The usable width is the screen minus root's horizontal padding of 38 dp on each side.
		int width = getResources().getDisplayMetrics().widthPixels - CinemaUi.dp(this, 76), card = PosterGrid.cardWidth(width, false);
		historyCount = items.size(); historyColumns = PosterGrid.columns(width, false);
		// The empty message depends on whether an account is connected.
		if (items.isEmpty()) content.addView(CinemaUi.text(this, cloud.loggedIn() ? "还没有播放记录，选一部影片开始吧。" : "连接 115 后，这里会列出看过的影片。", 22, 0xFFB0B1BC));
		LinearLayout row = null;
		for (int i = 0; i < items.size(); i++) {
			LibraryStore.Entry entry = items.get(i); String tag = "history." + i;
			// A new row starts every historyColumns cards.
			if (i % historyColumns == 0) { row = CinemaUi.row(this); row.setGravity(Gravity.TOP); content.addView(row); }
			LinearLayout cell = CinemaUi.column(this); CinemaUi.posterFocus(cell); CinemaUi.pad(cell, 5, 5); cell.setTag(tag);
			ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setClipToOutline(true);
			poster.setBackground(CinemaUi.panel(this, 0xFF15161C, 10)); cell.addView(poster, new LinearLayout.LayoutParams(-1, PosterGrid.posterHeight(card)));
			ArtworkRepository.load(poster, art(entry), entry.poster, false, false);
			TextView name = CinemaUi.text(this, showName(entry), 18, 0xFFF5F5F7); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); cell.addView(name);
			cell.addView(CinemaUi.text(this, (episodic(entry) && entry.wantedEpisode > 0 ? "第 " + entry.wantedEpisode + " 集 · " : "") + entry.label(), 14, 0xFFB0B1BC));
			// The tag is remembered so focus returns to this card after the history screen is
			// redrawn.
			cell.setOnClickListener(v -> { historyFocus = tag; openSaved(entry); });
			// Long press starts or confirms deletion and consumes the event.
			cell.setOnLongClickListener(v -> { historyFocus = tag; delete(entry); return true; });
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(card, -2); layout.rightMargin = PosterGrid.GAP; row.addView(cell, layout);
		}
	}

	/**
	 * A wanted episode or a non-empty group marks a series entry.
	 */
	private static boolean episodic(LibraryStore.Entry entry) { return entry.wantedEpisode > 0 || !entry.episodeGroup.isEmpty(); }

	/**
	 * Without a stored show title, the name is derived from the entry's title and episode.
	 */
	private static String showName(LibraryStore.Entry entry) { return entry.showTitle.isEmpty() ? EpisodeHistory.title(entry.title, entry.wantedEpisode) : entry.showTitle; }

	/** The title as the artwork lookup and the series key (EpisodeProgress.series) see it. */
	private static MagnetSearch.Result art(LibraryStore.Entry entry) {
		// The year comes from the entry, else from its source and detail text.
		String year = entry.movieYear.isEmpty() ? DiscoverySource.year(entry.source + " " + entry.detail) : entry.movieYear;
		// Series get " 电视剧" after the year in detail; art and EpisodeProgress.series read this
		// detail.
		return new MagnetSearch.Result(showName(entry), entry.moviePath, year + (episodic(entry) ? " 电视剧" : ""), entry.poster);
	}

	private void openSaved(LibraryStore.Entry entry) {
		// A title marked for deletion only shows its label; it cannot be played.
		if (entry.state.equals("delete_pending")) { Toast.makeText(this, entry.label(), Toast.LENGTH_SHORT).show(); return; }
		if (!episodic(entry)) { resumeSaved(entry, null, 0); return; }
		if (seriesCheck != null) seriesCheck.close();
		// Update-check state is reset for the newly chosen series.
		seriesEntry = entry; seriesChecking = false; seriesFeedback = ""; seriesAdded = Collections.emptySet();
		show("series-detail");
	}

	/** A ready title plays through Cloud115Activity, which starts at its saved point; any other goes back to its preparation. */
	private void resumeSaved(LibraryStore.Entry entry, String[] episodes, int current) {
		// The video file is preferred, else the task's root.
		String file = OfflineFlow.validId(entry.videoId) ? entry.videoId : entry.rootId;
		// Anything not ready, or without a valid id, goes back through preparation.
		if (!entry.state.equals("ready") || !OfflineFlow.validId(file)) { continuePreparing(entry); return; }
		Intent intent = new Intent(this, Cloud115Activity.class).putExtra("library_hash", entry.hash).putExtra("open_id", file)
				.putExtra("open_account", entry.account).putExtra("play_started", SystemClock.elapsedRealtime())
				.putExtra("display_title", entry.title).putExtra("display_poster", entry.poster).putExtra("display_art_title", showName(entry))
				.putExtra("display_art_detail", art(entry).detail).putExtra("display_quality", ResourceQuality.playbackLabel(entry.source + " " + entry.detail));
		// The episode list and a fresh token go with the player only when given.
		if (episodes != null) intent.putExtra("episode_labels", episodes).putExtra("episode_current", current).putExtra("episode_token", episodeToken = UUID.randomUUID().toString());
		startActivityForResult(intent, EPISODE_PLAYER);
	}

	/** A title that is not ready goes back through the play path: its own version again, or the versions when that one cannot play. */
	private void continuePreparing(LibraryStore.Entry entry) {
		// film is set because play and versions read it.
		film = art(entry);
		// An unsupported entry, or one without a magnet, goes to the versions panel instead of
		// resending the same version.
		if (entry.unsupported() || !entry.magnet.startsWith("magnet:?")) { versions(film, false); return; }
		// The saved version is rebuilt with its episode info, so preparation updates the same
		// entry.
		play(new MagnetSearch.Result(entry.source, entry.magnet, entry.detail, entry.poster, episodic(entry)
				? new EpisodeInfo(entry.episodeGroup, entry.wantedSeason, entry.episodeStart, entry.episodeEnd) : null), entry.episodeGroup, entry.wantedEpisode);
	}

	/** An episode without a saved, ready file plays the version the settings pick among the series page's rows. */
	private void playEpisodeVersions(LibraryStore.Entry entry, String group, int number, List<MagnetSearch.Result> versions) { film = art(entry); choose(versions, group, number); }

	/** The series page: the saved episodes and the rows of the last update check, in SeriesHistoryPanel. */
	private void seriesPage() {
		// Nothing is drawn without a chosen series.
		if (seriesEntry == null) return;
		String key = EpisodeProgress.series(seriesEntry);
		List<MagnetSearch.Result> saved = new ArrayList<>(); seriesSaved = new ArrayList<>();
		for (LibraryStore.Entry item : new LibraryStore(this).list(seriesEntry.account)) {
			// Only entries of the same series key are kept; all of them become rows.
			if (!episodic(item) || !key.equals(EpisodeProgress.series(item))) continue;
			seriesSaved.add(item);
			EpisodeInfo range = EpisodeHistory.range(item.source, item.wantedSeason);
			// The range comes from the entry, else from its source title, else the wanted episode.
			// Start 0 with a source range 5–8 gives 5–8; no range and wanted episode 3 give 3–3.
			int first = item.episodeStart > 0 ? item.episodeStart : range.start > 0 ? range.start : item.wantedEpisode;
			// last is never below first.
			int last = Math.max(first, item.episodeEnd > 0 ? item.episodeEnd : range.start > 0 ? range.end : first);
			saved.add(new MagnetSearch.Result(item.source, item.magnet, item.detail, item.poster, new EpisodeInfo(EpisodeProgress.group(item), item.wantedSeason, first, last)));
		}
		// The newest saved episode leads, so the page follows what was just watched.
		if (!seriesSaved.isEmpty()) seriesEntry = seriesSaved.get(0);
		MagnetSearch.Result target = art(seriesEntry);
		// Cached update-check rows are merged with the saved episodes, so saved ones show even
		// before any check.
		seriesRows = SeriesUpdates.merge(new SeriesCache(this).read(ResourceMatch.source(target.path), target), saved, 0);
		seriesCatalog = new EpisodeCatalog(seriesRows);
		// The panel is created once and rebound on each draw.
		if (series == null) series = new SeriesHistoryPanel(this, content, new SeriesHistoryPanel.Host() {
			@Override public void capture() { OfflineHealth.capture(root); }
			@Override public void play(String group, int episode) { playEpisode(group, episode); }
			@Override public void update() { checkSeries(); }
		});
		series.bind(seriesEntry, seriesCatalog, EpisodeProgress.group(seriesEntry), seriesSaved, seriesFeedback, seriesChecking, seriesAdded);
		View focused = getCurrentFocus();
		// Focus moves to series.continue only when it is not already inside the series page.
		if (focused == null || !String.valueOf(focused.getTag()).startsWith("series.")) hubFocus("series.continue");
	}

	/** A saved, ready episode resumes with the group's episodes for the player; any other goes to the play path. */
	private void playEpisode(String group, int number) {
		// The numbers and labels go to the player so it can switch episodes.
		episodeGroup = group; episodeNumbers = EpisodeGrid.numbers(seriesCatalog, group);
		String[] labels = new String[episodeNumbers.size()];
		for (int i = 0; i < labels.length; i++) labels[i] = "第 " + episodeNumbers.get(i) + " 集";
		for (LibraryStore.Entry item : seriesSaved)
			if (item.wantedEpisode == number && EpisodeProgress.group(item).equals(group) && item.state.equals("ready") && OfflineFlow.validId(item.videoId)) {
				// indexOf gives -1 if the episode is missing from the group's numbers.
				resumeSaved(item, labels, episodeNumbers.indexOf(number)); return;
			}
		// Any other episode goes through choose among the page's rows for it.
		playEpisodeVersions(seriesEntry, group, number, seriesCatalog.rows(group, number));
	}

	/** Runs the resource search for the series again, keeps the merged rows and reports the episodes it added. */
	private void checkSeries() {
		// Only one check runs at a time.
		if (seriesChecking || seriesEntry == null) return;
		// The entry, target and shown rows are captured, so the result is merged into the rows it
		// started from even if the page changes meanwhile.
		LibraryStore.Entry entry = seriesEntry; MagnetSearch.Result target = art(entry); List<MagnetSearch.Result> shown = seriesRows;
		// The page is drawn once with the checking state before the search starts.
		seriesChecking = true; seriesPage();
		seriesCheck = new FilmResources(() -> new CinemaSearch(this, true));
		seriesCheck.start(target, shown, true, new FilmResources.Result() {
			// Only the complete update is merged.
			@Override public void update(List<MagnetSearch.Result> rows, boolean complete, boolean partial) { if (complete) checked(entry, target, shown, rows, partial); }
			// A failure counts as a partial check with no new rows.
			@Override public void failure() { checked(entry, target, shown, Collections.emptyList(), true); }
		});
	}

	private void checked(LibraryStore.Entry entry, MagnetSearch.Result target, List<MagnetSearch.Result> shown, List<MagnetSearch.Result> rows, boolean partial) {
		List<MagnetSearch.Result> merged = SeriesUpdates.merge(shown, rows, entry.wantedSeason);
		// The merged rows are cached by source and title for the next visit.
		new SeriesCache(this).save(ResourceMatch.source(target.path), target, merged);
		seriesAdded = SeriesUpdates.added(shown, merged); seriesFeedback = SeriesUpdates.feedback(seriesAdded, partial); seriesChecking = false;
		// The page is redrawn only while it is still shown.
		if (section.equals("series-detail")) seriesPage();
	}

	/**
	 * Long press on a card: the first marks the title and checks what would go ("删除待确认 · 长按继续"); a long
	 * press on a marked title removes its cloud download task and its file, then the record.
	 */
	private void delete(LibraryStore.Entry entry) {
		boolean confirmed = entry.state.equals("delete_pending");
		// A first long press marks the entry and saves it; a save error is shown and nothing else
		// runs.
		LibraryStore store = new LibraryStore(this);
		// Marking saves the title, so it leads the newest-first list: the focus follows it there.
		if (!confirmed) try { entry.state = "delete_pending"; store.put(entry); historyFocus = "history.0"; }
			catch (IOException e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); return; }
		// Redraws history with focus on the tag set by the click or the marking.
		show("history"); hubFocus(historyFocus);
		background.execute(() -> {
			String message;
			try {
				// The second flag is true on the first long press and false on the confirming one.
				DeletionFlow.remove(deletion(store, entry), entry.hash, OfflineFlow.validId(entry.rootId) ? entry.rootId : "", entry.destination, !confirmed);
				// The record and its receipt are removed only when DeletionFlow.remove returns
				// normally; an exception leaves both and shows its message.
				store.remove(entry.account, entry.hash); message = "已删除云盘文件和播放记录";
				// The task it guarded is gone with the title, so the version may be sent again.
				getSharedPreferences("offline_receipts", MODE_PRIVATE).edit().remove(entry.account + ":" + entry.hash).commit();
			} catch (Exception e) { DeviceRun.error(e); message = CloudProblem.message(e); }
			String shown = message;
			runOnUiThread(() -> {
				// The result arrives on the UI thread after the work and is dropped if the
				// activity is gone.
				if (isDestroyed()) return;
				Toast.makeText(this, shown, Toast.LENGTH_LONG).show();
				// shelf.forget runs after every deletion, whether or not it succeeded.
				if (shelf != null) shelf.forget();
				// History is redrawn only if it is still shown.
				if (section.equals("history")) { show("history"); hubFocus(historyFocus); }
			});
		});
	}

	/** DeletionFlow's steps on the signed-in 115 account and the entry's record; DeletionGuard checks every file removal. */
	private DeletionFlow.Backend deletion(LibraryStore store, LibraryStore.Entry entry) {
		// A one-element array lets remember record the located id for removeFile's guard inside
		// the anonymous class.
		String[] located = {""};
		return new DeletionFlow.Backend() {
			// Stops when no account is connected or a different account is connected than the
			// entry's.
			@Override public void account() throws Exception { if (!cloud.loggedIn() || !entry.account.equals(cloud.resumeKey("0"))) throw new IOException("账号已改变，请返回播放记录重试"); }
			@Override public OfflineFlow.Task task(String hash) throws Exception { return OfflineFlow.find(cloud, hash); }
			@Override public DeletionFlow.Location file(String id) throws Exception {
				// A file already missing gives null.
				if (cloud.missing(id)) return null;
				JSONObject info = cloud.fileInfo(id);
				return new DeletionFlow.Location(Cloud115Client.mediaItem(info).id, Cloud115Client.parentOf(info));
			}
			@Override public void removeTask(String hash) throws Exception { cloud.deleteOfflineExact(hash); }
			@Override public void removeFile(String id) throws Exception {
				// Every removal is validated against the account, destination, located id and
				// saved parent before deleteExact runs.
				DeletionGuard.validate(cloud.resumeKey("0"), entry.account, id, entry.destination, located[0], entry.deleteParent);
				cloud.deleteExact(id);
			}
			// Each verified step is saved to the entry at once.
			@Override public void taskVerified() throws Exception { entry.deleteTaskVerified = true; store.put(entry); }
			@Override public void fileVerified() throws Exception { entry.deleteFileVerified = true; store.put(entry); }
			// The located parent is saved, so the guard has it even if the deletion is retried
			// later.
			@Override public void remember(String id, String path) throws Exception { located[0] = id; entry.deleteParent = path; store.put(entry); }
		};
	}

	/** The 115 folders from the transfer folder, page by page; signed out it offers the QR login. */
	private void cloudTab() {
		// The cookie is read on every visit, so an account change on the 115 page takes effect.
		cloud.setCookie(new AccountStore(this).read());
		// The shelf is created once; later visits call enter again.
		if (shelf == null) shelf = new CloudShelf(this, cloud, background, content, new CloudShelf.Host() {
			@Override public boolean visible() { return section.equals("cloud") && !isFinishing(); }
			@Override public void capture() { OfflineHealth.capture(root); }
			@Override public void login() { account(true); }
			@Override public void choose() { account(false); }
			@Override public void play(OfflineFlow.Item item) { playCloud(item); }
		});
		String account = cloud.resumeKey("0");
		SharedPreferences settings = getSharedPreferences("cinema_settings", MODE_PRIVATE);
		// enter gets the account and its saved transfer folder id and name, with root defaults.
		shelf.enter(account, settings.getString("folder:" + account, "0"), settings.getString("folder_name:" + account, "115 根目录"));
	}

	/** The 115 page: the QR login when asked or signed out, else the drive, where the transfer folder is set and the account left. */
	private void account(boolean login) { startActivity(new Intent(this, Cloud115Activity.class).putExtra("reauth", login || !cloud.loggedIn())); }

	private void playCloud(OfflineFlow.Item item) {
		String account = cloud.resumeKey("0");
		// return_to_cloud is passed with the ticket and account; the item's name is cleaned for
		// display.
		startActivity(new Intent(this, Cloud115Activity.class).putExtra("open_id", item.id).putExtra("open_account", account)
				.putExtra("playback_ticket", PlaybackTicket.put(account, item)).putExtra("return_to_cloud", true)
				.putExtra("play_started", SystemClock.elapsedRealtime()).putExtra("display_title", CleanMediaName.display(item.name)));
	}

	/** The settings list, one row per TvFocus.SETTINGS tag; a change draws the list again. */
	private void settings() {
		cloud.setCookie(new AccountStore(this).read());
		SharedPreferences prefs = getSharedPreferences("cinema_settings", MODE_PRIVATE);
		String account = cloud.resumeKey("0"), version = version();
		// floorMod keeps a stored mode inside the label range.
		int mode = Math.floorMod(prefs.getInt("playback_mode", 0), PlaybackChoice.LABELS.length), font = 0;
		boolean chinese = prefs.getBoolean("chinese_subtitles", true);
		// An exact float match is safe here because font_scale is only written from FONT_SCALES; a
		// value not in the array leaves index 0.
		for (int i = 0; i < FONT_SCALES.length; i++) if (FONT_SCALES[i] == prefs.getFloat("font_scale", 1f)) font = i;
		// With four scales, index 3 wraps to 0.
		int next = (font + 1) % FONT_SCALES.length;
		CinemaUi.section(content, "设置");
		setting("settings.account", "115 账号", cloud.loggedIn() ? "已连接 · 退出或更换账号" : "未连接 · 扫码登录", () -> account(false));
		setting("settings.folder", "转存目录", cloud.loggedIn() ? prefs.getString("folder_name:" + account, "115 根目录") : "连接 115 后选择", () -> account(false));
		setting("settings.source", "资源站账号", ExtraCredentials.username().isEmpty() ? "未填写 · 用手机填写" : ExtraCredentials.username(), this::sourceAccount);
		// Each change commits and redraws through change.
		setting("settings.playback", "播放模式", PlaybackChoice.LABELS[mode], () -> change(prefs.edit().putInt("playback_mode", (mode + 1) % PlaybackChoice.LABELS.length), "settings.playback"));
		setting("settings.chinese", "优先中文字幕", chinese ? "开" : "关", () -> change(prefs.edit().putBoolean("chinese_subtitles", !chinese), "settings.chinese"));
		setting("settings.font", "字体大小", FONT_LABELS[font], () -> change(prefs.edit().putFloat("font_scale", FONT_SCALES[next]), "settings.font"));
		setting("settings.phone", "手机输入", "手机扫码输入片名", this::showPhonePage);
		// checkLicense replaces settings with the licence panel.
		setting("settings.license", "授权", LicenseManager.statusText(this), this::checkLicense);
		setting("settings.update", "检查更新", "当前版本 " + version, () -> startActivity(new Intent(this, UpdateActivity.class)));
		// The label shows the app name and version; confirming arms OfflineHealth and shows a
		// toast.
		setting("settings.about", "关于", getString(R.string.app_name) + " " + version + " · 确认后开启 10 分钟支持窗口", () -> {
			OfflineHealth.arm(this); Toast.makeText(this, "支持窗口已开启 10 分钟", Toast.LENGTH_LONG).show();
		});
	}

	private void setting(String tag, String label, String value, Runnable action) {
		// A row takes the same focus fill as a button.
		LinearLayout row = CinemaUi.row(this); CinemaUi.focus(row, false); CinemaUi.pad(row, 22, 14); row.setTag(tag);
		TextView name = CinemaUi.text(this, label, 22, 0xFFF5F5F7), state = CinemaUi.text(this, value, 18, 0xFFB0B1BC);
		row.addView(name, new LinearLayout.LayoutParams(0, -2, 1)); row.addView(state);
		row.setOnClickListener(v -> action.run());
		// This listener replaces focusEffect, so it calls it, then darkens both texts on the light
		// focused fill.
		row.setOnFocusChangeListener((v, on) -> { CinemaUi.focusEffect(v, on); name.setTextColor(on ? 0xFF090A0D : 0xFFF5F5F7); state.setTextColor(on ? 0xFF454A55 : 0xFFB0B1BC); });
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.topMargin = CinemaUi.dp(this, 6); content.addView(row, layout);
	}

	/**
	 * commit writes synchronously, so the redrawn list reads the new value.
	 */
	private void change(SharedPreferences.Editor edit, String tag) { edit.commit(); show("settings"); hubFocus(tag); }

	private String version() {
		// A missing package info gives an empty version.
		try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return ""; }
	}

	/** The phone page's account form; the "b64(user):b64(pass)" it delivers is kept for the resource site's sign-in. */
	private void sourceAccount() {
		PhoneInput page = phonePage();
		if (page == null) return;
		// A one-element array lets the callback reach the dialog, which exists only after the
		// page's account URL has been used to show it.
		AlertDialog[] dialog = {null};
		String url = page.account(value -> runOnUiThread(() -> {
			// The callback can arrive before dialog[0] is set, hence the null check.
			ExtraCredentials.save(this, value); if (dialog[0] != null) dialog[0].dismiss();
			Toast.makeText(this, "资源站账号已保存", Toast.LENGTH_SHORT).show();
			// The settings list is redrawn with focus on the account row only if settings is
			// shown.
			if (section.equals("settings")) { show("settings"); hubFocus("settings.source"); }
		}));
		dialog[0] = PhoneInputDialog.show(this, "资源站账号", url, "填写资源站账号和密码，保存到电视", page::closeAccount);
	}

	private void showPhonePage() {
		PhoneInput page = phonePage();
		if (page != null) PhoneInputDialog.show(this, "手机输入", page.address(), "输入片名后，电视立即搜索", () -> { });
	}

	/** The search's phone page, started with its receiver when none runs yet; null, with a notice, when none can start. */
	private PhoneInput phonePage() {
		// Shares the phone server with the search screen's button; it is started once, with
		// phoneText as its receiver.
		try { if (phone == null) phone = PhoneInputHub.start(this::phoneText); return phone; }
		catch (IOException e) { Toast.makeText(this, "手机输入暂不可用：" + e.getMessage(), Toast.LENGTH_LONG).show(); return null; }
	}

	/** Moves inside the history grid, the series page, the cloud tab and the settings; null for other tags. */
	private String hubRoute(String focus, String dir) {
		// A missing part leaves the move to the system.
		if (focus.startsWith("series.")) return series == null ? "" : series.route(focus, dir);
		if (focus.startsWith("cloud.")) return shelf == null ? "" : shelf.route(focus, dir);
		if (focus.startsWith("history.") || focus.startsWith("settings."))
			return TvFocus.route(focus, dir, section, "", historyCount, 0, 0, 0, 0, false, historyColumns);
		// null lets route fall back to "".
		return null;
	}

	private boolean hubBack() {
		// Back from a series returns to history with focus on its card.
		if (section.equals("series-detail")) { show("history"); hubFocus(historyFocus); return true; }
		// Back in a cloud subfolder goes up one level instead of leaving the tab.
		if (section.equals("cloud") && shelf != null && shelf.parent()) { shelf.back(); return true; }
		return false;
	}

	/** Back from the 115 page or the player: the account, folder or progress may have changed, so the screen is drawn again. */
	private void hubResume() {
		// Only these four screens are redrawn on resume.
		if (!section.equals("history") && !section.equals("series-detail") && !section.equals("cloud") && !section.equals("settings")) return;
		View focused = getCurrentFocus(); String tag = focused == null ? "" : String.valueOf(focused.getTag());
		// show replaces every view, so the previously focused tag is requested again.
		show(section); hubFocus(tag);
	}

	/** An episode switched inside the player comes back here and plays. */
	private void hubResult(int request, int result, Intent data) {
		// A result must come from the episode player with the token of the last launch.
		if (request != EPISODE_PLAYER || result != RESULT_OK || data == null || !episodeToken.equals(data.getStringExtra("episode_token"))) return;
		int index = data.getIntExtra("episode_index", -1);
		// An index outside the episode list is ignored.
		if (index >= 0 && index < episodeNumbers.size()) playEpisode(episodeGroup, episodeNumbers.get(index));
	}

	private void hubClose() {
		if (seriesCheck != null) seriesCheck.close();
		if (shelf != null) shelf.hide();
		// Interrupts a running deletion or shelf task.
		background.shutdownNow();
	}

	/**
	 * Unlike focus, a lookup is made even for an empty tag.
	 */
	private void hubFocus(String tag) { View view = root.findViewWithTag(tag); if (view != null) view.requestFocus(); }
}
