/*
 * Shows a full-screen dialog while a title prepares for playback: poster and backdrop artwork,
 * title, metadata, an indeterminate progress bar, a status line and retry and back buttons. show
 * builds a new dialog each time and first dismisses any earlier one. state, blocked, failed,
 * loginRequired and retrying then update it and do nothing once it is gone. The retry button runs
 * whatever retryAction holds at click time: normally the retry given to show, but after
 * loginRequired the re-login action. Every call touches Android views, so it belongs on the UI
 * thread.
 */
package local.zidooprobe;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class PlaybackCurtain {
    private final Activity activity;
    private Dialog dialog;
    private ProgressBar progress;
    private TextView state;
    private Button retry;
    private Button close;
    /**
     * The retry given to show; failed and retrying restore retryAction to it.
     */
    private Runnable normalRetry;
    /**
     * What the retry button runs when clicked; loginRequired swaps it for the re-login action.
     */
    private Runnable retryAction;

    PlaybackCurtain(Activity activity) {
        this.activity = activity;
    }

    void show(String title, String image, String meta, MagnetSearch.Result result,
            Runnable back, Runnable normalRetry) {
        // Clearing any earlier dialog first keeps exactly one curtain and also resets the
        // preparing flag before it is set again below.
        dismiss();
        this.normalRetry = normalRetry;
        retryAction = normalRetry;
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xff090a0d);
        ImageView backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(activity);
        // The shade's alpha falls from left to right, so the side holding the text is darkest over
        // the backdrop.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] {0xf5090a0d, 0xf0090a0d, 0xdf090a0d}));
        root.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        // A row with the fixed-size poster on the left and the info column taking the remaining
        // width.
        ViewGroup content = CinemaUi.row(activity);
        CinemaUi.pad(content, 64, 36);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout poster = new FrameLayout(activity);
        poster.setBackground(CinemaUi.panel(activity, 0xff15161c, 14));
        poster.setClipToOutline(true);
        content.addView(poster, new LinearLayout.LayoutParams(
            CinemaUi.dp(activity, 240), CinemaUi.dp(activity, 350)));
        // The title text lies beneath the artwork view and shows until artwork fills it.
        TextView placeholder = CinemaUi.text(activity, title == null ? "准备播放" : title, 28, 0xffb0b1bc);
        placeholder.setGravity(Gravity.CENTER); CinemaUi.pad(placeholder, 20, 20);
        poster.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        ImageView artwork = new ImageView(activity);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
        // The same artwork goes into both the poster frame and the full-screen backdrop.
        ArtworkRepository.loadForPlayback(artwork, result, image); ArtworkRepository.loadForPlayback(backdrop, result, image);
        LinearLayout info = CinemaUi.column(activity); info.setGravity(Gravity.CENTER_VERTICAL);
        CinemaUi.pad(info, 42, 12);
        // Zero width with weight 1 makes the column fill whatever the poster leaves.
        content.addView(info, new LinearLayout.LayoutParams(0, -1, 1));
        TextView label = CinemaUi.text(activity, "即将播放", 18, 0xffc8d8f0); label.setLetterSpacing(0.12f);
        info.addView(label); CinemaUi.gap(info, 20);
        TextView heading = CinemaUi.text(activity, title, 40, 0xfff5f5f7);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END); info.addView(heading);
        CinemaUi.gap(info, 14);
        TextView description = CinemaUi.text(activity, meta, 21, 0xffb0b1bc); description.setMaxLines(2); info.addView(description);
        CinemaUi.gap(info, 36);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true); progress.setIndeterminateTintList(
            ColorStateList.valueOf(0xffc8d8f0));
        info.addView(progress, new LinearLayout.LayoutParams(
            CinemaUi.dp(activity, 240), CinemaUi.dp(activity, 4)));
        CinemaUi.gap(info, 20);
        state = CinemaUi.text(activity, "正在准备影片…", 25, 0xfff5f5f7); state.setMaxLines(3); info.addView(state);
        CinemaUi.gap(info, 24);
        ViewGroup actions = CinemaUi.row(activity); CinemaUi.pad(actions, 0, 8); info.addView(actions);
        // Reading retryAction inside the click, not when the button is built, lets later calls
        // change what retry does.
        retry = CinemaUi.button(activity, "重试", true, v -> {
            retry.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            retryAction.run();
        });
        // View tags are what the focus listener reports, so they act as stable names for the
        // buttons.
        retry.setTag("preparing.retry");
        // Retry stays hidden until failed shows it.
        retry.setVisibility(View.GONE); actions.addView(retry);
        // Back dismisses the curtain before handing control to the caller.
        close = CinemaUi.button(activity, "返回选片", false, v -> { dismiss(); back.run(); });
        close.setTag("preparing.back");
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2);
        gap.leftMargin = CinemaUi.dp(activity, 12); actions.addView(close, gap);
        dialog.setContentView(root);
        // Cancelling, for example with the system back key, takes the same path as the back
        // button.
        dialog.setOnCancelListener(ignored -> { dismiss(); back.run(); });
        dialog.show();
        // Window changes follow show so the window exists and the dialog spans the screen;
        // FLAG_SECURE keeps its contents out of screenshots.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setLayout(-1, -1);
        dialog.getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        OfflineHealth.track(dialog);
        // Each time focus moves to a view with a string tag, that tag is reported.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener((from, to) -> {
            Object tag = to == null ? null : to.getTag();
            if (tag instanceof String) DeviceRun.code("uiFocus", (String) tag);
        });
        // Back gets the first focus because retry is hidden at this point.
        close.requestFocus();
        DeviceRun.flag("preparingPage", true);
    }

    /**
     * Each status change is followed by a capture of the dialog's view tree.
     */
    void state(String value) {
        if (!visible()) return;
        state.setText(value); OfflineHealth.capture(dialog.getWindow().getDecorView());
    }

    /**
     * A blocked state offers no retry, only the way back.
     */
    void blocked(String value) {
        if (!visible()) return;
        state(value); progress.setVisibility(View.GONE);
        retry.setVisibility(View.GONE); close.requestFocus();
    }

    /**
     * Resets retry to the normal action and label before showing it with focus.
     */
    void failed(String value) {
        if (!visible()) return;
        retryAction = normalRetry; retry.setText("重试"); state(value);
        progress.setVisibility(View.GONE); retry.setVisibility(View.VISIBLE); retry.requestFocus();
    }

    /**
     * failed runs first because it resets retryAction; the swap and relabel come after it, and a
     * second capture records the new label.
     */
    void loginRequired(Runnable action) {
        if (!visible()) return;
        failed("115 登录已失效，请重新扫码连接");
        retryAction = action; retry.setText("重新扫码");
        OfflineHealth.capture(dialog.getWindow().getDecorView());
    }

    /**
     * Returns to the preparing look with the normal retry restored.
     */
    void retrying() {
        if (!visible()) return;
        retryAction = normalRetry; retry.setText("重试");
        retry.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE);
        state("正在准备影片…");
    }

    /**
     * Safe to call repeatedly; the preparing flag is cleared even when no dialog exists.
     */
    void dismiss() {
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        DeviceRun.flag("preparingPage", false);
    }

    boolean visible() { return dialog != null && dialog.isShowing(); }
}
