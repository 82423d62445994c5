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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
		if (target == null || target.isEmpty() || target.equals(focused.getTag())) return super.dispatchKeyEvent(event);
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

	@Override protected void onResume() { super.onResume(); titles.resume(); }

	@Override protected void onPause() { titles.pause(); super.onPause(); }

	@Override protected void onDestroy() { closeSearch(); super.onDestroy(); }

	@Override public void onBackPressed() {
		if (!section.equals("home") && screens.containsKey("home")) { show("home"); return; }
		if (exit.press(SystemClock.elapsedRealtime()) >= 2) { finish(); return; }
		Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
	}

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
