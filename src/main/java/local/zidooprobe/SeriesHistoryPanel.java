/*
 * Builds and rebuilds an episode picker for one saved series: a header with poster, last-watched
 * summary and play and check-update buttons, then group tabs, page-range buttons and a grid of
 * episode cards. bind stores the latest data and calls render, which clears the container,
 * recreates every view, then restores focus by tag. The series.* view tags link render to route,
 * which maps a focused tag plus a U/D/L/R direction to the next tag for remote-control navigation.
 * Clicks and focus changes go back through Host.
 */
package local.zidooprobe;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class SeriesHistoryPanel {
	/**
	 * Callbacks to the owner: capture runs after every render and whenever an episode card gains
	 * focus, play receives the group and episode number to start, and update is wired to the
	 * check-update button.
	 */
	interface Host {
		void capture();

		void play(String group, int episode);

		void update();
	}

	private final Activity activity;
	private final LinearLayout content;
	private final Host host;
	private EpisodeCatalog catalog;
	private List<LibraryStore.Entry> saved;
	private LibraryStore.Entry entry;
	/**
	 * group and page survive repeated bind calls for the same series, so a refresh keeps the
	 * user's tab and page.
	 */
	private String group = "";
	/**
	 * Account plus series key of the bound entry; a change of this value resets group and page.
	 */
	private String identity = "";
	private String feedback = "";
	/**
	 * Keys of the form "group:episode"; cards whose key is present get a " · 新" suffix.
	 */
	private Set<String> added = Collections.emptySet();
	private List<Integer> numbers = Collections.emptyList();
	/**
	 * Episode numbers on the current page, reset by render and used by route to bound card
	 * indexes.
	 */
	private List<Integer> visible = Collections.emptyList();
	private final List<String> groups = new ArrayList<>();
	private int page;
	private boolean checking;

	SeriesHistoryPanel(Activity activity, LinearLayout content, Host host) {
		this.activity = activity; this.content = content; this.host = host;
	}

	/**
	 * Group and page reset to the preferred group and the page holding the wanted episode only
	 * when the identity changes or the remembered group is gone from the catalog.
	 */
	void bind(LibraryStore.Entry item, EpisodeCatalog series, String preferred, List<LibraryStore.Entry> saved,
			String status, boolean checking, Set<String> arrivals) {
		entry = item; catalog = series; this.saved = saved; feedback = status; this.checking = checking; added = arrivals;
		String owner = item.account + ":" + EpisodeProgress.series(item);
		if (!identity.equals(owner) || !series.groups.containsKey(group)) {
			identity = owner; group = preferred;
			page = EpisodeGrid.pageFor(EpisodeGrid.numbers(series, group), item.wantedEpisode);
		}
		groups.clear();
		// Groups without any numbers are skipped so no empty tab is shown.
		for (String name : series.groups.keySet()) if (!EpisodeGrid.numbers(series, name).isEmpty()) groups.add(name);
		numbers = EpisodeGrid.numbers(series, group);
		// Clamps page after the data changed, e.g. page 3 with 2 pages becomes 1; the Math.max
		// keeps it at 0 when there are no pages.
		page = Math.min(page, Math.max(0, EpisodeGrid.pages(numbers) - 1));
		render();
	}

	/**
	 * Returns "" for tags this panel does not own, so the caller can handle them.
	 */
	String route(String tag, String direction) {
		if (!tag.startsWith("series.")) return "";
		// With more than one group, moving down from the header lands on the selected tab (index 0
		// if not found); otherwise it lands on the current range button.
		String groupFocus = groups.size() > 1 ? "series.group." + Math.max(0, groups.indexOf(group)) : "series.range." + page;
		if (tag.equals("series.continue") || tag.equals("series.update")) {
			if (direction.equals("U")) return "nav.history";
			if (direction.equals("D")) return numbers.isEmpty() ? tag : groupFocus;
			// Left goes to the continue button; right, or any other direction, goes to update.
			return direction.equals("L") ? "series.continue" : "series.update";
		}
		if (tag.startsWith("series.group.")) {
			int index = Integer.parseInt(tag.substring("series.group.".length()));
			if (direction.equals("U")) return "series.continue";
			if (direction.equals("D")) return "series.range." + page;
			// Sideways moves go one tab, clamped to the ends, e.g. index 0 with L stays 0.
			return "series.group." + Math.max(0, Math.min(groups.size() - 1, index + (direction.equals("L") ? -1 : 1)));
		}
		if (tag.startsWith("series.range.")) {
			int index = Integer.parseInt(tag.substring("series.range.".length()));
			if (direction.equals("U")) return groups.size() > 1 ? groupFocus : "series.continue";
			// Down enters the first card, or stays put when the page has no cards.
			if (direction.equals("D")) return visible.isEmpty() ? tag : "series.episode.0";
			return "series.range." + Math.max(0, Math.min(EpisodeGrid.pages(numbers) - 1, index + (direction.equals("L") ? -1 : 1)));
		}
		if (tag.startsWith("series.episode.")) {
			// A negative result from EpisodeGrid.move sends focus back to the current range
			// button.
			int index = EpisodeGrid.move(Integer.parseInt(tag.substring("series.episode.".length())), visible.size(), direction);
			return index < 0 ? "series.range." + page : "series.episode." + index;
		}
		return "";
	}

	/**
	 * The focused tag is read before removeAllViews so it can be requested again on the rebuilt
	 * views, which reuse the same tags.
	 */
	private void render() {
		String focused = focused();
		content.removeAllViews();
		LinearLayout head = CinemaUi.row(activity); head.setGravity(Gravity.TOP);
		content.addView(head);
		ImageView poster = new ImageView(activity);
		poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
		poster.setBackground(CinemaUi.panel(activity, 0xFF15161C, 10));
		poster.setClipToOutline(true);
		head.addView(poster, new LinearLayout.LayoutParams(CinemaUi.dp(activity, 110), CinemaUi.dp(activity, 158)));
		// Without a show title, a title is derived from the entry title and wanted episode.
		String title = entry.showTitle.isEmpty() ? EpisodeHistory.title(entry.title, entry.wantedEpisode) : entry.showTitle;
		ArtworkRepository.load(poster, new MagnetSearch.Result(title, entry.moviePath, entry.movieYear + " 电视剧", entry.poster),
				entry.poster, false, false);

		LinearLayout summary = CinemaUi.column(activity);
		LinearLayout.LayoutParams summaryLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		summaryLayout.leftMargin = CinemaUi.dp(activity, 24);
		head.addView(summary, summaryLayout);
		text(summary, "播放记录 · 剧集", 16, 0xFFB0B1BC);
		TextView name = text(summary, title, 30, 0xFFF5F5F7);
		name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END);
		CinemaUi.gap(summary, 12);
		String quality = ResourceQuality.playbackLabel(entry.source + " " + entry.detail);
		text(summary, (entry.wantedEpisode > 0 ? "上次看到第 " + entry.wantedEpisode + " 集" : "尚未观看") +
				(entry.completed ? " · 已看完" : entry.position > 0 ? " · " + ResumePoint.time(entry.position) : "") +
				(quality.isEmpty() ? "" : "   " + quality), 18, 0xFFB0B1BC);
		CinemaUi.gap(summary, 14);
		LinearLayout actions = CinemaUi.row(activity); summary.addView(actions);
		// For a completed entry, the continue target is the smallest catalog episode above the
		// watched one in the entry's group; otherwise next stays 0 and the wanted episode is used.
		int next = entry.completed ? SeriesUpdates.next(catalog, EpisodeProgress.group(entry), entry.wantedEpisode) : 0;
		String targetGroup = EpisodeProgress.group(entry);
		// If the entry's own group is missing from the catalog, the group on screen is used
		// instead.
		if (!catalog.groups.containsKey(targetGroup)) targetGroup = group;
		List<Integer> targetNumbers = EpisodeGrid.numbers(catalog, targetGroup);
		int target = next > 0 ? next : entry.wantedEpisode;
		// An absent target falls back to the group's first listed number, or 0 for an empty group,
		// e.g. wanted 12 but the group lists 1..10 gives 1.
		if (!targetNumbers.contains(target)) target = targetNumbers.isEmpty() ? 0 : targetNumbers.get(0);
		// "播放" is used for a next episode or a never-watched entry, "继续" for resuming; target 0
		// shows a no-episode label and the click does nothing.
		String continueTitle = target > 0 ? (next > 0 || entry.wantedEpisode <= 0 ? "▶ 播放第 " : "▶ 继续第 ") +
				target + " 集" : "暂无可播集数";
		// Effectively final copies so the click lambda can capture them.
		int resume = target;
		String resumeGroup = targetGroup;
		button(actions, continueTitle, "series.continue", true, () -> { if (resume > 0) host.play(resumeGroup, resume); }, ViewGroup.LayoutParams.WRAP_CONTENT, 46);
		button(actions, checking ? "正在检查…" : "检查更新", "series.update", false, host::update, ViewGroup.LayoutParams.WRAP_CONTENT, 46);

		CinemaUi.gap(content, 20);
		LinearLayout heading = CinemaUi.row(activity); content.addView(heading);
		TextView mode = text(heading, "选择剧集 · 确认即播放", 22, 0xFFF5F5F7);
		mode.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// The last listed number is shown as the highest collected episode.
		text(heading, "已收录至第 " + (numbers.isEmpty() ? 0 : numbers.get(numbers.size() - 1)) + " 集", 18, 0xFFB0B1BC);
		TextView status = text(content, checking ? "正在检查更新，请稍候…" : feedback, 16, 0xFFB0B1BC);
		status.setTag("series.feedback"); status.setMaxLines(2); CinemaUi.gap(content, 10);

		if (groups.size() > 1) {
			HorizontalScrollView groupScroll = new HorizontalScrollView(activity);
			groupScroll.setHorizontalScrollBarEnabled(false); groupScroll.setFocusable(false);
			content.addView(groupScroll); LinearLayout groupRow = CinemaUi.row(activity); CinemaUi.pad(groupRow, 5, 5); groupScroll.addView(groupRow);
			for (int index = 0; index < groups.size(); index++) {
				String groupName = groups.get(index); String tag = "series.group." + index;
				int current = index;
				// Switching group resets page to 0 and reloads numbers before rebuilding, then
				// refocuses the clicked tab on the new views.
				button(groupRow, groupName, tag, false, () -> { group = groups.get(current); page = 0; numbers = EpisodeGrid.numbers(catalog, group); render(); focus("series.group." + current); }, ViewGroup.LayoutParams.WRAP_CONTENT, 42)
						.setSelected(group.equals(groups.get(index)));
			}
		}
		HorizontalScrollView rangeScroll = new HorizontalScrollView(activity);
		rangeScroll.setHorizontalScrollBarEnabled(false); rangeScroll.setFocusable(false);
		content.addView(rangeScroll); LinearLayout rangeRow = CinemaUi.row(activity); CinemaUi.pad(rangeRow, 5, 6); rangeScroll.addView(rangeRow);
		for (int index = 0; index < EpisodeGrid.pages(numbers); index++) {
			List<Integer> part = EpisodeGrid.page(numbers, index);
			int current = index;
			// Labels span the first and last number on that page, e.g. "1—50".
			button(rangeRow, part.get(0) + "—" + part.get(part.size() - 1), "series.range." + index, false,
					() -> { page = current; render(); focus("series.range." + page); }, 112, 40).setSelected(index == page);
		}

		visible = EpisodeGrid.page(numbers, page);
		EpisodeProgress progress = new EpisodeProgress(activity);
		Set<String> savedHashes = new HashSet<>();
		for (LibraryStore.Entry item : saved) savedHashes.add(item.hash);
		LinearLayout row = null;
		for (int index = 0; index < visible.size(); index++) {
			// A new row starts every COLUMNS cards.
			if (index % EpisodeGrid.COLUMNS == 0) { row = CinemaUi.row(activity); content.addView(row); }
			int selected = visible.get(index);
			String tag = "series.episode." + index;
			// Watch state comes from EpisodeProgress first; if that is null, the first saved entry
			// with the same number and group supplies position, completion and id, with duration
			// 0.
			EpisodeProgress.Watch mark = progress.read(entry, group, selected, savedHashes);
			if (mark == null) {
				for (LibraryStore.Entry item : saved) if (item.wantedEpisode == selected && EpisodeProgress.group(item).equals(group)) {
					mark = new EpisodeProgress.Watch(item.position, 0, item.completed, item.videoId);
					break;
				}
			}
			LinearLayout card = CinemaUi.column(activity); CinemaUi.focus(card, false); CinemaUi.pad(card, 14, 10); card.setTag(tag); card.setId(View.generateViewId());
			LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(0, CinemaUi.dp(activity, 78), 1);
			cellLayout.setMargins(CinemaUi.dp(activity, 5), CinemaUi.dp(activity, 5), CinemaUi.dp(activity, 5), CinemaUi.dp(activity, 5));
			row.addView(card, cellLayout);
			TextView label = text(card, "第 " + selected + " 集" + (added.contains(group + ":" + selected) ? " · 新" : ""), 21, 0xFFF5F5F7);
			label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); label.setSingleLine(true);
			String badge = "未观看";
			// Completed beats a partial position; a zero position keeps "未观看".
			if (mark != null) badge = mark.completed ? "已看完" : mark.position > 0 ? "已看 " + ResumePoint.time(mark.position) : badge;
			// "已保存" appears only when the watch record carries an id that OfflineFlow accepts.
			TextView detail = text(card, badge + "  ·  " + (mark != null && OfflineFlow.validId(mark.file) ? "已保存" : "待播放"), 14, 0xFFB0B1BC);
			// Overrides the size set by text with the stored font_scale preference times 14.
			detail.setTextSize(activity.getSharedPreferences("cinema_settings", Activity.MODE_PRIVATE).getFloat("font_scale", 1f) * 14f);
			detail.setSingleLine(true);
			detail.setEllipsize(TextUtils.TruncateAt.END);
			CinemaUi.gap(card, 8);
			ProgressBar line = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); line.setMax(1000);
			// Progress in thousandths, e.g. position 600 of duration 2400 gives 250; capped at
			// 1000, completed forces 1000, and unknown duration gives 0.
			int progressValue = mark == null ? 0 : mark.completed ? 1000 : mark.duration > 0 ? (int) Math.min(1000L, mark.position * 1000L / mark.duration) : 0;
			line.setProgress(progressValue); line.setProgressTintList(ColorStateList.valueOf(0xFFC8D8F0));
			card.addView(line, new LinearLayout.LayoutParams(-1, CinemaUi.dp(activity, 3)));
			card.setContentDescription("第" + selected + "集，" + badge);
			card.setOnClickListener(view -> host.play(group, selected));
			// Focus swaps text colours for contrast on the highlighted card and asks the host to
			// capture.
			card.setOnFocusChangeListener((view, on) -> { CinemaUi.focusEffect(view, on); label.setTextColor(on ? 0xFF090A0D : 0xFFF5F5F7); detail.setTextColor(on ? 0xFF454A55 : 0xFFB0B1BC); if (on) host.capture(); });
		}
		// Pads the last row with invisible weighted views so a partial row keeps the same cell
		// widths.
		if (row != null) while (row.getChildCount() < EpisodeGrid.COLUMNS) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
		if (visible.isEmpty()) text(content, "暂时没有可播集数，可以检查更新。", 22, 0xFFB0B1BC);
		focus(focused);
		// Records card count, page and total through DeviceRun.
		DeviceRun.number("historyEpisodeCards", visible.size());
		DeviceRun.number("historyEpisodePage", page); DeviceRun.number("historyEpisodeTotal", numbers.size());
		host.capture();
	}

	private Button button(LinearLayout parent, String label, String tag, boolean primary, Runnable click, int width, int height) {
		Button item = primary ? CinemaUi.button(activity, label, true, view -> click.run()) : CinemaUi.tab(activity, label, false, view -> click.run());
		item.setTag(tag); item.setMinHeight(0); item.setMinimumHeight(0); item.setTextSize(CinemaUi.font(activity, 18)); CinemaUi.pad(item, 14, 6);
		// Negative widths such as WRAP_CONTENT pass through unchanged; positive widths are treated
		// as dp.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width < 0 ? width : CinemaUi.dp(activity, width), CinemaUi.dp(activity, height));
		layout.rightMargin = CinemaUi.dp(activity, 12); parent.addView(item, layout); return item;
	}

	private TextView text(LinearLayout parent, String value, int size, int color) {
		TextView item = CinemaUi.text(activity, value, size, color); parent.addView(item); return item;
	}

	private String focused() {
		// An untagged focused view yields "null", which matches no view and leaves focus alone.
		View view = activity.getCurrentFocus(); return view == null ? "" : String.valueOf(view.getTag());
	}

	private void focus(String tag) {
		// Tags not present after a rebuild are ignored.
		View view = content.findViewWithTag(tag); if (view != null) view.requestFocus();
	}
}
