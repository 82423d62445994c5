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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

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
		ExtraCredentials.load(this);
		screens.put("history", this::history); screens.put("series-detail", this::seriesPage); screens.put("cloud", this::cloudTab); screens.put("settings", this::settings);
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
		String hub = hubRoute(focus, dir); if (hub != null) return hub;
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

	@Override protected void onResume() { super.onResume(); titles.resume(); hubResume(); }

	@Override protected void onPause() { titles.pause(); super.onPause(); }

	@Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); hubResult(request, result, data); }

	@Override protected void onDestroy() { closeSearch(); hubClose(); super.onDestroy(); }

	@Override public void onBackPressed() {
		if (hubBack()) return;
		if (!section.equals("home") && screens.containsKey("home")) { show("home"); return; }
		if (exit.press(SystemClock.elapsedRealtime()) >= 2) { finish(); return; }
		Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
	}

	// History, series page, cloud tab and settings.
	private static final int EPISODE_PLAYER = 118;
	private static final float[] FONT_SCALES = {1f, 1.15f, 1.3f, 0.9f};
	private static final String[] FONT_LABELS = {"标准", "大", "特大", "小"};
	private final Cloud115Client cloud = new Cloud115Client();
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	private SeriesHistoryPanel series;
	private CloudShelf shelf;
	private FilmResources seriesCheck;
	private LibraryStore.Entry seriesEntry;
	private EpisodeCatalog seriesCatalog;
	private List<LibraryStore.Entry> seriesSaved = new ArrayList<>();
	private List<MagnetSearch.Result> seriesRows = new ArrayList<>();
	private Set<String> seriesAdded = Collections.emptySet();
	private List<Integer> episodeNumbers = Collections.emptyList();
	private String seriesFeedback = "", episodeGroup = "", episodeToken = "", historyFocus = "";
	private boolean seriesChecking;
	private int historyCount, historyColumns = 1;

	/** The saved titles of the signed-in 115 account, newest first, one card per series. */
	private void history() {
		cloud.setCookie(new AccountStore(this).read());
		CinemaUi.section(content, "播放记录");
		List<LibraryStore.Entry> items = new ArrayList<>();
		Set<String> shows = new HashSet<>();
		for (LibraryStore.Entry entry : new LibraryStore(this).list(cloud.resumeKey("0")))
			if (!episodic(entry) || shows.add(EpisodeProgress.series(entry))) items.add(entry);
		int width = getResources().getDisplayMetrics().widthPixels - CinemaUi.dp(this, 76), card = PosterGrid.cardWidth(width, false);
		historyCount = items.size(); historyColumns = PosterGrid.columns(width, false);
		if (items.isEmpty()) content.addView(CinemaUi.text(this, cloud.loggedIn() ? "还没有播放记录，选一部影片开始吧。" : "连接 115 后，这里会列出看过的影片。", 22, 0xFFB0B1BC));
		LinearLayout row = null;
		for (int i = 0; i < items.size(); i++) {
			LibraryStore.Entry entry = items.get(i); String tag = "history." + i;
			if (i % historyColumns == 0) { row = CinemaUi.row(this); row.setGravity(Gravity.TOP); content.addView(row); }
			LinearLayout cell = CinemaUi.column(this); CinemaUi.posterFocus(cell); CinemaUi.pad(cell, 5, 5); cell.setTag(tag);
			ImageView poster = new ImageView(this); poster.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.setClipToOutline(true);
			poster.setBackground(CinemaUi.panel(this, 0xFF15161C, 10)); cell.addView(poster, new LinearLayout.LayoutParams(-1, PosterGrid.posterHeight(card)));
			ArtworkRepository.load(poster, art(entry), entry.poster, false, false);
			TextView name = CinemaUi.text(this, showName(entry), 18, 0xFFF5F5F7); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); cell.addView(name);
			cell.addView(CinemaUi.text(this, (episodic(entry) && entry.wantedEpisode > 0 ? "第 " + entry.wantedEpisode + " 集 · " : "") + entry.label(), 14, 0xFFB0B1BC));
			cell.setOnClickListener(v -> { historyFocus = tag; openSaved(entry); });
			cell.setOnLongClickListener(v -> { historyFocus = tag; delete(entry); return true; });
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(card, -2); layout.rightMargin = PosterGrid.GAP; row.addView(cell, layout);
		}
	}

	private static boolean episodic(LibraryStore.Entry entry) { return entry.wantedEpisode > 0 || !entry.episodeGroup.isEmpty(); }

	private static String showName(LibraryStore.Entry entry) { return entry.showTitle.isEmpty() ? EpisodeHistory.title(entry.title, entry.wantedEpisode) : entry.showTitle; }

	/** The title as the artwork lookup and the series key (EpisodeProgress.series) see it. */
	private static MagnetSearch.Result art(LibraryStore.Entry entry) {
		String year = entry.movieYear.isEmpty() ? DiscoverySource.year(entry.source + " " + entry.detail) : entry.movieYear;
		return new MagnetSearch.Result(showName(entry), entry.moviePath, year + (episodic(entry) ? " 电视剧" : ""), entry.poster);
	}

	private void openSaved(LibraryStore.Entry entry) {
		if (entry.state.equals("delete_pending")) { Toast.makeText(this, entry.label(), Toast.LENGTH_SHORT).show(); return; }
		if (!episodic(entry)) { resumeSaved(entry, null, 0); return; }
		if (seriesCheck != null) seriesCheck.close();
		seriesEntry = entry; seriesChecking = false; seriesFeedback = ""; seriesAdded = Collections.emptySet();
		show("series-detail");
	}

	/** A ready title plays through Cloud115Activity, which starts at its saved point; any other goes back to its preparation. */
	private void resumeSaved(LibraryStore.Entry entry, String[] episodes, int current) {
		String file = OfflineFlow.validId(entry.videoId) ? entry.videoId : entry.rootId;
		if (!entry.state.equals("ready") || !OfflineFlow.validId(file)) { continuePreparing(entry); return; }
		Intent intent = new Intent(this, Cloud115Activity.class).putExtra("library_hash", entry.hash).putExtra("open_id", file)
				.putExtra("open_account", entry.account).putExtra("play_started", SystemClock.elapsedRealtime())
				.putExtra("display_title", entry.title).putExtra("display_poster", entry.poster).putExtra("display_art_title", showName(entry))
				.putExtra("display_art_detail", art(entry).detail).putExtra("display_quality", ResourceQuality.playbackLabel(entry.source + " " + entry.detail));
		if (episodes != null) intent.putExtra("episode_labels", episodes).putExtra("episode_current", current).putExtra("episode_token", episodeToken = UUID.randomUUID().toString());
		startActivityForResult(intent, EPISODE_PLAYER);
	}

	/** Hook for the play path: a title that is not ready (preparing, failed, a file to choose) continues its preparation there. */
	private void continuePreparing(LibraryStore.Entry entry) { Toast.makeText(this, entry.label(), Toast.LENGTH_SHORT).show(); }

	/** Hook for the play path: an episode without a saved, ready file is played from its versions there. */
	private void playEpisodeVersions(LibraryStore.Entry entry, String group, int number, List<MagnetSearch.Result> versions) {
		Toast.makeText(this, showName(entry) + " · 第 " + number + " 集 · " + versions.size() + " 个版本", Toast.LENGTH_SHORT).show();
	}

	/** The series page: the saved episodes and the rows of the last update check, in SeriesHistoryPanel. */
	private void seriesPage() {
		if (seriesEntry == null) return;
		String key = EpisodeProgress.series(seriesEntry);
		List<MagnetSearch.Result> saved = new ArrayList<>(); seriesSaved = new ArrayList<>();
		for (LibraryStore.Entry item : new LibraryStore(this).list(seriesEntry.account)) {
			if (!episodic(item) || !key.equals(EpisodeProgress.series(item))) continue;
			seriesSaved.add(item);
			EpisodeInfo range = EpisodeHistory.range(item.source, item.wantedSeason);
			int first = item.episodeStart > 0 ? item.episodeStart : range.start > 0 ? range.start : item.wantedEpisode;
			int last = Math.max(first, item.episodeEnd > 0 ? item.episodeEnd : range.start > 0 ? range.end : first);
			saved.add(new MagnetSearch.Result(item.source, item.magnet, item.detail, item.poster, new EpisodeInfo(EpisodeProgress.group(item), item.wantedSeason, first, last)));
		}
		// The newest saved episode leads, so the page follows what was just watched.
		if (!seriesSaved.isEmpty()) seriesEntry = seriesSaved.get(0);
		MagnetSearch.Result target = art(seriesEntry);
		seriesRows = SeriesUpdates.merge(new SeriesCache(this).read(ResourceMatch.source(target.path), target), saved, 0);
		seriesCatalog = new EpisodeCatalog(seriesRows);
		if (series == null) series = new SeriesHistoryPanel(this, content, new SeriesHistoryPanel.Host() {
			@Override public void capture() { OfflineHealth.capture(root); }
			@Override public void play(String group, int episode) { playEpisode(group, episode); }
			@Override public void update() { checkSeries(); }
		});
		series.bind(seriesEntry, seriesCatalog, EpisodeProgress.group(seriesEntry), seriesSaved, seriesFeedback, seriesChecking, seriesAdded);
		View focused = getCurrentFocus();
		if (focused == null || !String.valueOf(focused.getTag()).startsWith("series.")) hubFocus("series.continue");
	}

	/** A saved, ready episode resumes with the group's episodes for the player; any other goes to the play path. */
	private void playEpisode(String group, int number) {
		episodeGroup = group; episodeNumbers = EpisodeGrid.numbers(seriesCatalog, group);
		String[] labels = new String[episodeNumbers.size()];
		for (int i = 0; i < labels.length; i++) labels[i] = "第 " + episodeNumbers.get(i) + " 集";
		for (LibraryStore.Entry item : seriesSaved)
			if (item.wantedEpisode == number && EpisodeProgress.group(item).equals(group) && item.state.equals("ready") && OfflineFlow.validId(item.videoId)) {
				resumeSaved(item, labels, episodeNumbers.indexOf(number)); return;
			}
		playEpisodeVersions(seriesEntry, group, number, seriesCatalog.rows(group, number));
	}

	/** Runs the resource search for the series again, keeps the merged rows and reports the episodes it added. */
	private void checkSeries() {
		if (seriesChecking || seriesEntry == null) return;
		LibraryStore.Entry entry = seriesEntry; MagnetSearch.Result target = art(entry); List<MagnetSearch.Result> shown = seriesRows;
		seriesChecking = true; seriesPage();
		seriesCheck = new FilmResources(() -> new CinemaSearch(this, true));
		seriesCheck.start(target, shown, true, new FilmResources.Result() {
			@Override public void update(List<MagnetSearch.Result> rows, boolean complete, boolean partial) { if (complete) checked(entry, target, shown, rows, partial); }
			@Override public void failure() { checked(entry, target, shown, Collections.emptyList(), true); }
		});
	}

	private void checked(LibraryStore.Entry entry, MagnetSearch.Result target, List<MagnetSearch.Result> shown, List<MagnetSearch.Result> rows, boolean partial) {
		List<MagnetSearch.Result> merged = SeriesUpdates.merge(shown, rows, entry.wantedSeason);
		new SeriesCache(this).save(ResourceMatch.source(target.path), target, merged);
		seriesAdded = SeriesUpdates.added(shown, merged); seriesFeedback = SeriesUpdates.feedback(seriesAdded, partial); seriesChecking = false;
		if (section.equals("series-detail")) seriesPage();
	}

	/**
	 * Long press on a card: the first marks the title and checks what would go ("删除待确认 · 长按继续"); a long
	 * press on a marked title removes its cloud download task and its file, then the record.
	 */
	private void delete(LibraryStore.Entry entry) {
		boolean confirmed = entry.state.equals("delete_pending");
		LibraryStore store = new LibraryStore(this);
		if (!confirmed) try { entry.state = "delete_pending"; store.put(entry); }
			catch (IOException e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); return; }
		show("history"); hubFocus(historyFocus);
		background.execute(() -> {
			String message;
			try {
				DeletionFlow.remove(deletion(store, entry), entry.hash, OfflineFlow.validId(entry.rootId) ? entry.rootId : "", entry.destination, !confirmed);
				store.remove(entry.account, entry.hash); message = "已删除云盘文件和播放记录";
			} catch (Exception e) { DeviceRun.error(e); message = CloudProblem.message(e); }
			String shown = message;
			runOnUiThread(() -> {
				if (isDestroyed()) return;
				Toast.makeText(this, shown, Toast.LENGTH_LONG).show();
				if (section.equals("history")) { show("history"); hubFocus(historyFocus); }
			});
		});
	}

	/** DeletionFlow's steps on the signed-in 115 account and the entry's record; DeletionGuard checks every file removal. */
	private DeletionFlow.Backend deletion(LibraryStore store, LibraryStore.Entry entry) {
		String[] located = {""};
		return new DeletionFlow.Backend() {
			@Override public void account() throws Exception { if (!cloud.loggedIn() || !entry.account.equals(cloud.resumeKey("0"))) throw new IOException("账号已改变，请返回播放记录重试"); }
			@Override public OfflineFlow.Task task(String hash) throws Exception { return OfflineFlow.find(cloud, hash); }
			@Override public DeletionFlow.Location file(String id) throws Exception {
				if (cloud.missing(id)) return null;
				JSONObject info = cloud.fileInfo(id);
				return new DeletionFlow.Location(Cloud115Client.mediaItem(info).id, Cloud115Client.parentOf(info));
			}
			@Override public void removeTask(String hash) throws Exception { cloud.deleteOfflineExact(hash); }
			@Override public void removeFile(String id) throws Exception {
				DeletionGuard.validate(cloud.resumeKey("0"), entry.account, id, entry.destination, located[0], entry.deleteParent);
				cloud.deleteExact(id);
			}
			@Override public void taskVerified() throws Exception { entry.deleteTaskVerified = true; store.put(entry); }
			@Override public void fileVerified() throws Exception { entry.deleteFileVerified = true; store.put(entry); }
			@Override public void remember(String id, String path) throws Exception { located[0] = id; entry.deleteParent = path; store.put(entry); }
		};
	}

	/** The 115 folders from the transfer folder, page by page; signed out it offers the QR login. */
	private void cloudTab() {
		cloud.setCookie(new AccountStore(this).read());
		if (shelf == null) shelf = new CloudShelf(this, cloud, background, content, new CloudShelf.Host() {
			@Override public boolean visible() { return section.equals("cloud") && !isFinishing(); }
			@Override public void capture() { OfflineHealth.capture(root); }
			@Override public void login() { account(true); }
			@Override public void choose() { account(false); }
			@Override public void play(OfflineFlow.Item item) { playCloud(item); }
		});
		String account = cloud.resumeKey("0");
		SharedPreferences settings = getSharedPreferences("cinema_settings", MODE_PRIVATE);
		shelf.enter(account, settings.getString("folder:" + account, "0"), settings.getString("folder_name:" + account, "115 根目录"));
	}

	/** The 115 page: the QR login when asked or signed out, else the drive, where the transfer folder is set and the account left. */
	private void account(boolean login) { startActivity(new Intent(this, Cloud115Activity.class).putExtra("reauth", login || !cloud.loggedIn())); }

	private void playCloud(OfflineFlow.Item item) {
		String account = cloud.resumeKey("0");
		startActivity(new Intent(this, Cloud115Activity.class).putExtra("open_id", item.id).putExtra("open_account", account)
				.putExtra("playback_ticket", PlaybackTicket.put(account, item)).putExtra("return_to_cloud", true)
				.putExtra("play_started", SystemClock.elapsedRealtime()).putExtra("display_title", CleanMediaName.display(item.name)));
	}

	/** The settings list, one row per TvFocus.SETTINGS tag; a change draws the list again. */
	private void settings() {
		cloud.setCookie(new AccountStore(this).read());
		SharedPreferences prefs = getSharedPreferences("cinema_settings", MODE_PRIVATE);
		String account = cloud.resumeKey("0"), version = version();
		int mode = Math.floorMod(prefs.getInt("playback_mode", 0), PlaybackChoice.LABELS.length), font = 0;
		boolean chinese = prefs.getBoolean("chinese_subtitles", true);
		for (int i = 0; i < FONT_SCALES.length; i++) if (FONT_SCALES[i] == prefs.getFloat("font_scale", 1f)) font = i;
		int next = (font + 1) % FONT_SCALES.length;
		CinemaUi.section(content, "设置");
		setting("settings.account", "115 账号", cloud.loggedIn() ? "已连接 · 退出或更换账号" : "未连接 · 扫码登录", () -> account(false));
		setting("settings.folder", "转存目录", cloud.loggedIn() ? prefs.getString("folder_name:" + account, "115 根目录") : "连接 115 后选择", () -> account(false));
		setting("settings.source", "资源站账号", ExtraCredentials.username().isEmpty() ? "未填写 · 用手机填写" : ExtraCredentials.username(), this::sourceAccount);
		setting("settings.playback", "播放模式", PlaybackChoice.LABELS[mode], () -> change(prefs.edit().putInt("playback_mode", (mode + 1) % PlaybackChoice.LABELS.length), "settings.playback"));
		setting("settings.chinese", "优先中文字幕", chinese ? "开" : "关", () -> change(prefs.edit().putBoolean("chinese_subtitles", !chinese), "settings.chinese"));
		setting("settings.font", "字体大小", FONT_LABELS[font], () -> change(prefs.edit().putFloat("font_scale", FONT_SCALES[next]), "settings.font"));
		setting("settings.phone", "手机输入", "手机扫码输入片名", this::showPhonePage);
		setting("settings.license", "授权", LicenseManager.statusText(this), this::checkLicense);
		setting("settings.update", "检查更新", "当前版本 " + version, () -> startActivity(new Intent(this, UpdateActivity.class)));
		setting("settings.about", "关于", getString(R.string.app_name) + " " + version + " · 确认后开启 10 分钟支持窗口", () -> {
			OfflineHealth.arm(this); Toast.makeText(this, "支持窗口已开启 10 分钟", Toast.LENGTH_LONG).show();
		});
	}

	private void setting(String tag, String label, String value, Runnable action) {
		LinearLayout row = CinemaUi.row(this); CinemaUi.focus(row, false); CinemaUi.pad(row, 22, 14); row.setTag(tag);
		TextView name = CinemaUi.text(this, label, 22, 0xFFF5F5F7), state = CinemaUi.text(this, value, 18, 0xFFB0B1BC);
		row.addView(name, new LinearLayout.LayoutParams(0, -2, 1)); row.addView(state);
		row.setOnClickListener(v -> action.run());
		row.setOnFocusChangeListener((v, on) -> { CinemaUi.focusEffect(v, on); name.setTextColor(on ? 0xFF090A0D : 0xFFF5F5F7); state.setTextColor(on ? 0xFF454A55 : 0xFFB0B1BC); });
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.topMargin = CinemaUi.dp(this, 6); content.addView(row, layout);
	}

	private void change(SharedPreferences.Editor edit, String tag) { edit.commit(); show("settings"); hubFocus(tag); }

	private String version() {
		try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) { return ""; }
	}

	/** The phone page's account form; the "b64(user):b64(pass)" it delivers is kept for the resource site's sign-in. */
	private void sourceAccount() {
		PhoneInput page = phonePage();
		if (page == null) return;
		AlertDialog[] dialog = {null};
		String url = page.account(value -> runOnUiThread(() -> {
			ExtraCredentials.save(this, value); if (dialog[0] != null) dialog[0].dismiss();
			Toast.makeText(this, "资源站账号已保存", Toast.LENGTH_SHORT).show();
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
		try { if (phone == null) phone = PhoneInputHub.start(this::phoneText); return phone; }
		catch (IOException e) { Toast.makeText(this, "手机输入暂不可用：" + e.getMessage(), Toast.LENGTH_LONG).show(); return null; }
	}

	/** Moves inside the history grid, the series page, the cloud tab and the settings; null for other tags. */
	private String hubRoute(String focus, String dir) {
		if (focus.startsWith("series.")) return series == null ? "" : series.route(focus, dir);
		if (focus.startsWith("cloud.")) return shelf == null ? "" : shelf.route(focus, dir);
		if (focus.startsWith("history.") || focus.startsWith("settings."))
			return TvFocus.route(focus, dir, section, "", historyCount, 0, 0, 0, 0, false, historyColumns);
		return null;
	}

	private boolean hubBack() {
		if (section.equals("series-detail")) { show("history"); hubFocus(historyFocus); return true; }
		if (section.equals("cloud") && shelf != null && shelf.parent()) { shelf.back(); return true; }
		return false;
	}

	/** Back from the 115 page or the player: the account, folder or progress may have changed, so the screen is drawn again. */
	private void hubResume() {
		if (!section.equals("history") && !section.equals("series-detail") && !section.equals("cloud") && !section.equals("settings")) return;
		View focused = getCurrentFocus(); String tag = focused == null ? "" : String.valueOf(focused.getTag());
		show(section); hubFocus(tag);
	}

	/** An episode switched inside the player comes back here and plays. */
	private void hubResult(int request, int result, Intent data) {
		if (request != EPISODE_PLAYER || result != RESULT_OK || data == null || !episodeToken.equals(data.getStringExtra("episode_token"))) return;
		int index = data.getIntExtra("episode_index", -1);
		if (index >= 0 && index < episodeNumbers.size()) playEpisode(episodeGroup, episodeNumbers.get(index));
	}

	private void hubClose() {
		if (seriesCheck != null) seriesCheck.close();
		if (shelf != null) shelf.hide();
		background.shutdownNow();
	}

	private void hubFocus(String tag) { View view = root.findViewWithTag(tag); if (view != null) view.requestFocus(); }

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
