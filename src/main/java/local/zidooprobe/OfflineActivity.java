package local.zidooprobe;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.LinkedHashMap;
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
		if (fill == null) return;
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

	@Override public void onBackPressed() {
		if (!section.equals("home") && screens.containsKey("home")) { show("home"); return; }
		if (exit.press(SystemClock.elapsedRealtime()) >= 2) { finish(); return; }
		Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
	}
}
