/*
 * Draws a rounded card with artwork on the right under two gradient layers and a text column
 * (eyebrow, title, facts, story) in small, large or featured variants. The variant changes text
 * sizes, padding and line limits, and featured overrides the other settings. onMeasure sets the
 * artwork and text widths as fractions of the measured width on every pass. bind sets the texts
 * and remembers the poster URL that artwork later loads with. Once a swipe listener is set, the
 * card takes over touch handling and tells horizontal swipes from taps.
 */
package local.zidooprobe;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class CinemaHero extends FrameLayout {
    private final ImageView artwork;
    private final LinearLayout words;
    final TextView eyebrow;
    final TextView title;
    final TextView facts;
    final TextView story;
    private final boolean large;
    private final boolean featured;
    /**
     * Last URL passed to bind, or "" when none; artwork loads with it.
     */
    private String poster = "";
    /**
     * Position of the last ACTION_DOWN; swiping turns true once a move passes the swipe threshold.
     */
    private float downX, downY;
    private boolean swiping;
    private IntConsumer swipe;

    CinemaHero(Context c, boolean large) { this(c, large, false); }
    CinemaHero(Context c, boolean large, boolean featured) {
        super(c);
        this.large = large;
        this.featured = featured;
        setBackground(CinemaUi.panel(c, 0xFF15161C, 20));
        setClipToOutline(true);
        artwork = new ImageView(c);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        artwork.setAlpha(.78f);
        addView(artwork, new LayoutParams(-1, -1));
        View scrim = new View(c);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF111217, 0xF2111217, 0x35111217}));
        addView(scrim, new LayoutParams(-1, -1));
        View base = new View(c);
        base.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x00090A0D, 0x35090A0D, 0xE0090A0D}));
        addView(base, new LayoutParams(-1, -1));
        words = CinemaUi.column(c);
        CinemaUi.pad(words, large ? 34 : 28, large ? 30 : 12);
        words.setGravity(Gravity.CENTER_VERTICAL);
        addView(words, new LayoutParams(-1, -1));
        eyebrow = CinemaUi.text(c, large ? "深空影院 · 影片" : "为今晚精选", 18, 0xFFC8D8F0);
        eyebrow.setLetterSpacing(.10f);
        words.addView(eyebrow);
        CinemaUi.gap(words, large ? 14 : 8);
        title = CinemaUi.text(c, "好电影，值得大屏幕。", large ? 44 : 36, 0xFFF5F5F7);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setMaxLines(large ? 2 : 1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        words.addView(title);
        CinemaUi.gap(words, large ? 12 : 7);
        facts = CinemaUi.text(c, "", 20, 0xFFB0B1BC);
        facts.setMaxLines(large ? 2 : 1);
        facts.setEllipsize(TextUtils.TruncateAt.END);
        words.addView(facts);
        CinemaUi.gap(words, large ? 18 : 8);
        story = CinemaUi.text(c, "", 21, 0xFFF5F5F7);
        story.setLineSpacing(CinemaUi.dp(c, 3), 1);
        story.setMaxLines(large ? 3 : 1);
        story.setEllipsize(TextUtils.TruncateAt.END);
        words.addView(story);
        if (featured) {
            words.setGravity(Gravity.BOTTOM);
            title.setTextSize(CinemaUi.font(c, 40));
            title.setMaxLines(1);
            facts.setTextSize(CinemaUi.font(c, 19));
            facts.setMaxLines(1);
            story.setTextSize(CinemaUi.font(c, 20));
            story.setMaxLines(2);
        }
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        artwork.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        FrameLayout.LayoutParams image = (FrameLayout.LayoutParams)artwork.getLayoutParams();
        // Width 1200 gives right-aligned artwork of 792 px (66%) and a text column of 828, 864 or
        // 936 px for small, large or featured. Featured artwork spans the full width.
        image.width = (int)(width * (featured ? 1f : .66f));
        image.gravity = Gravity.RIGHT;
        FrameLayout.LayoutParams content = (FrameLayout.LayoutParams)words.getLayoutParams();
        content.width = (int)(width * (featured ? .78f : large ? .72f : .69f));
        super.onMeasure(widthSpec, heightSpec);
    }
    /**
     * Uses the poster stored by bind, so bind should come first.
     */
    void artwork(MagnetSearch.Result result) { ArtworkRepository.load(artwork, result, poster, true, large); }
    void bind(String name, String url, String data, String overview, String marker) {
        title.setText(name);
        facts.setText(data);
        // HTML bullet entities in the overview are shown as a middle dot.
        story.setText(overview.replace("&bull;", "·").replace("&#8226;", "·"));
        eyebrow.setText(marker);
        String image = url == null ? "" : url;
        // Artwork is cleared only when the URL changes, so rebinding the same URL keeps the loaded
        // image. The tag is cleared along with the drawable.
        if (!image.equals(poster)) {
            poster = image;
            artwork.setImageDrawable(null);
            artwork.setTag(null);
        }
    }
    LinearLayout content() { return words; }
    void swipe(IntConsumer listener) { swipe = listener; }
    private void beginSwipe(MotionEvent event) { downX = event.getX(); downY = event.getY(); swiping = false; }
    private boolean horizontalSwipe(MotionEvent event) {
        // A move of 60 dp across and 30 dp down counts as a swipe, since 60 > 38 and 60 > 45. With
        // 45 dp down it does not, since 60 < 67.5.
        return Math.abs(event.getX() - downX) > CinemaUi.dp(getContext(), 38) && Math.abs(event.getX() - downX) > Math.abs(event.getY() - downY) * 1.5;
    }
    private void captureSwipe() {
        swiping = true;
        // Stops the parent from intercepting the rest of this gesture, for example to scroll.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without a swipe listener the hero handles touches as a plain view.
        if (swipe == null) return super.onInterceptTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) beginSwipe(event);
        // Returning true takes the gesture away from the child views once it turns into a
        // horizontal swipe.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && horizontalSwipe(event)) { captureSwipe(); return true; }
        return false;
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (swipe == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            // Consuming the down event is needed to receive the move and up events that follow.
            case MotionEvent.ACTION_DOWN: beginSwipe(event); return true;
            case MotionEvent.ACTION_MOVE:
                if (horizontalSwipe(event)) captureSwipe();
                return true;
            case MotionEvent.ACTION_UP:
                // A leftward swipe reports 1 and a rightward swipe reports -1. A gesture that
                // never passed the threshold is treated as a click.
                if (swiping) swipe.accept(event.getX() < downX ? 1 : -1);
                else performClick();
                swiping = false;
                // Hands interception back to the parent so later gestures reach it normally.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default: return true;
        }
    }
}
