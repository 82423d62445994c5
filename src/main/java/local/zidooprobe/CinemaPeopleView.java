/*
 * Builds a person's works screen: a title, movie and TV tabs with counts, then either a loading or
 * failure message or a six-column grid of poster cards for the selected type, limited to visible
 * cards with a "show more" button. All state comes from the constructor arguments and nothing here
 * changes it later. Views carry tag strings ("person.movies", "person.tv", "person.work.N",
 * "person.more", "person.retry"), and route() maps the focused tag and a key L, R, U or D to the
 * tag that should take focus next. Clicks are passed to Host.
 */
package local.zidooprobe;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class CinemaPeopleView extends LinearLayout {
  interface Host {
    void select(boolean series);
    void search(CinemaMetadata.Work work);
    void more();
    void retry();
  }

  /**
   * columns and count stay 0 when the loading or failure branch returns early, which route()
   * relies on.
   */
  private final boolean series;
  private int columns;
  private int count;
  private boolean more;

  CinemaPeopleView(Context context, CinemaMetadata.Person person,
                   List<CinemaMetadata.Work> works, boolean series,
                   int visible, boolean loading, boolean failed,
                   Host host) {
    super(context);
    setOrientation(VERTICAL);
    setClipChildren(false); setClipToPadding(false);
    this.series = series;
    CinemaUi.title(this, person.name, "出演作品");

    LinearLayout tabs = CinemaUi.row(context);
    addView(tabs);
    int movieCount = 0, seriesCount = 0;
    for (CinemaMetadata.Work work : works) {
      if (work.series) seriesCount++; else movieCount++;
    }
    // Counts appear only once works exist, e.g. "电影 · 3"; each tab count includes all works of
    // that type, not just the visible ones.
    View movie = CinemaUi.tab(context, "电影" + (works.isEmpty()
        ? "" : " · " + movieCount), !series,
        ignored -> host.select(false));
    movie.setTag("person.movies");
    tabs.addView(movie);
    View tv = CinemaUi.tab(context, "剧集" + (works.isEmpty()
        ? "" : " · " + seriesCount), series,
        ignored -> host.select(true));
    tv.setTag("person.tv");
    LinearLayout.LayoutParams param = new LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    param.leftMargin = CinemaUi.dp(context, 12);
    tabs.addView(tv, param);
    CinemaUi.gap(this, 20);

    if (loading || failed) {
      // When both flags are set the failure text wins, and only the failure state adds a retry
      // button.
      addView(CinemaUi.text(context, failed
          ? "演员作品暂未加载，请稍后重试。" : "正在加载出演作品…", 20,
          0xffb0b1bc));
      if (failed) {
        CinemaUi.append(this, "重试", false,
            ignored -> host.retry()).setTag("person.retry");
      }
      return;
    }
    ArrayList<CinemaMetadata.Work> filtered = new ArrayList<>();
    for (CinemaMetadata.Work work : works) {
      if (work.series == series) filtered.add(work);
    }
    // Example: visible 12 with 20 matching works gives count 12 and more true.
    count = Math.min(visible, filtered.size());
    more = count < filtered.size();
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // Width in dp minus 88. Example: a 960 dp screen gives 872, cards of (872 - 60) / 6 = 135 dp
    // and posters of (135 - 12) * 3 / 2 = 184 dp.
    int contentWidth = (int) (metrics.widthPixels / metrics.density) - 88;
    columns = 6;
    int gap = 12;
    int cardWidth = (contentWidth - gap * (columns - 1)) / columns;
    // The card's 6dp padding on each side narrows the poster.
    int posterHeight = (cardWidth - 12) * 3 / 2;
    if (count == 0) addView(CinemaUi.text(context, "暂未收录这类出演作品",
        20, 0xffb0b1bc));
    LinearLayout currentRow = null;
    for (int index = 0; index < count; index++) {
      // A new row starts every six cards; currentRow is always set on index 0 before first use.
      if (index % columns == 0) {
        currentRow = CinemaUi.row(context);
        currentRow.setGravity(Gravity.TOP);
        addView(currentRow);
      }
      CinemaMetadata.Work work = filtered.get(index);
      LinearLayout card = CinemaUi.column(context);
      CinemaUi.pad(card, 6, 6);
      CinemaUi.posterFocus(card);
      card.setTag("person.work." + index);
      card.setContentDescription(work.title + " " + work.year + "，搜索片源");
      card.setOnClickListener(ignored -> host.search(work));
      LinearLayout.LayoutParams cardParam = new LayoutParams(
          CinemaUi.dp(context, cardWidth),
          LayoutParams.WRAP_CONTENT);
      // The last column has no right margin, so six cards and five gaps fill the content width.
      cardParam.rightMargin = index % columns == columns - 1
          ? 0 : CinemaUi.dp(context, gap);
      cardParam.bottomMargin = CinemaUi.dp(context, 16);
      currentRow.addView(card, cardParam);
      FrameLayout poster = new FrameLayout(context);
      poster.setBackground(CinemaUi.panel(context, 0xff15161c, 10));
      poster.setClipToOutline(true);
      card.addView(poster, new LayoutParams(LayoutParams.MATCH_PARENT,
          CinemaUi.dp(context, posterHeight)));
      // The title sits under the image as a placeholder; the image is added after it and draws on
      // top once a poster loads.
      TextView initial = CinemaUi.text(context, work.title, 18, 0xffb0b1bc);
      initial.setGravity(Gravity.CENTER); CinemaUi.pad(initial, 8, 10);
      poster.addView(initial, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      ImageView image = new ImageView(context);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      poster.addView(image, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      // Without a poster URL the placeholder title stays visible.
      if (!work.poster.isEmpty()) PosterCache.load(image, work.poster);
      TextView year = CinemaUi.text(context, work.year, 16, 0xfff5f5f7);
      CinemaUi.pad(year, 8, 8);
      // Dark at the bottom and fading upward so the year stays readable over any poster.
      year.setBackground(new GradientDrawable(
          GradientDrawable.Orientation.BOTTOM_TOP,
          new int[] { 0xe6090a0d, 0x00090a0d }));
      poster.addView(year, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
          LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
      TextView label = CinemaUi.text(context, work.title, 20, 0xfff5f5f7);
      label.setLines(2); label.setEllipsize(TextUtils.TruncateAt.END);
      CinemaUi.pad(label, 2, 10); card.addView(label);
    }
    if (more) CinemaUi.append(this, "显示更多作品", false,
        ignored -> host.more()).setTag("person.more");
  }

  String route(String focus, String key) {
    String mode = series ? "person.tv" : "person.movies";
    // L and R jump to a fixed tab; D goes to the first card, else to retry, else focus stays.
    if (focus.equals("person.movies") || focus.equals("person.tv")) {
      if (key.equals("L")) return "person.movies";
      if (key.equals("R")) return "person.tv";
      if (key.equals("D")) return count > 0 ? "person.work.0"
          : findViewWithTag("person.retry") != null ? "person.retry" : focus;
      return focus;
    }
    if (focus.equals("person.more") || focus.equals("person.retry")) {
      // Up from more or retry returns to the last card, or to the active tab when there are none.
      if (key.equals("U")) return count > 0 ? "person.work."
          + (count - 1) : mode;
      return focus;
    }
    if (!focus.startsWith("person.work.")) return mode;
    try {
      // 12 is the length of "person.work."; a non-numeric suffix is caught below and sends focus
      // to the active tab.
      int index = Integer.parseInt(focus.substring(12));
      // Up from the first row goes to the active tab, otherwise one row up, e.g. index 8 goes to
      // 2.
      if (key.equals("U")) return index < columns ? mode
          : "person.work." + (index - columns);
      if (key.equals("D")) {
        int next = PosterGrid.down(index, count, columns);
        // When PosterGrid.down gives back the same index, focus moves to more if it exists or
        // stays put.
        return next == index ? more ? "person.more" : focus
            : "person.work." + next;
      }
      // Left and right move by one across row ends, e.g. 6 to 5, clamped to the first and last
      // cards.
      if (key.equals("L")) return "person.work."
          + Math.max(0, index - 1);
      if (key.equals("R")) return "person.work."
          + Math.min(count - 1, index + 1);
    } catch (Exception e) { return mode; }
    return mode;
  }
}
