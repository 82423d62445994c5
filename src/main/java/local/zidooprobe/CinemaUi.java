/*
 * Builds the dark TV screens in code. Size helpers turn dp and scaled sp into pixels. Factories
 * make text, rows, columns, scroll areas, panels and buttons. Every focusable view passes through
 * focusable, which gives it a state-list background and focusEffect as its focus listener. A
 * caller that sets its own focus listener replaces focusEffect and must call it itself, as the
 * hub's play buttons and settings rows do.
 */
package local.zidooprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Static view helpers for the dark cinema screens. Sizes are in dp, text sizes in sp multiplied by
 * the saved font scale. Focusable views show focus twice: a state background (light fill with dark
 * text) and focusEffect's scale and lift.
 */
final class CinemaUi {
    /**
     * StateListDrawable and ColorStateList use the first state set the view satisfies, so the
     * order of addState calls below decides the look when a view is both focused and selected.
     */
    private static final int FOCUSED = android.R.attr.state_focused, PRESSED = android.R.attr.state_pressed, SELECTED = android.R.attr.state_selected;
    private CinemaUi() { }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(c, 5) is 7.5, which rounds to 8.
     */
    static int dp(Context c, float value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }
    /** sp times cinema_settings/font_scale, a float where 1 is normal size. */
    static float font(Context c, int sp) { return sp * c.getSharedPreferences("cinema_settings", Context.MODE_PRIVATE).getFloat("font_scale", 1f); }
    static TextView text(Context c, String value, int sp, int color) {
        // setTextSize with one argument takes sp, so the saved font scale applies on top of the
        // system font scale.
        TextView view = new TextView(c); view.setText(value); view.setTextSize(font(c, sp)); view.setTextColor(color); return view;
    }
    static void pad(View view, int horizontal, int vertical) {
        // Arguments are in dp; left equals right and top equals bottom.
        int h = dp(view.getContext(), horizontal), v = dp(view.getContext(), vertical); view.setPadding(h, v, h, v);
    }
    /** An empty square spacer, so it works as a gap in either orientation. */
    static void gap(ViewGroup parent, int size) { int px = dp(parent.getContext(), size); parent.addView(new View(parent.getContext()), new ViewGroup.LayoutParams(px, px)); }
    // Children may draw past their box while focusEffect scales them.
    static LinearLayout row(Context c) { LinearLayout row = column(c); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); return row; }
    static LinearLayout column(Context c) {
        // row() is built from this method, so rows also leave their children and padding
        // unclipped.
        LinearLayout column = new LinearLayout(c); column.setOrientation(LinearLayout.VERTICAL); column.setClipChildren(false); column.setClipToPadding(false); return column;
    }
    /** A vertical scroll area that keeps what it scrolls inside its own box, which a column parent (not clipping) does not. */
    static ScrollView scroll(Context c) {
        return new ScrollView(c) { @Override protected void dispatchDraw(Canvas canvas) {
            // During dispatchDraw the canvas is already offset by the scroll position, so the
            // visible box starts at (scrollX, scrollY). Without this clip, the non-clipping
            // columns inside would draw scrolled-away children outside the viewport.
            canvas.save(); canvas.clipRect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight()); super.dispatchDraw(canvas); canvas.restore(); } };
    }
    /**
     * radius is in dp and color is ARGB; every background in these screens is one of these rounded
     * rectangles.
     */
    static GradientDrawable panel(Context c, int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(c, radius)); return d; }

    static Button button(Context c, String label, boolean primary, View.OnClickListener click) {
        Button b = style(new Button(c), primary, false); b.setText(label); b.setOnClickListener(click); return b;
    }
    /** Like a normal button, but the view's selected state (set here or later) shows an outline. */
    static Button tab(Context c, String label, boolean selected, View.OnClickListener click) {
        // Passing tab=true adds the selected outline state and the dimmer resting text colour in
        // style.
        Button b = style(new Button(c), false, true); b.setText(label); b.setOnClickListener(click); b.setSelected(selected); return b;
    }
    /** A full-width button added at the end of a column. */
    static Button append(LinearLayout parent, String label, boolean primary, View.OnClickListener click) {
        Button b = button(parent.getContext(), label, primary, click);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; 5 dp above and below keeps stacked buttons
        // apart.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.topMargin = p.bottomMargin = dp(parent.getContext(), 5);
        parent.addView(b, p); return b;
    }
    static void section(LinearLayout parent, String label) {
        Context c = parent.getContext(); TextView view = text(c, label, 26, 0xFFF5F5F7);
        // The taller top padding (26 dp against 10) separates a section heading from the content
        // before it.
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); view.setPadding(dp(c, 4), dp(c, 26), dp(c, 4), dp(c, 10)); parent.addView(view);
    }
    static void title(LinearLayout parent, String title, String subtitle) {
        Context c = parent.getContext(); TextView main = text(c, title, 40, 0xFFF5F5F7);
        // One ellipsized line keeps a long film title from pushing the subtitle down.
        main.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); main.setMaxLines(1); main.setEllipsize(TextUtils.TruncateAt.END);
        parent.addView(main); gap(parent, 6); parent.addView(text(c, subtitle, 20, 0xFFB0B1BC)); gap(parent, 18);
    }

    /** Makes a row or card D-pad focusable with a filled background; primary rests in the accent colour. */
    static void focus(View view, boolean primary) { focusable(view, states(view.getContext(), primary, false)); }
    /** For poster cards: nothing at rest, a light ring round the card when focused. */
    static void posterFocus(View view) {
        // Only the focused state gets a drawable, so an unfocused card draws no background at all.
        // The ring is a dark fill with a 3 dp light stroke.
        Context c = view.getContext(); GradientDrawable ring = panel(c, 0xFF20232B, 14); ring.setStroke(dp(c, 3), 0xFFF5F5F7);
        StateListDrawable states = new StateListDrawable(); states.addState(new int[]{FOCUSED}, ring); focusable(view, states);
    }
    /** Scale and lift; wide rows grow less so they stay inside their list. */
    static void focusEffect(View view, boolean focused) {
        // With density 2 the threshold is 960 px: a 1200 px settings row grows to 1.02 (24 px
        // wider), and a 300 px poster card grows to 1.06 (18 px wider). getWidth is 0 before
        // layout, so a view focused before it is measured takes the larger scale.
        Context c = view.getContext(); float scale = !focused ? 1f : view.getWidth() > dp(c, 480) ? 1.02f : 1.06f;
        // translationZ raises the focused view's elevation, so it draws above its neighbours while
        // scaled. The same 140 ms animation runs back to rest on focus loss.
        view.animate().scaleX(scale).scaleY(scale).translationZ(focused ? dp(c, 8) : 0).setDuration(140).start();
    }

    /** Shows the dialog (callers never call show), then gives it the dark panel and focusable buttons. */
    static void dialog(AlertDialog dialog) {
        // show must come first: the dialog's buttons, message and list views exist only after its
        // content is created, and getButton returns null before that.
        dialog.show(); Context c = dialog.getContext(); dialog.getWindow().setBackgroundDrawable(panel(c, 0xFF15161C, 18));
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            // A null button is one the builder never set, so it is skipped.
            Button b = dialog.getButton(which); if (b == null) continue;
            // Only the positive button rests in the accent colour.
            style(b, which == AlertDialog.BUTTON_POSITIVE, false);
            if (b.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) ((ViewGroup.MarginLayoutParams) b.getLayoutParams()).leftMargin = dp(c, 10);
        }
        TextView message = dialog.findViewById(android.R.id.message); if (message != null) message.setTextSize(font(c, 20));
        // The selector gives the focused item of a list dialog a blue rounded fill.
        ListView list = dialog.getListView(); if (list != null) list.setSelector(panel(c, 0xFF3A4F7A, 10));
        OfflineHealth.track(dialog);
    }
    /** Call before setContentView. */
    static void fullscreen(Activity activity) {
        // requestWindowFeature fails once content has been added, which is why this must run
        // before setContentView.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private static Button style(Button b, boolean primary, boolean tab) {
        // Removing the state list animator drops the platform button's own press elevation, so
        // focusEffect's translationZ is the only elevation change.
        b.setAllCaps(false); b.setStateListAnimator(null); b.setTextSize(font(b.getContext(), 20));
        focusable(b, states(b.getContext(), primary, tab));
        // Dark text on the light focused fill; unselected tabs stay dimmer than buttons.
        b.setTextColor(new ColorStateList(new int[][]{{FOCUSED}, {PRESSED}, {SELECTED}, {}}, new int[]{0xFF090A0D, 0xFF090A0D, 0xFFF5F5F7, tab ? 0xFFB0B1BC : 0xFFF5F5F7}));
        pad(b, 22, 10); return b;
    }
    private static void focusable(View view, Drawable background) {
        // This listener is the only place focusEffect is attached; a later
        // setOnFocusChangeListener on the view replaces it.
        view.setFocusable(true); view.setClickable(true); view.setBackground(background); view.setOnFocusChangeListener(CinemaUi::focusEffect);
    }
    private static StateListDrawable states(Context c, boolean primary, boolean tab) {
        StateListDrawable states = new StateListDrawable();
        // The focused fill is added before the tab's selected outline, so a focused, selected tab
        // shows the light fill, not the outline.
        states.addState(new int[]{FOCUSED}, panel(c, 0xFFF5F5F7, 12)); states.addState(new int[]{PRESSED}, panel(c, 0xFFD9DBE2, 12));
        if (tab) { GradientDrawable on = panel(c, 0xFF2A3448, 12); on.setStroke(dp(c, 2), 0xFFC8D8F0); states.addState(new int[]{SELECTED}, on); }
        // The empty state set matches every state, so it must be added last as the resting
        // background.
        states.addState(new int[0], panel(c, primary ? 0xFF2F6FEB : 0xFF23252D, 12)); return states;
    }
}
