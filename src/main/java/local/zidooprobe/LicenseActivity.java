/*
 * Shows the licence controls as a full-screen activity with a back button, and exposes panel so
 * the hub can embed the same controls in its own column. Each press disables both buttons and runs
 * LicenseManager.fetchLicense on the shared worker: a null code renews, a text code activates.
 * Back on the UI thread, the buttons are re-enabled and either the resulting message is shown or
 * the caller's valid callback runs.
 */
package local.zidooprobe;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Licence screen: shows the stored licence state, renews it or activates a code. Requests run on
 * one worker thread; the screen finishes once the licence is valid.
 */
public final class LicenseActivity extends Activity {
	/**
	 * Static, so requests from every panel, including the one embedded in the hub, run one at a
	 * time in order on a thread that outlives any activity.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved); CinemaUi.fullscreen(this);
		LinearLayout root = CinemaUi.column(this); root.setBackgroundColor(0xff090a0d); CinemaUi.pad(root, 38, 24);
		setContentView(root);
		// The back button is 130 by 56 dp.
		root.addView(CinemaUi.button(this, "‹ 返回", false, v -> finish()), new LinearLayout.LayoutParams(CinemaUi.dp(this, 130), CinemaUi.dp(this, 56)));
		// finish is the valid callback, so a successful request closes this screen.
		panel(this, root, this::finish);
	}

	/**
	 * Adds the status line, the code field and the renew and activate buttons to root. valid runs on
	 * the UI thread after a request leaves a valid licence; a failure shows its own message.
	 */
	static void panel(Activity activity, LinearLayout root, Runnable valid) {
		TextView title = CinemaUi.text(activity, "授权", 34, 0xfff5f5f7); CinemaUi.pad(title, 0, 9); root.addView(title);
		TextView state = CinemaUi.text(activity, LicenseManager.statusText(activity), 25, 0xffc8d8f0); CinemaUi.pad(state, 0, 9);
		// The tags let the hub's key routing and focus requests find these views; the hub focuses
		// license.renew by its tag.
		state.setTag("license.status"); root.addView(state);
		EditText code = new EditText(activity); code.setHint("输入激活码"); code.setSingleLine(true); code.setTag("license.code");
		code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); code.setTextColor(0xfff5f5f7); code.setHintTextColor(0xffb0b1bc);
		root.addView(code, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ViewGroup row = CinemaUi.row(activity); root.addView(row);
		Button renew = CinemaUi.button(activity, "重新核验授权", false, null), activate = CinemaUi.button(activity, "激活", true, null);
		renew.setTag("license.renew"); activate.setTag("license.activate"); row.addView(renew); row.addView(activate);
		renew.setOnClickListener(v -> request(activity, null, state, renew, activate, valid));
		activate.setOnClickListener(v -> {
			String value = code.getText().toString().trim();
			// An empty code stops here, so the only request made with a code is an activation with
			// a non-empty one.
			if (value.isEmpty()) { state.setText("请输入激活码"); return; }
			request(activity, value, state, renew, activate, valid);
		});
	}

	private static void request(Activity activity, String code, TextView state, Button renew, Button activate, Runnable valid) {
		// Disabling both buttons keeps a second press from queueing another request while this one
		// runs.
		renew.setEnabled(false); activate.setEnabled(false); state.setText(code == null ? "正在核验授权…" : "正在激活…");
		worker.execute(() -> {
			String message;
			// A null message means success. A licence that comes back invalid shows the status
			// text, and an exception shows its own message or a generic network notice.
			try { message = LicenseManager.fetchLicense(activity, code).isValid() ? null : LicenseManager.statusText(activity); }
			catch (Exception e) { message = e.getMessage() != null ? e.getMessage() : "暂时无法完成，请检查网络后重试。"; }
			// Copied to an effectively final local for the UI lambda, since message is assigned in
			// two branches.
			String shown = message;
			activity.runOnUiThread(() -> {
				// The request may finish after the activity is gone; its views are then left
				// untouched.
				if (activity.isDestroyed()) return;
				renew.setEnabled(true); activate.setEnabled(true);
				// The status text is read again after the request, so it shows the licence state
				// that fetchLicense left behind.
				if (shown == null) { state.setText(LicenseManager.statusText(activity)); valid.run(); } else state.setText(shown);
			});
		});
	}
}
