/*
 * Builds a full-screen detail page for one film: a cropped backdrop under two dark gradient
 * layers, a text column (kind, title, facts, quality groups, synopsis) with play and quality
 * buttons, and a horizontally scrolling row of cast cards. The constructor lays everything out
 * once and then fills the text from the initial detail through source. Later calls to presentation
 * or source swap in metadata or resources, and both rebuild the words through updateWords. Button
 * and card clicks go to the Host, and focus moves are delegated to CinemaDetailFocus together with
 * the current cast count.
 */
package local.zidooprobe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

final class CinemaDetailView extends FrameLayout {
    private final ImageView backdrop;
    private final TextView facts, synopsis, quality, castState;
    private final LinearLayout cast;
    private final Host host;
    private final DiscoverySource.Film film;
    private CinemaMetadata.Presentation presentation;
    private DiscoverySource.Detail source;
    /**
     * Horizontal inset in dp shared by the text column, cast heading, cast status line and cast
     * scroller padding.
     */
    private final int side = 48;
    /**
     * Number of cast cards now in the row; route hands it to the focus logic, so it is reset each
     * time presentation rebuilds the row.
     */
    private int castCount;

    CinemaDetailView(Context c, DiscoverySource.Film film, DiscoverySource.Detail detail, String label, Host host) {
        super(c);
        this.host = host;
        this.film = film;
        source = detail;
        setBackgroundColor(0xFF090A0D);
        setClipChildren(false);
        setClipToPadding(false);
        // Screen size converted from pixels to dp. For 1920x1080 px at density 2 this gives width
        // 960 and height 540. Height never drops below 510 dp, so the backdrop and both gradient
        // layers cover at least that much.
        int width = (int)(c.getResources().getDisplayMetrics().widthPixels / c.getResources().getDisplayMetrics().density);
        int height = Math.max(510, (int)(c.getResources().getDisplayMetrics().heightPixels / c.getResources().getDisplayMetrics().density));
        backdrop = new ImageView(c);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setCropToPadding(true);
        addView(backdrop, new LayoutParams(-1, CinemaUi.dp(c, height)));
        View scrim = new View(c);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xF9090A0D, 0xBB090A0D, 0x24090A0D, 0x16090A0D}));
        addView(scrim, new LayoutParams(-1, CinemaUi.dp(c, height)));
        View base = new View(c) {
            final Paint paint = new Paint();
            @Override protected void onDraw(Canvas canvas) {
                // The shader is rebuilt on every draw so it follows the view's current height. It
                // is clear above 45% of the height. The 0.7 stop lands at 0.45 + 0.7 × 0.55 ≈
                // 83.5% of the height, and the bottom edge is fully opaque.
                paint.setShader(new LinearGradient(0, getHeight() * .45f, 0, getHeight(), new int[]{0x00090A0D, 0xD9090A0D, 0xFF090A0D}, new float[]{0f, .7f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }
        };
        addView(base, new LayoutParams(-1, CinemaUi.dp(c, height)));
        LinearLayout col = CinemaUi.column(c);
        addView(col, new LayoutParams(-1, -2));
        CinemaUi.gap(col, 70);
        LinearLayout text = CinemaUi.column(c);
        CinemaUi.pad(text, side, 0);
        // The text column is 57% of the screen width in dp but at least 560. On a 960 dp screen,
        // 547 is raised to 560.
        col.addView(text, new LinearLayout.LayoutParams(CinemaUi.dp(c, Math.max(560, Math.round(width * .57f))), -2));
        text.addView(CinemaUi.text(c, ResourceMatch.series(film.movie) ? "剧集" : "电影", 18, 0xFFB0B1BC));
        CinemaUi.gap(text, 12);
        TextView title = CinemaUi.text(c, film.movie.title, 46, 0xFFF5F5F7);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        CinemaUi.gap(text, 16);
        facts = CinemaUi.text(c, "", 19, 0xFFB0B1BC);
        facts.setMaxLines(2);
        text.addView(facts);
        quality = CinemaUi.text(c, "", 17, 0xFFF5F5F7);
        CinemaUi.pad(quality, 0, 12);
        text.addView(quality);
        synopsis = CinemaUi.text(c, "", 21, 0xFFD9DBE2);
        synopsis.setLineSpacing(CinemaUi.dp(c, 5), 1);
        synopsis.setMinLines(3);
        synopsis.setMaxLines(4);
        synopsis.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(synopsis);
        CinemaUi.gap(text, 24);
        LinearLayout actions = CinemaUi.row(c);
        text.addView(actions);
        View play = CinemaUi.button(c, label, true, v -> host.play());
        play.setTag("discovery.play");
        View versions = CinemaUi.button(c, "选择清晰度", false, v -> host.quality());
        versions.setTag("discovery.versions");
        actions.addView(play, new LinearLayout.LayoutParams(-2, CinemaUi.dp(c, 56)));
        LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(-2, CinemaUi.dp(c, 56));
        vl.leftMargin = CinemaUi.dp(c, 12);
        actions.addView(versions, vl);
        CinemaUi.gap(col, 38);
        TextView castTitle = CinemaUi.text(c, "主要演员", 25, 0xFFF5F5F7);
        castTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        CinemaUi.pad(castTitle, side, 0);
        col.addView(castTitle);
        castState = CinemaUi.text(c, "正在加载演员资料…", 17, 0xFFB0B1BC);
        CinemaUi.pad(castState, side, 14);
        col.addView(castState);
        HorizontalScrollView scroll = new HorizontalScrollView(c);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setClipChildren(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Left padding is side minus 8 dp, and each cast card gets 8 dp of padding of its own.
        scroll.setPadding(CinemaUi.dp(c, side - 8), CinemaUi.dp(c, 14), CinemaUi.dp(c, side), CinemaUi.dp(c, 20));
        col.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        cast = CinemaUi.row(c);
        cast.setGravity(Gravity.TOP);
        scroll.addView(cast, new FrameLayout.LayoutParams(-2, -2));
        // Fills facts, synopsis and quality from the initial detail. The cast status keeps its
        // loading text until presentation is called.
        source(source);
        ArtworkRepository.load(backdrop, film.movie, "", true, true);
    }
    /**
     * Walks the view tree depth-first and hands every ImageView to ArtworkRepository.release;
     * other leaf views are skipped.
     */
    static void releaseArtwork(View view) {
        if (view instanceof ImageView) ArtworkRepository.release((ImageView)view);
        else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) releaseArtwork(group.getChildAt(i));
        }
    }
    /**
     * The two sources rank differently. Facts prefer the presentation and fall back to the
     * detail's facts, or to the film's year when there is no detail. The synopsis prefers the
     * detail and falls back to the presentation overview, then to a placeholder.
     */
    private void updateWords() {
        String meta = presentation == null ? "" : presentation.facts;
        if (meta.isEmpty()) meta = source == null ? DiscoverySource.year(film.movie.detail) : source.facts();
        facts.setText(meta);
        String story = source == null ? "" : source.synopsis;
        if (story.isEmpty() && presentation != null) story = presentation.overview;
        synopsis.setText(story.isEmpty() ? "影片简介暂未提供" : story);
        // Quality groups in GROUPS order that have at least one playable resource.
        Set<String> qualities = new LinkedHashSet<>();
        // The outer loop keeps the GROUPS order, and the break stops at the first matching
        // resource, so each group is added once. Title and detail are joined with a space before
        // being checked.
        if (source != null) for (String q : ResourceQuality.GROUPS) for (MagnetSearch.Result candidate : source.resources) if (ResourceQuality.playable(candidate.title + " " + candidate.detail) && ResourceQuality.group(candidate.title + " " + candidate.detail).equals(q)) { qualities.add(q); break; }
        quality.setText(String.join("   ·   ", qualities));
        // Hidden when no group matched, so an empty line does not leave a padded gap.
        quality.setVisibility(qualities.isEmpty() ? GONE : VISIBLE);
    }
    /**
     * A null presentation clears the cast row, sets the count to 0 and shows the no-cast message.
     */
    void presentation(CinemaMetadata.Presentation p) {
        presentation = p;
        updateWords();
        cast.removeAllViews();
        castCount = p == null ? 0 : p.cast.size();
        castState.setText(castCount == 0 ? "暂无演员资料" : "");
        castState.setVisibility(castCount == 0 ? VISIBLE : GONE);
        // Requests the full-size image by swapping the "/w1280/" path segment for "/original/" and
        // passes the stored URL as the second argument. If the segment is absent, both arguments
        // are the same.
        if (p != null && !p.backdrop.isEmpty()) PosterCache.load(backdrop, p.backdrop.replace("/w1280/", "/original/"), p.backdrop);
        if (p != null) for (int i = 0; i < p.cast.size(); i++) {
            CinemaMetadata.Person person = p.cast.get(i);
            LinearLayout card = CinemaUi.column(getContext());
            CinemaUi.pad(card, 8, 8);
            CinemaUi.posterFocus(card);
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            // The card index in the tag identifies each card by its position in the cast list.
            card.setTag("cast." + i);
            card.setContentDescription(person.name + "，查看出演作品");
            card.setOnClickListener(v -> host.actor(person));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(CinemaUi.dp(getContext(), 144), -2);
            lp.rightMargin = CinemaUi.dp(getContext(), 16);
            cast.addView(card, lp);
            FrameLayout portrait = new FrameLayout(getContext());
            portrait.setBackground(CinemaUi.panel(getContext(), 0xFF272C35, 64));
            portrait.setClipToOutline(true);
            card.addView(portrait, new LinearLayout.LayoutParams(CinemaUi.dp(getContext(), 128), CinemaUi.dp(getContext(), 128)));
            // The first character of the name fills the round portrait. The ImageView added after
            // it sits on top and covers it once a portrait loads.
            TextView face = CinemaUi.text(getContext(), person.name.substring(0, 1), 32, 0xFFB0B1BC);
            face.setGravity(Gravity.CENTER);
            portrait.addView(face, new FrameLayout.LayoutParams(-1, -1));
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            portrait.addView(image, new FrameLayout.LayoutParams(-1, -1));
            if (!person.portrait.isEmpty()) PosterCache.load(image, person.portrait);
            TextView name = CinemaUi.text(getContext(), person.name, 18, 0xFFF5F5F7);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(2);
            name.setMinLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            CinemaUi.pad(name, 0, 10);
            card.addView(name, new LinearLayout.LayoutParams(-1, -2));
        }
        // The host is told only after the row has been fully rebuilt and castCount updated.
        host.capture();
    }
    void source(DiscoverySource.Detail detail) { source = detail; updateWords(); }
    /**
     * Delegates with the current castCount, so routes reflect the most recent presentation call.
     */
    String route(String id, String direction) { return CinemaDetailFocus.route(id, direction, castCount); }
    interface Host { void capture(); void play(); void quality(); void actor(CinemaMetadata.Person person); }
}
