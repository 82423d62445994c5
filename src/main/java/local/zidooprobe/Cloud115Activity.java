/*
 * Lets the user sign in to a 115 cloud account by QR code, browse its folders 40 entries at a
 * time, and play a chosen video through a local relay and an external player, saving the resume
 * position when the player returns. Network calls run on one scheduled worker thread. Their
 * results come back through ui(), which drops any result whose generation number is stale or whose
 * activity is closing. A busy flag keeps work from overlapping. Launch extras can open a given
 * file or folder directly, behind a curtain, for library playback. In that mode the activity
 * finishes after the player returns.
 */
package local.zidooprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Cloud115Activity extends Activity {
    private final Cloud115Client client = new Cloud115Client();
    /**
     * A single thread runs every network job and poll tick one after another, so a poll tick never
     * overlaps a task. onDestroy shuts it down with shutdownNow.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final NativePlaybackProgress nativeProgress = new NativePlaybackProgress();
    /**
     * Stack of places to go back to. Opening a subfolder pushes the current cid, name and offset;
     * up() pops them back.
     */
    private final ArrayDeque<Folder> parents = new ArrayDeque<>();
    private AccountStore store;
    private LinearLayout body;
    private LinearLayout entries;
    private PlaybackCurtain curtain;
    private long playStarted;
    private long resumeDecisionStarted;
    private TextView status;
    private TextView location;
    private ImageView qr;
    private ScrollView scroll;
    private Button login;
    private Button refresh;
    private Button logout;
    /**
     * Set by task() and beginLogin(slot) for the length of their work. While it is true, new
     * tasks, navigation and playback requests are ignored.
     */
    private boolean busy;
    /**
     * Changed on the UI thread and read on the worker in poll(). Each new job increments it, which
     * makes every callback still tagged with an older value a no-op.
     */
    private volatile int generation;
    /**
     * "0" is the root folder. offset is the index of the first entry on the current page and moves
     * in steps of 40.
     */
    private String cid = "0";
    private String folder = "我的 115";
    private int offset;
    /**
     * Playback summary text, restored from preferences. play() replaces it, and onActivityResult
     * builds the returned result on top of it.
     */
    private String playbackCheck = "尚未检查视频地址";
    /**
     * Stays empty until choosePlay runs. The curtain's retry checks it to choose between replaying
     * and restarting the activity.
     */
    private String playingPickcode = "";
    /**
     * A non-empty libraryHash selects library playback: the curtain is shown, the resume dialog is
     * skipped, and the activity finishes once the player returns.
     */
    private String playingName = "", playingFileId = "", libraryHash = "", entryMessage = "";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        CinemaUi.fullscreen(this);
        // Returns before any field is set up, so nothing else in onCreate runs when the license
        // check fails.
        if (!LicenseManager.requireLicense(this)) { finish(); return; }
        // FLAG_SECURE keeps this window, QR code included, out of screenshots and non-secure
        // displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        store = new AccountStore(this);
        // A missing extra becomes "", so the later isEmpty() checks never see null.
        libraryHash = getIntent().getStringExtra("library_hash");
        if (libraryHash == null) libraryHash = "";
        String requestedNotice = getIntent().getStringExtra("open_message");
        if (requestedNotice != null) entryMessage = requestedNotice;
        body = CinemaUi.column(this); CinemaUi.pad(body, 30, 20); body.setBackgroundColor(0xFF090A0D); setContentView(body);
        LinearLayout header = CinemaUi.row(this); body.addView(header);
        header.addView(CinemaUi.button(this, "‹  返回", false, v -> onBackPressed()), new LinearLayout.LayoutParams(CinemaUi.dp(this,112), CinemaUi.dp(this,58)));
        header.addView(CinemaUi.text(this, "  我的 115", 27, 0xFFF5F5F7), new LinearLayout.LayoutParams(0, -2, 1));
        TextView hint = label(body, "你的电影和剧集，从云盘回到大屏幕。", 13); hint.setTextColor(0xFFB0B1BC);
        SharedPreferences proof = getSharedPreferences("playback_evidence", MODE_PRIVATE);
        playbackCheck = proof.getString("cloud_check", "尚未检查视频地址");

        LinearLayout toolbar = CinemaUi.row(this); body.addView(toolbar);
        login = toolbar(toolbar, "扫码登录", v -> beginLogin());
        refresh = toolbar(toolbar, "刷新云盘", v -> load());
        // Saves the current folder as the default under keys suffixed with the account key, so
        // each account keeps its own default. Nothing is saved while busy or logged out. commit()
        // writes synchronously before the status text changes.
        toolbar(toolbar, "设为转存目录", v -> {
            if (busy || !client.loggedIn()) return;
            String accountKey = client.resumeKey("0");
            getSharedPreferences("cinema_settings", MODE_PRIVATE).edit()
                    .putString("folder:" + accountKey, cid).putString("folder_name:" + accountKey, folder).commit();
            status.setText("已设为默认转存目录");
        });
        logout = toolbar(toolbar, "退出登录", v -> CinemaUi.dialog(new AlertDialog.Builder(this).setTitle("退出 115？").setMessage("本机登录将清除，云盘文件会保留。").setPositiveButton("退出", (d,w)->logout()).setNegativeButton("取消", null).create()));

        location = label(body, folder, 17); location.setTextColor(0xFFC8D8F0);
        scroll = CinemaUi.scroll(this); body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout content = CinemaUi.column(this); scroll.addView(content);
        // Focusable while shown (a gone view takes no focus), so a remote reaches it and a long OK press saves it.
        qr = new ImageView(this); CinemaUi.focus(qr, false); CinemaUi.pad(qr, 6, 6); qr.setVisibility(View.GONE); qr.setOnLongClickListener(this::onQrLongClick);
        // The QR view is 230dp square and centred. It stays GONE until beginLogin(slot) fills it.
        int size = CinemaUi.dp(this, 230); LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(size,size); qrParams.gravity=Gravity.CENTER_HORIZONTAL; qrParams.topMargin=CinemaUi.dp(this, 8); content.addView(qr, qrParams);
        entries = CinemaUi.column(this); content.addView(entries);
        status = label(body, "正在连接你的 115…", 14); status.setTextColor(0xFFB0B1BC); status.setMaxLines(3);
        curtain = new PlaybackCurtain(this);
        // Falls back to the current time when the caller gave no start time. The value is the base
        // for playbackReadyMs and clickToPlayerMs.
        playStarted = getIntent().getLongExtra("play_started", SystemClock.elapsedRealtime());
        // A reauth launch comes from reconnect115 and only signs in. It skips the startup load;
        // poll() returns RESULT_OK and finishes after login.
        if (getIntent().getBooleanExtra("reauth", false)) { beginLogin(); return; }
        if (!libraryHash.isEmpty() || getIntent().getBooleanExtra("return_to_cloud", false)) showCurtain();
        // Startup job. It reads the stored cookie and works out what the launch extras ask to
        // open.
        task("读取登录状态", g -> {
            String cookie = store.read();
            // The shared client gets its cookie only on the UI thread. The worker does its lookups
            // with its own tokenClient, whose cookie the finally block clears.
            ui(g, () -> client.setCookie(cookie));
            Cloud115Client tokenClient = new Cloud115Client();
            tokenClient.setCookie(cookie);
            final OfflineFlow.Item item;
            String targetId = getIntent().getStringExtra("open_id");
            String targetDirectory = getIntent().getStringExtra("open_cid");
            String sourceAccount = getIntent().getStringExtra("open_account");

            // Library playback needs a concrete file or directory to open.
            if (!libraryHash.isEmpty() && !OfflineFlow.validId(targetId)
                    && !OfflineFlow.validId(targetDirectory)) {
                // A thrown exception goes through task() to failure(), which shows the message and
                // marks the curtain as failed.
                throw new IOException("影片位置暂不可用，请返回播放记录重试");
            }

            // Ids sent for one account are refused when a different account is now signed in.
            if (sourceAccount != null && !sourceAccount.equals(tokenClient.resumeKey("0"))) {
                throw new IOException("115 账号已改变，请重新选择资源");
            }

            try {
                // A playback ticket, when present, is used instead of looking the file up again.
                OfflineFlow.Item ticketed = PlaybackTicket.take(
                        getIntent().getStringExtra("playback_ticket"),
                        tokenClient.resumeKey("0"), targetId);
                // When take() returns null, the file is looked up only if logged in and targetId
                // is valid; otherwise item stays null.
                if (ticketed != null) item = ticketed;
                else item = tokenClient.loggedIn() && OfflineFlow.validId(targetId)
                        ? tokenClient.file(targetId) : null;
                DeviceRun.flag("reusedVerifiedFile", ticketed != null);
            } finally { tokenClient.setCookie(""); }
            // The file the server returns must carry the requested id, or nothing is opened.
            if (item != null && !targetId.equals(item.id)) throw new IOException("115 返回的资源文件不一致");
            // Cases are tried in order: a resolved item (video, folder or other file), then a
            // target folder, then normal browsing, and finally a login prompt.
            ui(g, () -> {
                client.setCookie(cookie);
                status.setText(client.loggedIn() ? "已连接你的 115。" : "尚未登录，请选择扫码登录。");
                // setBusy(false) has to come first, because choosePlay and load return at once
                // while busy. Their new task then bumps the generation, so this job's own finally
                // no longer clears busy.
                if (item != null) { setBusy(false); if (item.video()) { DeviceRun.number("playbackReadyMs", SystemClock.elapsedRealtime()-playStarted); choosePlay(item.pickcode, item.id, item.name); } else if (item.directory) { curtain.dismiss(); cid = item.id; folder = item.name; load(); } else status.setText("所选文件暂不是可播放视频，请打开云盘查看。"); return; }
                // Opens the requested folder, using a default name when open_name is missing.
                if (client.loggedIn() && OfflineFlow.validId(targetDirectory)) { setBusy(false); cid = targetDirectory; curtain.dismiss(); String name=getIntent().getStringExtra("open_name"); folder=name==null?"离线资源":name; load(); return; }
                if (client.loggedIn()) { setBusy(false); load(); return; }
                // Not logged in: the list shows a prompt and focus goes to the login button.
                label(entries, "连接后，即可观看云盘中的电影", 25);
                label(entries, "选择“扫码登录”，使用手机 115 扫码确认。", 16);
                login.requestFocus();
            });
        });
    }

    /**
     * Toolbar buttons share the row equally by weight, each 58dp tall with a 10dp gap on the
     * right.
     */
    private Button toolbar(LinearLayout row, String label, View.OnClickListener action) {
        Button b = CinemaUi.button(this, label, false, action);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, CinemaUi.dp(this,58), 1);
        p.rightMargin = CinemaUi.dp(this,10); row.addView(b, p);
        return b;
    }

    /**
     * Chooses a login slot before a QR code is fetched. The saved slot is preselected. When it is
     * missing or its index is below 0, the default for "zidoo" is used instead.
     */
    private void beginLogin() {
        if (busy) return;
        SharedPreferences deviceSettings = getSharedPreferences("cinema_settings", MODE_PRIVATE);
        int current = CloudLoginSlot.index(deviceSettings.getString("cloud_login_slot", CloudLoginSlot.defaultFor("zidoo")));
        if (current < 0) current = CloudLoginSlot.index(CloudLoginSlot.defaultFor("zidoo"));
        // A one-element array so the choice listener can change the selection that the positive
        // button later reads.
        int[] selected = new int[]{current};
        CinemaUi.dialog(new AlertDialog.Builder(this).setTitle("选择本机登录位置")
                .setSingleChoiceItems(CloudLoginSlot.LABELS, current, (dialog, which) -> selected[0] = which)
                .setPositiveButton("获取二维码", (dialog, which) -> beginLogin(CloudLoginSlot.IDS[selected[0]]))
                .setNegativeButton("取消", null).create());
        status.setText("同一个 115 账号的每台设备请选择不同位置。第二台同类设备选“设备 2”；旧设备保持原位置。若 115 官方客户端占用同类登录，也可能被替换。");
    }

    /**
     * Busy stays true for the whole scan, because poll() clears it only on timeout, cancellation,
     * failure or success.
     */
    private void beginLogin(String slot) {
        if (busy) return;
        final int g = ++generation; setBusy(true); status.setText("正在获取二维码…");
        worker.execute(() -> {
            try {
                JSONObject token = client.token(slot); byte[] image = client.qrImage(token.getString("uid"));
                final Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                // decodeByteArray returns null for undecodable bytes. Throwing routes that case
                // into failure().
                if (bitmap == null) throw new IllegalStateException();
                ui(g, () -> { qr.setImageBitmap(bitmap); qr.setVisibility(View.VISIBLE); status.setText(CloudLoginSlot.label(slot) + " · 请用手机 115 扫码确认。其它深空设备请选择不同位置。"); DeviceRun.flag("loginQrVisible", true); scroll.post(()->scroll.smoothScrollTo(0,0)); });
                // The deadline is 180000 ms, which is three minutes from the moment the QR code is
                // shown.
                poll(g, token, SystemClock.elapsedRealtime() + 180000);
            } catch (Exception e) { failure(g, "获取二维码", e); }
        });
    }

    /**
     * Returning true consumes the long press so no click follows it.
     */
    private boolean onQrLongClick(View ignored) {
        saveLoginQr();
        return true;
    }

    /**
     * Before API 29 it writes a PNG to cache/updates and offers it through a share chooser. From
     * API 29 it inserts a pending MediaStore image, writes it, then publishes it. Any exception
     * ends in the failure toast.
     */
    private void saveLoginQr() {
        // Does nothing after the QR drawable has been cleared (set to null) by login or logout.
        if (!(qr.getDrawable() instanceof BitmapDrawable)) return;
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        try {
            // RELATIVE_PATH and IS_PENDING exist only from API 29, hence the split.
            if (Build.VERSION.SDK_INT < 29) {
                File dir = new File(getCacheDir(), "updates"); //noinspection ResultOfMethodCallIgnored
                dir.mkdirs(); File file = new File(dir, "115-login.png");
                try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
                // getUriForFile throws if no FileProvider is configured for this authority; that
                // lands in the catch.
                Uri uri = FileProvider.getUriForFile(this, getPackageName()+".updates", file);
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "保存登录二维码"));
                return;
            }
            ContentValues values = new ContentValues();
            // The millisecond timestamp gives each saved image its own name.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "深空影院-115登录-" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/DeepCinema");
            // While IS_PENDING is 1 the image stays hidden from other apps until the write
            // completes.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException();
            // If the write fails, copied stays false and the finally block deletes the
            // half-written row.
            boolean copied = false;
            try {
                try (OutputStream output = getContentResolver().openOutputStream(uri)) {
                    if (output == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
                }
                copied = true;
            } finally {
                if (!copied) getContentResolver().delete(uri, null, null);
            }
            values.clear();
            // Clearing IS_PENDING makes the finished image visible in the gallery.
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            getContentResolver().update(uri, values, null, null);
            Toast.makeText(this, "二维码已保存，可在 115 扫一扫中选择相册", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
            Toast.makeText(this, "二维码未保存，请重试", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the scan status every 2 s and reschedules itself after each check. It stops on a
     * stale generation, a shut-down worker, the deadline, a confirmed login (state 2), a negative
     * state, or any error other than a timeout.
     */
    private void poll(int g, JSONObject token, long deadline) {
        // Scheduling on a shut-down executor would throw RejectedExecutionException, so the loop
        // stops here instead.
        if (g != generation || worker.isShutdown()) return;
        worker.schedule(() -> {
            // Checked again when the tick runs, because logout or onDestroy may have bumped the
            // generation during the 2 s delay.
            if (g != generation) return;
            if (SystemClock.elapsedRealtime() > deadline) {
                ui(g, () -> { setBusy(false); qr.setVisibility(View.GONE); status.setText("二维码已超时，请重新扫码登录。"); });
                return;
            }
            try {
                int state = client.status(token);
                if (state == 2) {
                    // The slot is read back from the token. A bad value throws and goes to
                    // failure().
                    String slot = CloudLoginSlot.require(token.getString("deepcinema_login_slot"));
                    String cookie = client.finishLogin(token.getString("uid"), slot);
                    ui(g, () -> {
                        try {
                            // The cookie is saved before the client uses it, so a failed save
                            // leaves the client without it and reports the error.
                            store.save(cookie);
                            client.setCookie(cookie);
                            // The slot just used becomes the preselected choice next time.
                            getSharedPreferences("cinema_settings", MODE_PRIVATE).edit().putString("cloud_login_slot", slot).commit();
                            qr.setImageDrawable(null); qr.setVisibility(View.GONE);
                            DeviceRun.flag("loginQrVisible", false); DeviceRun.flag("loginRequired", false);
                            DeviceRun.step("LOGIN_COMPLETE");
                            // A reauth instance hands RESULT_OK to the caller's request 116 and
                            // closes.
                            if (getIntent().getBooleanExtra("reauth", false)) { setResult(RESULT_OK); finish(); return; }
                            // Busy must be cleared before load(), because task() ignores calls
                            // while busy. Browsing then restarts at the root.
                            setBusy(false); cid = "0"; folder = "我的 115"; offset = 0; parents.clear(); load();
                        } catch (Exception e) { failure(g, "加密保存授权", e); }
                    });
                    return;
                }
                if (state < 0) {
                    ui(g, () -> { setBusy(false); qr.setVisibility(View.GONE); status.setText("二维码已取消或过期，请重新扫码。"); });
                    return;
                }
                ui(g, () -> status.setText(state == 1 ? "已扫描，请在手机确认登录。" : "等待手机 115 扫码…"));
            } catch (SocketTimeoutException e) {
                // A timed-out status request just polls again.
            } catch (Exception e) { failure(g, "检查扫码状态", e); return; }
            poll(g, token, deadline);
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * cid and offset are copied before the task starts, because the UI thread may change them
     * while the worker runs. If the response has no count, total becomes offset plus entries
     * shown, which hides "next page".
     */
    private void load() { if (!client.loggedIn()) { status.setText("请先扫码登录。"); return; } String targetCid = cid; int targetOffset = offset; task("读取云盘目录", g -> { JSONObject response = client.files(targetCid, targetOffset); JSONArray data = response.getJSONArray("data"); int total = response.optInt("count", targetOffset + data.length()); ui(g, () -> render(data, total)); }); }
    /**
     * Rebuilds the list for one page. The page number is offset/40+1, so offset 80 shows page 3. A
     * pending entryMessage is shown once and then cleared.
     */
    private void render(JSONArray data, int total) {
        entries.removeAllViews(); location.setText(folder + " · 第 " + (offset/40+1) + " 页");
        status.setText(entryMessage.isEmpty() ? "选择影片或集数开始播放。" : entryMessage); entryMessage = "";
        if (!parents.isEmpty()) button(entries, "← 上一级", v -> up());
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i); if (item == null) continue; String name = item.optString("n", "未命名");
            // An entry with no "fid" is treated as a folder. Opening it pushes the current folder,
            // name and offset so up() can return to the same page.
            if (item.optString("fid").isEmpty()) button(entries, "[文件夹] " + name, v -> { if (busy) return; parents.push(new Folder(cid, folder, offset)); cid = item.optString("cid"); folder = name; offset = 0; load(); });
            else if (OfflineFlow.videoName(name)) button(entries, "▶ " + name, v -> choosePlay(item.optString("pc"), item.optString("fid"), name));
            else label(entries, name, 15).setTextColor(0xFF888888);
        }
        if (data.length() == 0) label(entries, "此目录为空。", 18);
        // The previous page is clamped at 0, so an offset below 40 goes back to the first page.
        if (offset > 0) button(entries, "上一页", v -> { if (!busy) { offset = Math.max(0, offset-40); load(); } });
        // Example: at offset 40 with 40 entries and count 95, 80<95 shows the button. At offset 80
        // with 15 entries, 95 is not below 95, so it is hidden.
        if (offset + data.length() < total && data.length() > 0) button(entries, "下一页", v -> { if (!busy) { offset += 40; load(); } });
        // Posted so it runs after layout, putting remote focus on the first new entry.
        scroll.post(() -> { scroll.smoothScrollTo(0,0); if (entries.getChildCount()>0) entries.getChildAt(0).requestFocus(); });
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener action) { Button b = CinemaUi.append(parent, label, false, action); b.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); b.setMaxLines(2); b.setEllipsize(TextUtils.TruncateAt.END); return b; }
    private TextView label(LinearLayout parent, String text, int sp) { TextView t = CinemaUi.text(this, text, sp, 0xFFF5F5F7); CinemaUi.pad(t,0,8); parent.addView(t); return t; }
    /**
     * Restores both the parent folder and the page offset it was left on.
     */
    private void up() { if (busy || parents.isEmpty()) return; Folder f = parents.pop(); cid = f.id; folder = f.name; offset = f.offset; load(); }

    /**
     * Remembers the selection for the curtain's retry and the "continue" button. The resume
     * position comes from resume_points under client.resumeKey(fileId); an empty key starts at 0.
     */
    private void choosePlay(String pickcode, String fileId, String name) {
        if (busy || !LicenseManager.requireLicense(this)) return;
        playingPickcode = pickcode; playingFileId = fileId; playingName = name;
        if (!libraryHash.isEmpty() && !curtain.visible()) showCurtain();

        String pointKey = client.resumeKey(fileId);
        int resumeMs = pointKey.isEmpty() ? 0 : getSharedPreferences("resume_points", MODE_PRIVATE)
                .getInt(pointKey, 0);
        DeviceRun.number("requestedResumeMs", resumeMs);

        // Only ordinary cloud browsing asks where to resume; library playback resumes directly.
        if (libraryHash.isEmpty() && resumeMs > 0) {
            resumeDecisionStarted = SystemClock.elapsedRealtime();
            // This branch runs only when libraryHash is empty, so the title is always the name.
            // The first item resumes and the second starts from 0. "Back" closes the activity only
            // for a return_to_cloud launch.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(libraryHash.isEmpty() ? name : getIntent().getStringExtra("display_title")).setItems(new String[]{"继续播放 · " + ResumePoint.time(resumeMs), "从头播放"}, (d, which) -> play(pickcode, name, pointKey, which == 0 ? resumeMs : 0)).setNegativeButton("返回选片", (d, w) -> { if (!libraryHash.isEmpty() || getIntent().getBooleanExtra("return_to_cloud", false)) finish(); });
            CinemaUi.dialog(dialog.create());
        } else {
            DeviceRun.flag("directResume", !libraryHash.isEmpty());
            play(pickcode, name, pointKey, resumeMs);
        }
    }

    /**
     * The worker resolves and checks the video address and builds a refresher. The UI thread then
     * prepares the relay and the player intent. The relay's callback is what finally launches the
     * player.
     */
    private void play(String pickcode, String name, String pointKey, int resumeMs) {
        DeviceRun.number("requestedResumeMs", resumeMs);
        // The time spent in the resume dialog is reported once, then reset so a later direct play
        // doesn't report it again.
        if (resumeDecisionStarted > 0) {
            DeviceRun.number("resumeDecisionWaitMs",
                    SystemClock.elapsedRealtime() - resumeDecisionStarted);
            resumeDecisionStarted = 0;
        }
        if (curtain != null) curtain.state("正在开启影片…");
        task("准备播放", g -> {
            long addressStarted = SystemClock.elapsedRealtime();
            String videoUrl = client.videoUrl(pickcode);
            // new URL throws on a malformed address, and an address VideoProbe does not allow is
            // refused. Both go to failure() through task().
            if (!VideoProbe.allowed(new URL(videoUrl))) throw new IOException("影片地址暂不可用");
            DeviceRun.number("videoAddressMs", SystemClock.elapsedRealtime()-addressStarted);
            DeviceRun.step("PLAYBACK_ADDRESS_READY");
            String proof = "播放状态以" + PlayerEngine.description() + "实际读取和返回进度为准";
            Context appContext = getApplicationContext();
            String accountKey = client.resumeKey("0");
            // May run later, whenever the relay asks for a fresh address. It rereads the stored
            // cookie into a fresh client and refuses if the account has changed since launch. It
            // holds the application context rather than the activity.
            PlaybackSource.Refresher refresher = () -> {
                Cloud115Client local = new Cloud115Client();
                try {
                    local.setCookie(new AccountStore(appContext).read());
                    if (!local.loggedIn() || !accountKey.equals(local.resumeKey("0"))) throw new IOException("115 账号已改变");
                    return local.videoUrl(pickcode);
                } finally { local.setCookie(""); }
            };
            ui(g, () -> {
                try {
                    playbackCheck = proof; getSharedPreferences("playback_evidence", MODE_PRIVATE).edit().putString("cloud_check", proof).apply();
                    // The player is given the relay address produced here, not the cloud address.
                    playingName = name; String relay = RelayService.prepare(videoUrl, name, refresher);
                    Intent player = PlayerEngine.intent(this, relay, name, resumeMs);
                    player.putExtra("display_title", getIntent().getStringExtra("display_title"));
                    player.putExtra("episode_labels", getIntent().getStringArrayExtra("episode_labels"))
                            .putExtra("episode_current", getIntent().getIntExtra("episode_current", -1))
                            .putExtra("episode_token", getIntent().getStringExtra("episode_token"));
                    // These extras tell the player which resume key, library entry, file and
                    // account the playback belongs to.
                    player.putExtra("resume_key", pointKey).putExtra("library_hash", libraryHash)
                            .putExtra("file_id", playingFileId).putExtra("account_key", client.resumeKey("0"));
                    DeviceRun.flag("playerFilenamePreserved", Uri.parse(relay).getLastPathSegment()
                            .equals(PlaybackRelay.fileName(name)));
                    DeviceRun.code("playerPackage", player.getComponent().getPackageName());
                    // The receiver runs on the main looper, so onReceiveResult is on the UI
                    // thread.
                    RelayService.start(this, relay, new ResultReceiver(new Handler(Looper.getMainLooper())) {
                        @Override protected void onReceiveResult(int code, Bundle ignored) {
                            // A relay that becomes ready for a superseded job or a closing
                            // activity is stopped rather than left running.
                            if (g != generation || isFinishing() || isDestroyed()) {
                                RelayService.stop(appContext, relay); return;
                            }
                            try {
                                // Only code 1 counts as ready; anything else becomes a failure.
                                if (code != 1) throw new IOException("播放通道已关闭");
                                // Remember which resume key may accept the player's result.
                                getSharedPreferences("playback_evidence", MODE_PRIVATE).edit()
                                        .putString("pending_resume_key", pointKey).commit();
                                status.setText("正在开始播放…"); curtain.state("即将开始播放…");
                                DeviceRun.number("clickToPlayerMs", SystemClock.elapsedRealtime()-playStarted);
                                DeviceRun.step("PLAYER_LAUNCH"); DeviceRun.state("PLAYER_LAUNCHED");
                                // Request code 115 sends the player's return into the
                                // resume-saving branch of onActivityResult.
                                startActivityForResult(player, 115);
                                nativeProgress.start(relay);
                            } catch (Exception e) {
                                getSharedPreferences("playback_evidence", MODE_PRIVATE).edit()
                                        .remove("pending_resume_key").apply();
                                RelayService.stop(appContext, relay);
                                failure(g, "开启播放器", e);
                            }
                        }
                    });
                } catch (Exception e) {
                    // This outer catch runs before any relay address is known, so it stops the
                    // relay service as a whole.
                    getSharedPreferences("playback_evidence", MODE_PRIVATE).edit()
                            .remove("pending_resume_key").apply();
                    RelayService.stop(this); failure(g, "开启播放器", e);
                }
            });
        });
    }

    /**
     * The art title falls back to display_title, and the detail falls back to "".
     */
    private void showCurtain() {
        MagnetSearch.Result art = new MagnetSearch.Result(
                getIntent().getStringExtra("display_art_title") == null
                        ? getIntent().getStringExtra("display_title")
                        : getIntent().getStringExtra("display_art_title"), "",
                getIntent().getStringExtra("display_art_detail") == null ? ""
                        : getIntent().getStringExtra("display_art_detail"));
        curtain.show(getIntent().getStringExtra("display_title"),
                getIntent().getStringExtra("display_poster"),
                getIntent().getStringExtra("display_quality"), art,
                this::finish, () -> {
                    if (busy) return;
                    if (!playingPickcode.isEmpty()) {
                        play(playingPickcode, playingName, client.resumeKey(playingFileId), 0);
                    } else { Intent retry = new Intent(getIntent()); finish(); startActivity(retry); }
                });
    }

    /**
     * Bumping the generation drops every in-flight worker callback and poll tick. The cookie is
     * cleared in memory and in the store, and navigation returns to the root.
     */
    private void logout() { RelayService.stop(this); generation++; client.setCookie(""); store.clear(); parents.clear(); cid="0"; folder="我的 115"; offset=0; qr.setImageDrawable(null); qr.setVisibility(View.GONE); entries.removeAllViews(); location.setText(folder); setBusy(false); status.setText("本机授权已清除。115 服务端设备会话可在手机的登录设备管理中退出。"); }

    /**
     * Runs one job at a time on the worker, tagged with a new generation. Errors go to failure().
     * The closing setBusy(false) passes through ui(g), so it only applies if no newer job has
     * started since.
     */
    private void task(String label, Job job) {
        if (busy) return; final int g = ++generation; setBusy(true); status.setText(label + "…"); DeviceRun.step(label);
        worker.execute(() -> { try { job.run(g); } catch (Exception e) { failure(g, label, e); } finally { ui(g, () -> setBusy(false)); } });
    }
    /**
     * Refresh is enabled only when logged in. Every list entry is disabled while busy.
     */
    private void setBusy(boolean value) { busy = value; login.setEnabled(!value); refresh.setEnabled(!value && client.loggedIn()); for (int i=0;i<entries.getChildCount();i++) entries.getChildAt(i).setEnabled(!value); }
    /**
     * An expired session is recorded and leads to a new scan: through the curtain when it is
     * showing, otherwise through a relabelled, focused login button. Other errors show
     * CloudProblem.message on the status line and on the curtain.
     */
    private void failure(int g, String action, Exception e) {
        DeviceRun.error(e);
        ui(g, () -> {
            setBusy(false);
            qr.setVisibility(View.GONE);
            if (e instanceof CloudSession.Expired) {
                client.rememberExpired(this);
                status.setText("115 登录已失效，请重新扫码连接");
                if (curtain != null && curtain.visible()) {
                    curtain.loginRequired(this::reconnect115);
                } else { login.setText("重新扫码"); login.requestFocus(); }
                return;
            }
            String message = CloudProblem.message(e);
            status.setText(message);
            if (curtain != null && curtain.visible()) curtain.failed(message);
        });
    }

    /**
     * This is the only way worker results reach the UI. The action is skipped if the generation
     * has moved on or the activity is finishing or destroyed.
     */
    private void ui(int g, Runnable action) {
        runOnUiThread(() -> { if (g == generation && !isFinishing() && !isDestroyed()) action.run(); });
    }

    /**
     * Opens a second instance in reauth mode. Its result comes back as request 116.
     */
    private void reconnect115() {
        Intent intent = new Intent(this, Cloud115Activity.class).putExtra("reauth", true);
        startActivityForResult(intent, 116);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 116) {
            // After a successful sign-in, this activity restarts with its original intent to
            // retry. Otherwise the curtain offers login again.
            if (result == RESULT_OK) { Intent intent = new Intent(getIntent()); finish(); startActivity(intent); }
            else if (curtain.visible()) curtain.loginRequired(this::reconnect115);
            return;
        }
        if (request != 115) return;
        // The position is read as an untyped extra and converted by ResumePoint.position.
        Object returnedPosition = data != null && data.getExtras() != null ? data.getExtras().get("position") : null;
        SharedPreferences proof = getSharedPreferences("playback_evidence", MODE_PRIVATE);
        // The key committed in play() decides which resume point may be updated.
        String expectedKey = proof.getString("pending_resume_key", "");
        int position = ResumePoint.position(returnedPosition);
        nativeProgress.stop();
        long returnedDuration = data == null ? 0 : ResumePoint.position(
                data.getExtras() != null ? data.getExtras().get("duration") : null);
        // If the player reports no duration, the one measured by nativeProgress is used.
        if (returnedDuration <= 0) returnedDuration = nativeProgress.duration();
        boolean completed = PlaybackCompletion.watched(position, returnedDuration,
                data != null && data.getBooleanExtra("completed", false));
        DeviceRun.flag("playbackCompleted", completed);
        boolean saved = false;
        // A position is saved only for RESULT_OK, a known key, and a positive position or
        // completed playback. Completed playback stores 0, so the next play starts from the
        // beginning.
        if (result == RESULT_OK && (position > 0 || completed) && !expectedKey.isEmpty()) {
            saved = getSharedPreferences("resume_points", MODE_PRIVATE).edit().putInt(expectedKey,
                    completed ? 0 : position).commit();
        }
        // The pending key is cleared on every return, saved or not.
        proof.edit().remove("pending_resume_key").apply();
        // Relay counters are read before the relay is stopped below. Indices 0 to 6 are logged in
        // order.
        long[] relayed = RelayService.statistics();
        DeviceRun.number("returnedRelayRequests", relayed[0]);
        DeviceRun.number("returnedRelayBytes", relayed[1]);
        DeviceRun.number("returnedRelayHttp", relayed[2]);
        DeviceRun.number("returnedRelayErrors", relayed[3]);
        DeviceRun.number("returnedRelayRetries", relayed[4]);
        DeviceRun.number("returnedRelayRecoveries", relayed[5]);
        DeviceRun.number("returnedRelayRefreshes", relayed[6]);
        // The summary is taken before stop(), so it describes the session that just ended.
        String relaySummary = RelayService.summary(); RelayService.stop(this);
        DeviceRun.number("resultCode", result); DeviceRun.number("returnedPositionMs", position);
        DeviceRun.flag("resumeSaved", saved); DeviceRun.state("RETURNED");
        DeviceRun.step("PLAYER_RETURN");
        String resultProof = playbackCheck + "\n\n" + relaySummary + "\nresultCode=" + result
                + "\n播放位置原始值：" + (returnedPosition instanceof Number ? returnedPosition.toString() : "未返回数值")
                + (saved ? "\n已保存续播位置：" + ResumePoint.time(position) : "\n本次未更新续播位置。")
                + "\n返回码仅表示收到回调，不代表播放成功。";
        getSharedPreferences("playback_evidence", MODE_PRIVATE).edit().putString("cloud_check", resultProof).apply();
        status.setText(saved ? "已保存进度 · " + ResumePoint.time(position) : "已返回影院，可重新选择视频。");
        getSharedPreferences("playback_evidence", MODE_PRIVATE).edit().putString("last_result", "115 视频返回\n" + resultProof).apply();
        // Library mode records progress, handles output naming when something was saved or the
        // relay sent bytes, passes any episode choice back to the caller, and closes.
        if (!libraryHash.isEmpty()) {
            // A failed library progress update is only logged, and the activity still finishes.
            if (saved) { try { new LibraryStore(this).progress(client.resumeKey("0"),
                    libraryHash, playingFileId, completed ? 0 : position, completed, returnedDuration); }
                catch (Exception e) { DeviceRun.error(e); } }
            if (saved || relayed[1] > 0) OutputNaming.afterPlayback(this,
                    client.resumeKey("0"), libraryHash, playingFileId);
            if (data != null && data.hasExtra("episode_index"))
                setResult(RESULT_OK, new Intent()
                        .putExtra("episode_index", data.getIntExtra("episode_index", -1))
                        .putExtra("episode_token",
                                data.getStringExtra("episode_token")));
            finish();
            return;
        }
        // A return_to_cloud launch goes straight back to its caller.
        if (getIntent().getBooleanExtra("return_to_cloud", false)) { finish(); return; }
        // When no folder list is shown, for example after opening a file directly, offers to
        // continue that file or close.
        if (entries.getChildCount() == 0) { label(entries, playingName, 23); button(entries, "▶  继续观看", v -> choosePlay(playingPickcode, playingFileId, playingName)); button(entries, "返回选片", v -> finish()); }
    }
    /**
     * Back moves up one folder level when possible, and leaves the activity when busy or at the
     * top.
     */
    @Override public void onBackPressed() { if (busy || parents.isEmpty()) super.onBackPressed(); else up(); }
    /**
     * The generation bump drops pending callbacks. shutdownNow stops the worker and any scheduled
     * poll tick. The cookie is then cleared from memory.
     */
    @Override protected void onDestroy() { nativeProgress.stop(); generation++; DeviceRun.flag("loginQrVisible", false); if (curtain != null) curtain.dismiss(); worker.shutdownNow(); client.setCookie(""); super.onDestroy(); }

    /**
     * A job gets its generation so it can send results back through ui(g, ...).
     */
    interface Job { void run(int generation) throws Exception; }
    /**
     * Saved location for going back: folder id, display name and page offset.
     */
    private static final class Folder { final String id,name; final int offset; Folder(String id,String name,int offset){this.id=id;this.name=name;this.offset=offset;} }
}
