package local.zidooprobe;

import android.app.Activity;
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

/**
 * The cinema hub: a header of section buttons over one content area that each screen fills.
 * Remote keys are routed by the focused view's tag; Back on the home screen exits only when
 * pressed twice within two seconds.
 */
public final class OfflineActivity extends Activity {
	/** The screens joined so far, by name; each fills the cleared content area. */
	private final Map<String, Runnable> screens = new LinkedHashMap<>();
	private final HomeExit exit = new HomeExit();
	private LinearLayout root, header, content;
	private ScrollView scroll;
	private String section = "";

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved); CinemaUi.fullscreen(this);
		root = CinemaUi.column(this); root.setBackgroundColor(0xff090a0d); CinemaUi.pad(root, 38, 18);
		header = CinemaUi.row(this); root.addView(header);
		scroll = new ScrollView(this); scroll.setFillViewport(true); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		content = CinemaUi.column(this); scroll.addView(content);
		setContentView(root);
		// The screens, each joined with its parts; the header lists only the joined ones.
		screens.put("search", this::searchScreen); joinSearch();
		joinHome();
		for (String key : TopNavigation.ALL) {
			String screen = key.substring(4);
			if (!screens.containsKey(screen)) continue;
			Button button = CinemaUi.tab(this, label(screen), false, v -> show(screen));
			button.setTag(key); button.setCompoundDrawablesRelative(new CinemaSymbol(this, key), null, null, null);
			button.setCompoundDrawablePadding(CinemaUi.dp(this, 10)); header.addView(button);
		}
		if (LicenseManager.requireLicense(this)) show("home");
	}

	private static String label(String screen) {
		switch (screen) { case "search": return "搜索"; case "home": return "首页"; case "history": return "播放记录"; case "cloud": return "115 云盘"; default: return "设置"; }
	}

	/** Clears the content area, marks the header button of the screen and fills it. */
	void show(String screen) {
		Runnable fill = screens.get(screen);
		if (fill == null || !LicenseManager.requireLicense(this)) return;
		if (!screen.equals("home")) latest.hide();
		section = screen; exit.reset(); content.removeAllViews(); scroll.scrollTo(0, 0);
		String active = TopNavigation.active(screen);
		for (int i = 0; i < header.getChildCount(); i++) header.getChildAt(i).setSelected(active.equals(header.getChildAt(i).getTag()));
		fill.run();
		DeviceRun.code("uiScreen", screen); OfflineHealth.capture(root);
	}

	/**
	 * Shows the licence state and activation in place of the current screen; once the licence is
	 * valid the home screen opens. Never asks LicenseManager.requireLicense, which calls back here.
	 */
	public void checkLicense() {
		section = "license"; content.removeAllViews();
		for (int i = 0; i < header.getChildCount(); i++) header.getChildAt(i).setSelected(false);
		LicenseActivity.panel(this, content, () -> { if (!screens.isEmpty()) show("home"); });
		View renew = content.findViewWithTag("license.renew"); if (renew != null) renew.requestFocus();
	}

	@Override public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
		String dir = event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP ? "U" : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN ? "D"
				: event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? "L" : event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? "R" : null;
		View focused = getCurrentFocus();
		if (dir == null || focused == null || !(focused.getTag() instanceof String)) return super.dispatchKeyEvent(event);
		String target = route((String) focused.getTag(), dir);
		if (target == null || target.isEmpty()) return super.dispatchKeyEvent(event);
		// The parts answer their own tag for a move that stays put (an edge, or the hero stepping).
		if (target.equals(focused.getTag())) return true;
		View next = root.findViewWithTag(target);
		if (next == null || !next.isShown()) return super.dispatchKeyEvent(event);
		next.requestFocus();
		return true;
	}

	/** The tag to focus after a move, by the focused tag's owner; "" leaves the move to the system. */
	private String route(String focus, String dir) {
		if (TopNavigation.atMenu(focus)) {
			String first = firstContentTag();
			return TopNavigation.header(focus, dir, first == null ? focus : first);
		}
		String home = homeRoute(focus, dir); if (home != null) return home;
		if (section.equals("search")) return searchRoute(focus, dir);
		return "";
	}

	/** The tag of the first tagged, focusable view of the content area. */
	private String firstContentTag() {
		View view = firstFocusable(content);
		return view == null ? null : (String) view.getTag();
	}

	private static View firstFocusable(View view) {
		if (view.isFocusable() && view.getTag() instanceof String && view.isShown()) return view;
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View found = firstFocusable(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Override protected void onResume() { super.onResume(); titles.resume(); latest.resume(); }

	@Override protected void onPause() { titles.pause(); latest.pause(); super.onPause(); }

	@Override protected void onDestroy() { closeSearch(); latest.close(); discovery.close(); metadata.close(); super.onDestroy(); }

	@Override public void onBackPressed() {
		if (!section.equals("home") && screens.containsKey("home")) { show("home"); return; }
		if (exit.press(SystemClock.elapsedRealtime()) >= 2) { finish(); return; }
		Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
	}

	// The home screen: LatestHome's hero and shelves with the discovery sections below them, and the
	// film and actor pages it leads to (screens "detail" and "person", not in the header).
	private DiscoveryRepository discovery; private CinemaMetadataRepository metadata; private LatestHome latest;
	private LinearLayout shelves, sections;
	/** Discovery pages by path; null once a load failed, until refresh. */
	private final Map<String, DiscoverySource.Page> pages = new HashMap<>();
	private List<DiscoverySource.Film> discoverPicks = new ArrayList<>();
	private final Set<String> askedPages = new HashSet<>();
	private int tab, topic, rotation;
	private DiscoverySource.Film film; private CinemaDetailView detail;
	private CinemaMetadata.Person person; private List<CinemaMetadata.Work> works; private boolean worksFailed, worksSeries; private CinemaPeopleView people;

	private void joinHome() {
		discovery = new DiscoveryRepository(this); metadata = new CinemaMetadataRepository(this);
		shelves = CinemaUi.column(this); sections = CinemaUi.column(this);
		latest = new LatestHome(this, discovery, shelves, scroll, new LatestHome.Host() {
			public boolean visible() { return section.equals("home"); }
			public boolean idle() { return !isFinishing(); }
			public void open(DiscoverySource.Film film, int external) { OfflineActivity.this.open(film, external); }
			public void capture() { OfflineHealth.capture(root); }
		});
		screens.put("home", this::home); screens.put("detail", this::detail); screens.put("person", this::person);
	}

	private void home() {
		content.addView(shelves); content.addView(sections); latest.show(); discover("");
	}

	/**
	 * LatestHome.Host.open: -1 opens the film's detail page, 0 plays it now, 2 opens its quality
	 * panel. Playing and the quality panel come with playback (issue 7); until then 0 and 2 open
	 * the detail page as well.
	 */
	private void open(DiscoverySource.Film film, int external) { this.film = film; show("detail"); }

	/**
	 * The discovery sections under the shelves: a tab per DiscoverySource.SECTIONS, the chart of
	 * 精选片单 (the topics of /s/zhuanti/, one at a time), up to ten picks in rows of five, then
	 * "换一批" and refresh. The other sections pick from the site's front page.
	 */
	private void discover(String focus) {
		sections.removeAllViews(); CinemaUi.section(sections, "发现");
		LinearLayout tabs = CinemaUi.row(this); sections.addView(tabs);
		for (int i = 0; i < DiscoverySource.SECTIONS.length; i++) {
			int index = i; Button button = CinemaUi.tab(this, DiscoverySource.SECTIONS[i], i == tab, v -> { tab = index; rotation = 0; discover("discover.tab." + index); });
			button.setTag("discover.tab." + i); tabs.addView(button);
		}
		DiscoverySource.Page list = load("/s/zhuanti/");
		List<DiscoverySource.Topic> topics = list == null ? Collections.emptyList() : list.topics;
		String path = tab != 1 ? "/" : topics.isEmpty() ? "" : topics.get(topic % topics.size()).path;
		if (tab == 1 && !topics.isEmpty()) CinemaUi.append(sections, "片单：" + topics.get(topic % topics.size()).title + "   换一个 ›", false,
				v -> { topic++; rotation = 0; discover("discover.topic"); }).setTag("discover.topic");
		DiscoverySource.Page page = path.isEmpty() ? null : load(path);
		discoverPicks = page == null ? new ArrayList<>() : DiscoverySource.batch(DiscoverySource.section(page.films, tab), System.currentTimeMillis() / 86_400_000L, rotation, tab == 0);
		boolean failed = pages.containsKey(path) || tab == 1 && list == null && pages.containsKey("/s/zhuanti/");
		if (discoverPicks.isEmpty()) sections.addView(CinemaUi.text(this, page != null || list != null && topics.isEmpty() && tab == 1 ? "这里暂时没有影片"
				: failed ? "暂时无法读取，选择刷新后重试。" : "正在读取…", 20, 0xffb0b1bc));
		LinearLayout row = null;
		for (int i = 0; i < discoverPicks.size(); i++) {
			if (i % 5 == 0) { row = CinemaUi.row(this); row.setGravity(Gravity.TOP); sections.addView(row); }
			DiscoverySource.Film pick = discoverPicks.get(i); LinearLayout card = CinemaUi.column(this); CinemaUi.posterFocus(card); CinemaUi.pad(card, 5, 5);
			card.setTag("discover.film." + i); card.setOnClickListener(v -> open(pick, -1));
			FrameLayout art = new FrameLayout(this); art.setBackground(CinemaUi.panel(this, 0xff1b1e26, 10)); art.setClipToOutline(true);
			ImageView fallback = new ImageView(this), image = new ImageView(this); fallback.setImageResource(R.drawable.deep_space_logo); CinemaUi.pad(fallback, 40, 40);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP); art.addView(fallback, -1, -1); art.addView(image, -1, -1);
			card.addView(art, -1, CinemaUi.dp(this, 230)); ArtworkRepository.load(image, pick.movie, pick.movie.poster, false, false);
			card.addView(CinemaUi.text(this, pick.movie.title, 20, 0xfff5f5f7)); card.addView(CinemaUi.text(this, pick.reason, 16, 0xffb0b1bc));
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1); layout.rightMargin = CinemaUi.dp(this, 12); row.addView(card, layout);
		}
		for (int i = discoverPicks.size() % 5; i > 0 && i < 5; i++) row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
		LinearLayout actions = CinemaUi.row(this); sections.addView(actions);
		CinemaUi.append(actions, "换一批", false, v -> { rotation += 10; discover("discover.more"); }).setTag("discover.more");
		CinemaUi.append(actions, "刷新", false, v -> { discovery.refresh(); pages.clear(); askedPages.clear(); discover("discover.refresh"); }).setTag("discover.refresh");
		focus(focus);
	}

	/** The discovery page at path: null while it loads (the first ask starts the load) or once it failed. */
	private DiscoverySource.Page load(String path) {
		if (askedPages.add(path)) discovery.page(path, "", new DiscoveryRepository.Callback<DiscoverySource.Page>() {
			public void ready(DiscoverySource.Page page) { loaded(path, page); }
			public void failed() { loaded(path, null); }
		});
		return pages.get(path);
	}

	private void loaded(String path, DiscoverySource.Page page) {
		if (!askedPages.contains(path)) return;
		pages.put(path, page);
		View focused = getCurrentFocus();
		if (section.equals("home")) discover(focused != null && focused.getTag() instanceof String && ((String) focused.getTag()).startsWith("discover.") ? (String) focused.getTag() : "");
	}

	/** The film page: Host.open's film with the site's detail and TMDB's facts, backdrop and cast. */
	private void detail() {
		DiscoverySource.Film shown = film;
		CinemaDetailView view = new CinemaDetailView(this, shown, discovery.peek(shown), "▶ 立即播放", new CinemaDetailView.Host() {
			public void capture() { OfflineHealth.capture(root); }
			public void play() { open(shown, 0); }
			public void quality() { open(shown, 2); }
			public void actor(CinemaMetadata.Person actor) { person = actor; worksSeries = false; show("person"); }
		});
		detail = view; content.addView(view); focus("discovery.play");
		discovery.detail(shown, true, new DiscoveryRepository.Callback<DiscoverySource.Detail>() {
			public void ready(DiscoverySource.Detail result) { if (detail == view) view.source(result); }
			public void failed() { }
		});
		metadata.detail(shown.movie, presentation -> { if (detail == view) view.presentation(presentation); });
	}

	/** The actor page: the person's films and series from TMDB, a row of six at a time. */
	private void person() { works = null; worksFailed = false; loadWorks(); people(6, "person.movies"); }

	private void loadWorks() {
		CinemaMetadata.Person shown = person;
		metadata.works(shown, (values, failed) -> {
			if (person != shown) return;
			works = values; worksFailed = failed;
			if (section.equals("person")) people(6, failed ? "person.retry" : worksSeries ? "person.tv" : "person.movies");
		});
	}

	private void people(int visible, String focus) {
		content.removeAllViews();
		people = new CinemaPeopleView(this, person, works == null ? Collections.emptyList() : works, worksSeries, visible, works == null, worksFailed, new CinemaPeopleView.Host() {
			public void select(boolean series) { worksSeries = series; people(6, series ? "person.tv" : "person.movies"); }
			public void search(CinemaMetadata.Work work) { OfflineActivity.this.search(work.title); }
			public void more() { people(visible + 6, "person.work." + visible); }
			public void retry() { works = null; worksFailed = false; loadWorks(); people(6, "person.movies"); }
		});
		content.addView(people); focus(focus);
	}

	/** D-pad moves of the home screen and its pages; null for tags they do not own. */
	private String homeRoute(String focus, String dir) {
		if (focus.equals("latest.refresh") && dir.equals("D")) return "discover.tab." + tab;
		if (focus.startsWith("latest.")) return latest.route(focus, dir);
		if (focus.startsWith("discover.")) { String next = DiscoveryFocus.route(focus, dir, tab, discoverPicks.size(), false); return next.equals("home.query") ? "latest.refresh" : next; }
		if (focus.startsWith("discovery.") || focus.startsWith("cast.")) return detail == null ? "" : detail.route(focus, dir);
		if (focus.startsWith("person.")) return people == null ? "" : people.route(focus, dir);
		return null;
	}

	private void focus(String tag) { View view = tag.isEmpty() ? null : root.findViewWithTag(tag); if (view != null) view.requestFocus(); }
	// ---- The search screen: query bar, pinyin-initials hints, phone input, film grid and the
	// recommendations row shown before a query; the title library updates in the background. ----
	private final List<MagnetSearch.Result> films = new ArrayList<>(), picks = new ArrayList<>();
	private final PinyinEngine pinyin = new PinyinEngine();
	private CinemaSearch finder;
	private RecommendationFeed feed;
	private TitleUpdater titles;
	private EditText query;
	private LinearLayout hints, results;
	private TextView status;
	private String asked = "", waiting = "";
	private boolean searching;
	/** The phone-input server, started by the first press of the phone button, kept while the hub lives. */
	PhoneInput phone;
	/** The play curtain; a title sent from the phone while it is up waits until 返回选片. */
	PlaybackCurtain curtain;

	private void joinSearch() {
		finder = new CinemaSearch(this); feed = new RecommendationFeed(this); curtain = new PlaybackCurtain(this);
		titles = new TitleUpdater(this, () -> !searching && !curtain.visible());
	}

	private void closeSearch() {
		titles.close(); finder.close(); feed.close(); curtain.dismiss();
		if (phone != null) PhoneInputHub.close(phone);
	}

	private void searchScreen() {
		LinearLayout bar = CinemaUi.row(this); content.addView(bar);
		query = new EditText(this); query.setTag("home.query"); query.setSingleLine(true); query.setText(asked);
		query.setHint("片名，或片名拼音首字母"); query.setTextSize(CinemaUi.font(this, 22)); query.setTextColor(0xfff5f5f7); query.setHintTextColor(0xff8a8c96);
		query.setBackground(CinemaUi.panel(this, 0xff1b1d24, 12)); CinemaUi.pad(query, 18, 10);
		query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		query.setOnEditorActionListener((v, action, key) -> { if (key == null || key.getAction() == KeyEvent.ACTION_DOWN) search(query.getText().toString()); return true; });
		query.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void afterTextChanged(Editable s) { hint(s.toString()); }
		});
		bar.addView(query, new LinearLayout.LayoutParams(0, -2, 1));
		for (String[] item : new String[][]{{"home.search", "搜索"}, {"home.phone", "手机输入"}}) {
			Button button = CinemaUi.button(this, item[1], item[0].equals("home.search"), v -> { if (v.getTag().equals("home.phone")) phoneInput(); else search(query.getText().toString()); });
			button.setTag(item[0]); LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2); gap.leftMargin = CinemaUi.dp(this, 12); bar.addView(button, gap);
		}
		hints = CinemaUi.row(this); CinemaUi.pad(hints, 0, 8); content.addView(hints);
		status = CinemaUi.text(this, "", 20, 0xffb0b1bc); CinemaUi.pad(status, 4, 8); content.addView(status);
		results = CinemaUi.column(this); content.addView(results);
		render();
		if (films.isEmpty() && (picks.isEmpty() || RecommendationFeed.due(this))) feed.load(new RecommendationFeed.Result() {
			@Override public void ready(List<MagnetSearch.Result> rows) { picks.clear(); picks.addAll(rows); if (section.equals("search") && films.isEmpty()) render(); }
			@Override public void unavailable() { }
		});
	}

	/** Offers titles of the title library whose pinyin initials start with the typed letters. */
	private void hint(String typed) {
		hints.removeAllViews();
		List<PinyinEngine.Candidate> found;
		try { pinyin.movies(TitleLibrary.load(this)); found = pinyin.candidates(typed.trim()); } catch (IOException e) { return; }
		for (int i = 0; i < Math.min(8, found.size()); i++) {
			String word = found.get(i).word;
			Button button = CinemaUi.button(this, word, false, v -> search(word)); button.setTag("suggest." + i);
			LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2); gap.rightMargin = CinemaUi.dp(this, 10); hints.addView(button, gap);
		}
	}

	/** Searches a title on every source and shows the merged film grid; also the detail page's way to search. */
	void search(String text) {
		if (!section.equals("search")) show("search");
		String title = text.trim(); asked = title; query.setText(title); hints.removeAllViews();
		CinemaSearch.Result shown = new CinemaSearch.Result() {
			@Override public void update(List<MagnetSearch.Result> rows, boolean complete, boolean partial) {
				searching = !complete; films.clear(); films.addAll(rows); render();
				status.setText(rows.isEmpty() ? complete ? "没有找到「" + title + "」相关影片" : "正在搜索「" + title + "」…"
					: "「" + title + "」找到 " + rows.size() + " 部" + (!complete ? "，其余来源仍在搜索…" : partial ? "（部分来源未响应）" : ""));
			}
			@Override public void failure() { searching = false; films.clear(); render(); status.setText("搜索来源暂不可用，请稍后重试"); }
		};
		try { status.setText("正在搜索「" + title + "」…"); searching = true; finder.search(text, shown); }
		catch (Exception e) { searching = false; status.setText(e.getMessage()); }
	}

	/** The film grid after a query (four columns), else the recommendations row (five columns). */
	private void render() {
		results.removeAllViews();
		boolean found = !films.isEmpty();
		List<MagnetSearch.Result> rows = found ? films : picks;
		if (!found && !rows.isEmpty()) CinemaUi.section(results, "今日推荐");
		LinearLayout line = null;
		for (int i = 0; i < rows.size(); i++) {
			if (i % (found ? 4 : 5) == 0) { line = CinemaUi.row(this); line.setGravity(Gravity.TOP); results.addView(line); }
			MagnetSearch.Result row = rows.get(i);
			LinearLayout card = CinemaUi.column(this); card.setTag((found ? "film." : "recommend.") + i); CinemaUi.posterFocus(card); CinemaUi.pad(card, 6, 6);
			card.setContentDescription(row.title); card.setOnClickListener(v -> versions(row));
			LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2); gap.rightMargin = gap.bottomMargin = CinemaUi.dp(this, PosterGrid.GAP); line.addView(card, gap);
			ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setBackground(CinemaUi.panel(this, 0xff15161c, 10));
			card.addView(poster, new LinearLayout.LayoutParams(CinemaUi.dp(this, 160), CinemaUi.dp(this, 240)));
			TextView name = CinemaUi.text(this, row.title, 18, 0xfff5f5f7); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
			card.addView(name, new LinearLayout.LayoutParams(CinemaUi.dp(this, 160), -2));
			ArtworkRepository.load(poster, row, row.poster, false, false);
		}
	}

	/** Issue 7 fills this: the version and quality panel of the chosen film (FilmResources, quality.N/play.N). */
	private void versions(MagnetSearch.Result film) { }

	/** Shows the phone page's address as a QR code; titles sent there are searched here. */
	private void phoneInput() {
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
		if (focus.startsWith("suggest.")) { if (!dir.equals("D")) return dir.equals("U") ? "home.query" : ""; focus = "home.query"; }
		else if (dir.equals("D") && focus.startsWith("home.") && hints.getChildCount() > 0) return "suggest.0";
		String target = TvFocus.route(focus, dir, films.isEmpty() ? "home" : "films", "", films.isEmpty() ? picks.size() : films.size(), 0, 0, 0, 0);
		return TopNavigation.content(focus, dir, target, section);
	}
}
