/*
 * Checks a server for a newer build of this app, downloads it into the cache, verifies it and
 * hands it to the system installer. onCreate builds the screen and starts check at once. check
 * fetches and validates the update description on a single worker thread and stores it in release.
 * The download button then runs download, or install once ready is set. download streams the
 * archive to a partial file while hashing it, then checks size, SHA-256, package, build and
 * signers, renames the file and calls install. The busy, release, ready and waitingPermission
 * fields are changed on the UI thread through ui.
 */
package local.zidooprobe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class UpdateActivity extends Activity {
	/**
	 * One background thread, so a check and a download queued together run one after the other;
	 * onDestroy interrupts it, and the download loop polls for that.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private LinearLayout root;
	private TextView state, notes;
	private ProgressBar progress;
	private Button check, download;
	/**
	 * Last validated update description, or null when nothing newer is offered; download and
	 * install read url, size, sha256 and build from it.
	 */
	private JSONObject release;
	/**
	 * Verified archive after a successful download; once set, the download button installs instead
	 * of downloading again.
	 */
	private File ready;
	/**
	 * busy blocks re-entry into check and download while the worker runs; waitingPermission
	 * records that the settings screen was opened so onResume can retry install.
	 */
	private boolean busy, waitingPermission;

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved); CinemaUi.fullscreen(this);
		root = CinemaUi.column(this); root.setBackgroundColor(0xff090a0d); CinemaUi.pad(root, 38, 24);
		setContentView(root);
		Button back = CinemaUi.button(this, "‹ 返回", false, v -> finish());
		root.addView(back, new LinearLayout.LayoutParams(CinemaUi.dp(this, 130), CinemaUi.dp(this, 56)));
		text("软件更新", 34, 0xfff5f5f7);
		text("当前版本：芝度专业版 0.10.15", 25, 0xffc8d8f0);
		state = text("检查最新版本，保留账号、设置与播放记录。", 23, 0xfff5f5f7);
		ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
		notes = CinemaUi.text(this, "", 23, 0xffb0b1bc); CinemaUi.pad(notes, 0, 14); scroll.addView(notes);
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(100); progress.setVisibility(View.GONE);
		root.addView(progress, new LinearLayout.LayoutParams(-1, CinemaUi.dp(this, 8)));
		ViewGroup row = CinemaUi.row(this); root.addView(row);
		check = CinemaUi.button(this, "检查更新", false, v -> check());
		check.setTag("update.check");
		row.addView(check);
		download = CinemaUi.button(this, "下载并安装", true, v -> { if (ready != null) install(); else download(); });
		download.setTag("update.download"); download.setVisibility(View.GONE); row.addView(download);
		text("安装时请确认系统提示。升级无需卸载旧版本。", 19, 0xffb0b1bc);
		DeviceRun.code("uiScreen", "update"); OfflineHealth.capture(root);
		// Reports the tag of each newly focused view.
		root.getViewTreeObserver().addOnGlobalFocusChangeListener((old, focused) -> {
			if (focused != null && focused.getTag() instanceof String) DeviceRun.code("uiFocus", (String)focused.getTag());
		});
		// Focus goes to the check button and a check starts right away, so opening the screen
		// needs no press.
		check.requestFocus(); check();
	}

	private TextView text(String value, int size, int color) {
		TextView view = CinemaUi.text(this, value, size, color); CinemaUi.pad(view, 0, 9); root.addView(view); return view;
	}

	private int current() throws Exception {
		// Installed versionCode, compared with the server's build to decide whether an update is
		// offered.
		return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
	}

	/**
	 * Both buttons stay disabled until busy is cleared on the UI thread, either by a result
	 * callback or by error.
	 */
	private void busy(boolean value) { busy = value; check.setEnabled(!value); download.setEnabled(!value); }
	// Runs on the UI thread only while the activity is still alive.
	private void ui(Runnable work) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) work.run(); }); }
	// SHA-256 digests of the signing certificates, Base64 encoded.
	private Set<String> signers(PackageInfo info) throws Exception {
		Signature[] input = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
				? info.signingInfo.getApkContentsSigners() : info.signatures;
		if (input == null || input.length == 0) throw new IOException("安装包没有有效签名");
		Set<String> result = new HashSet<>();
		// Comparing sets of digests ignores certificate order and merges duplicates.
		for (Signature signature : input) result.add(Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
		return result;
	}

	// The archive must be this package, the expected newer build, and signed by the same certificates.
	private void verifyApk(final File file, final int expectedBuild) throws Exception {
		// The flag is chosen per API level so the field that signers reads is filled for both
		// packages.
		int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
		PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), flags);
		PackageInfo replacement = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
		// expectedBuild must also exceed the installed build; for example, installed 15 with
		// expected 16 and an archive built as 16 passes, while an archive built as 15 fails.
		if (replacement == null || !getPackageName().equals(replacement.packageName)
				|| replacement.versionCode != expectedBuild || expectedBuild <= installed.versionCode
				|| !signers(installed).equals(signers(replacement)))
			throw new IOException("安装包签名或版本不匹配，已停止安装");
	}

	private void check() {
		// Returns early while busy so repeated presses are ignored.
		if (busy) return; busy(true); state.setText("正在检查更新…");
		worker.execute(() -> {
			try {
				// The response goes through ApiClient.verifyResponse with the label "update"
				// before any field is read; any exception ends in error.
				JSONObject json = ApiClient.verifyResponse(ApiClient.requestJson("/api/update?edition=zidoo", null), "update");
				// A missing edition field counts as "zidoo".
				if (!AppEdition.accepts(json.optString("edition", "zidoo"))) throw new IOException("更新版本类型不匹配");
				if (json.optBoolean("available")) {
					String sha = json.getString("sha256"), apiUrl = json.getString("url");
					// An advertised update needs a 64-character lowercase hex hash, a url equal to
					// a fixed prefix plus that hash plus ".apk", this app's package name, and a
					// size from 1 byte to 128 MiB; any mismatch aborts the check.
					if (!sha.matches("[0-9a-f]{64}") || !apiUrl.equals("https://update-host.example/download/" + sha + ".apk")
							|| !getPackageName().equals(json.getString("package")) || json.getLong("size") <= 0
							|| json.getLong("size") > 128L * 1024 * 1024) throw new IOException("更新信息校验失败");
				}
				// Also requires a build above the installed one, so an advertised but not newer
				// build shows the up-to-date message.
				boolean available = json.optBoolean("available") && json.getInt("build") > current();
				// ready is reset so a new check drops any earlier downloaded file.
				ui(() -> { busy(false); release = available ? json : null; ready = null;
					download.setVisibility(available ? View.VISIBLE : View.GONE); download.setText("下载并安装");
					// Size is shown in MiB, e.g. 52428800 bytes gives "50.00 MB"; Locale.ROOT
					// keeps a dot as the decimal point.
					state.setText(available ? "发现新版本：" + json.optString("version") + " · " + String.format(Locale.ROOT,
						"%.2f MB", json.optLong("size") / 1048576.0) : (json.optBoolean("available") ? "当前已是最新版本" : "暂未发布更新"));
					notes.setText(available ? json.optString("notes") : "");
					DeviceRun.flag("updateAvailable", available);
					DeviceRun.number("updateBuild", json.optInt("build"));
					if (available) download.requestFocus();
					OfflineHealth.capture(root); });
			} catch (Exception e) { error(e); }
		});
	}

	private void download() {
		if (busy || release == null) return; busy(true); progress.setProgress(0); progress.setVisibility(View.VISIBLE);
		state.setText("正在下载安装包…");
		// Snapshot of release, so a later check that replaces the field cannot change this
		// download's expected values.
		JSONObject info = release;
		worker.execute(() -> {
			File part = null;
			HttpURLConnection connection = null;
			try {
				File dir = new File(getCacheDir(), "updates"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建下载目录");
				// Bytes go to update.part and reach the final name only after every check passes.
				part = new File(dir, "update.part"); File out = new File(dir, "DeepCinema.apk");
				long expected = info.getLong("size");
				// Room for the partial file and the final copy plus a margin.
				if (dir.getUsableSpace() < expected * 2 + 5 * 1024 * 1024) throw new IOException("存储空间不足，请清理后重试");
				// The cast fails for a non-HTTPS connection, and that exception is reported with
				// the generic message.
				connection = (HttpsURLConnection)new URL(info.getString("url")).openConnection();
				// Redirects are not followed, so any 3xx response ends in the non-200 branch.
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(10000); connection.setReadTimeout(30000);
				// Identity encoding keeps transferred bytes equal to the file size, so
				// Content-Length can be compared with size.
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setRequestProperty("User-Agent", "DeepCinema/0.10.15");
				int status = connection.getResponseCode();
				if (status == 503 || status == 429) throw new IOException("下载人数较多，请稍后重试");
				if (status != 200) throw new IOException("下载暂不可用，请重新检查更新");
				long declared = connection.getContentLengthLong();
				// A length of -1 means unknown; then only the streamed total is checked.
				if (declared >= 0 && declared != expected) throw new IOException("安装包大小不一致");
				long total = 0, lastPaint = 0; MessageDigest digest = MessageDigest.getInstance("SHA-256");
				try (InputStream in = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
					byte[] buffer = new byte[32768]; int read;
					while ((read = in.read(buffer)) != -1) {
						if (Thread.currentThread().isInterrupted()) throw new IOException("下载已取消");
						// Checked before writing, so no more than the expected number of bytes
						// reaches the file.
						total += read; if (total > expected) throw new IOException("安装包大小不一致");
						output.write(buffer, 0, read); digest.update(buffer, 0, read);
						long now = SystemClock.elapsedRealtime();
						// Progress updates at most every 250 ms.
						if (now - lastPaint > 250) {
							// For example, 30 MB of 60 MB gives 50. The value is copied into a
							// local for the lambda.
							int value = (int)(total * 100 / expected);
							ui(() -> { progress.setProgress(value); state.setText("正在下载 · " + value + "%"); }); lastPaint = now;
						}
					}
					// Forces the data to storage before the package manager parses the file in
					// verifyApk.
					output.getFD().sync();
				}
				// Two lowercase hex digits per byte, matching the format required in check; & 255
				// stops sign extension, so byte -1 becomes "ff".
				StringBuilder actual = new StringBuilder(); for (byte item : digest.digest())
					actual.append(String.format(Locale.ROOT, "%02x", item & 255));
				// total != expected catches a stream that ended early.
				if (total != expected || !actual.toString().equals(info.getString("sha256")))
					throw new IOException("安装包校验失败，请重新下载");
				verifyApk(part, info.getInt("build"));
				// Any earlier archive is removed first so the rename has a free target.
				if (out.exists() && !out.delete()) throw new IOException("无法替换旧安装包");
				if (!part.renameTo(out)) throw new IOException("安装包保存失败");
				// install runs right away and verifies the file again before opening the
				// installer.
				ui(() -> { ready = out; busy(false); progress.setProgress(100); state.setText("下载与签名校验完成，正在打开系统安装器…");
					download.setText("安装更新"); DeviceRun.flag("updateDownloadVerified", true); install(); });
			} catch (Exception e) { error(e); }
			finally { if (connection != null) connection.disconnect(); if (part != null) part.delete(); }
		});
	}

	private void install() {
		// Needs both the file and release, which supplies the expected build.
		if (ready == null || release == null) return;
		try {
			// Re-verified on every attempt, including button presses and the retry from onResume.
			verifyApk(ready, release.getInt("build"));
			// Without install permission, opens this app's unknown-sources settings page and
			// stops; onResume continues through waitingPermission.
			if (!getPackageManager().canRequestPackageInstalls()) {
				waitingPermission = true; state.setText("请允许深空影院安装更新，然后按返回继续。");
				startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + getPackageName())));
				return;
			}
			// The authority is the package name plus ".updates"; the read grant lets the installer
			// open the file.
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", ready);
			Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Asks the installer to return its outcome to startActivityForResult.
			intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
			DeviceRun.flag("updateInstallerOpened", true);
			startActivityForResult(intent, 117);
			state.setText("请在系统安装界面确认。取消后可再次点击安装更新。");
		} catch (Exception e) { error(e); }
	}

	// Plain IOExceptions carry a user-facing message; anything else gets a generic one.
	private void error(Exception e) { ui(() -> { busy(false); progress.setVisibility(View.GONE);
		// Compares the exact class, so subclasses such as SocketTimeoutException get the generic
		// text.
		state.setText(e.getClass() == IOException.class ? e.getMessage() : "暂时无法完成，请检查网络后重试。"); }); }
	@Override protected void onResume() {
		// The flag is cleared first so later resumes don't repeat the attempt.
		super.onResume(); if (!waitingPermission) return; waitingPermission = false;
		if (getPackageManager().canRequestPackageInstalls()) install(); else state.setText("尚未允许安装更新，可再次点击安装更新。");
	}
	/**
	 * Interrupts the worker so a running download stops at its next chunk; ui already drops
	 * callbacks after destruction.
	 */
	@Override protected void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
