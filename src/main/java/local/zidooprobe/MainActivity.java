/*
 * Builds a scrollable diagnostic screen that reports device and player details and launches a
 * video URL in one of two fixed player activities or a system chooser. The launch state is kept in
 * private SharedPreferences: play() writes a "pending" flag and a "last_result" text before
 * leaving, and onActivityResult() clears the flag and stores the returned code and position.
 * onPause() and onResume() catch the case where the screen comes back with the flag still set and
 * no result delivered, including after the activity was recreated. The result text survives
 * restarts because each write uses commit().
 */
package local.zidooprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public final class MainActivity extends Activity {

  /**
   * Request code that ties onActivityResult back to play(); results with any other code are passed
   * to super only.
   */
  private static final int PLAY_REQUEST = 41;
  /**
   * Explicit player targets; play(null) sends the same intent through a chooser instead.
   */
  private static final ComponentName MODERN = new ComponentName(
      "com.zidoo.player", "com.zidoo.player.activity.PlayerActivity");
  private static final ComponentName LEGACY = new ComponentName(
      "com.android.gallery3d", "com.android.gallery3d.app.MovieActivity");

  private EditText address;
  private TextView status;
  private TextView resultView;
  private ScrollView scroll;
  /**
   * Holds "pending" (a launch is awaiting a result) and "last_result" (text shown in resultView
   * and the dialog).
   */
  private SharedPreferences evidence;
  /**
   * Set in onPause only while a launch is pending, so onResume knows this instance left for the
   * player.
   */
  private boolean leftForPlayer;
  /**
   * Read once at creation: true means a launch was still pending when this instance was created,
   * so an earlier instance never got its result.
   */
  private boolean restoredPending;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    evidence = getSharedPreferences("playback_evidence", MODE_PRIVATE);
    restoredPending = evidence.getBoolean("pending", false);
    ScrollView root = new ScrollView(this);
    scroll = root;
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(48, 24, 48, 24);
    layout.setBackgroundColor(Color.rgb(17, 24, 39));
    root.addView(layout);
    setContentView(root);
    // Posted so both start after onCreate returns and the view hierarchy is attached.
    root.post(() -> SearchSelfTest.start(MainActivity.this));
    root.post(() -> OfflineHealth.start(MainActivity.this));

    TextView title = new TextView(this);
    title.setText("芝度播放验证  0.10.15");
    title.setTextSize(26);
    layout.addView(title);

    button(layout, "搜索资源 / 磁力转存 / 离线任务", v ->
        startActivity(new Intent(this, OfflineActivity.class)));
    button(layout, "115 云盘：扫码登录 / 选择视频播放", v ->
        startActivity(new Intent(this, Cloud115Activity.class)));

    resultView = new TextView(this);
    resultView.setTextSize(20);
    resultView.setTextColor(Color.rgb(125, 211, 252));
    resultView.setPadding(0, 12, 0, 12);
    resultView.setText(evidence.getString("last_result",
        "尚未记录播放返回结果。请重新播放一次短片并返回。"));
    layout.addView(resultView);
    button(layout, "查看上次播放返回结果", v -> showResult());

    TextView hint = new TextView(this);
    hint.setText("Z9X 8K · 顶部进入资源搜索、115 离线与云盘播放。\n"
        + "下方用于公开地址播放诊断。用遥控器上下选择，确认键执行。");
    hint.setTextSize(17);
    layout.addView(hint);

    button(layout, "1  检查设备与播放器", v -> inspect());
    button(layout, "2  打开开发者设置", v -> openSettings(
        Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
    button(layout, "打开安卓系统设置", v -> openSettings(Settings.ACTION_SETTINGS));

    address = new EditText(this);
    address.setHint("输入 HTTP / HTTPS 视频地址");
    address.setSingleLine(true);
    address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    // Disabling state saving means a recreated activity starts with an empty address field.
    address.setSaveEnabled(false);
    layout.addView(address, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    button(layout, "填入公开短测试视频（MDN 花朵）", v -> {
      address.setText("https://interactive-examples.mdn.mozilla.net/"
          + "media/cc0-videos/flower.mp4");
      report("已填入公开测试视频。选择下方播放器开始测试；尚未开始播放。");
    });

    button(layout, "3  芝度新版播放器播放", v -> play(MODERN));
    button(layout, "芝度兼容入口播放", v -> play(LEGACY));
    button(layout, "系统选择播放器", v -> play(null));

    status = new TextView(this);
    status.setTextSize(16);
    status.setTextIsSelectable(true);
    status.setPadding(0, 16, 0, 24);
    layout.addView(status);
    // Runs last because it writes through report(), which needs status to exist.
    inspect();
  }

  private void button(LinearLayout parent, String text, View.OnClickListener listener) {
    Button view = new Button(this);
    view.setText(text);
    view.setAllCaps(false);
    view.setTextSize(18);
    view.setOnClickListener(listener);
    parent.addView(view, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /**
   * Treats the entry as usable only if both the activity and its application are enabled; a
   * missing package or class lands in the catch and is reported as not found.
   */
  private String componentState(ComponentName component) {
    try {
      ActivityInfo info = getPackageManager().getActivityInfo(component, 0);
      return component.flattenToShortString()
          + "\n  存在=true  可用="
          + (info.enabled && info.applicationInfo.enabled)
          + "  可外部调用="
          + info.exported;
    } catch (PackageManager.NameNotFoundException ignored) {
      return component.flattenToShortString() + "\n  未发现此入口";
    }
  }

  private void inspect() {
    StringBuilder text = new StringBuilder();
    text.append("设备：").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
        .append("\nAndroid ").append(Build.VERSION.RELEASE)
        .append(" / API ").append(Build.VERSION.SDK_INT).append("\n\n");
    text.append(componentState(MODERN)).append("\n").append(componentState(LEGACY));
    // Only resolves the settings intent to show which activity would handle it; nothing is
    // launched here.
    Intent settings = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
    ResolveInfo target = getPackageManager().resolveActivity(settings, 0);
    text.append("\n\n开发者设置入口：")
        .append(target == null ? "未解析到（仍可尝试按钮）" : target.activityInfo.name);
    // The example URL just gives the query an http scheme and video type; MATCH_DEFAULT_ONLY keeps
    // only activities carrying CATEGORY_DEFAULT, the ones an implicit startActivity could pick.
    Intent request = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse("https://example.com/test.mp4"), "video/*");
    List<ResolveInfo> found = getPackageManager().queryIntentActivities(request,
        PackageManager.MATCH_DEFAULT_ONLY);
    text.append("\n\n可接收网络视频的应用：");
    for (ResolveInfo item : found) {
      text.append("\n").append(item.activityInfo.packageName)
          .append("/").append(item.activityInfo.name);
    }
    report(text.toString());
  }

  private void openSettings(String action) {
    try {
      startActivity(new Intent(action));
      report("已请求打开系统设置。是否显示页面、USB 调试是否可用，需要在电视确认。");
    } catch (RuntimeException error) {
      report("系统未允许打开此设置入口："
          + error.getClass().getSimpleName()
          + "\n可以继续测试原生播放，不依赖调试开关。");
    }
  }

  /**
   * Validates the typed address, persists the pending state, then launches for a result; a failed
   * launch rolls the state back.
   */
  private void play(ComponentName component) {
    String raw = address.getText().toString().trim();
    Uri uri = Uri.parse(raw);
    String scheme = uri.getScheme();
    if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
        || uri.getHost() == null || uri.getUserInfo() != null) {
      report("请输入有效的 HTTP / HTTPS 视频地址，不支持带用户名密码的地址。");
      return;
    }
    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*");
    if (component != null) intent.setComponent(component);
    intent.putExtra("title", "芝度播放验证");
    intent.putExtra("from_start", true);
    intent.putExtra("return_result", true);
    try {
      // Written synchronously before leaving so that, if the process dies during playback, the
      // next onCreate still sees the launch as pending.
      evidence.edit()
          .putBoolean("pending", true)
          .commit();
      saveResult("已发起新播放，等待返回。\nresultCode：等待回传\n播放位置原始值：等待回传");
      report("已发起播放请求。请确认画面、拖动、音轨字幕及返回。播放器打开不等于已播放成功。");
      // With no component, the chooser wraps the intent, but the result still arrives under
      // PLAY_REQUEST.
      startActivityForResult(component == null
          ? Intent.createChooser(intent, "选择播放器")
          : intent, PLAY_REQUEST);
    }
    catch (RuntimeException error) {
      evidence.edit().putBoolean("pending", false).commit();
      saveResult("播放未启动：" + error.getClass().getSimpleName());
      report("调用失败：" + error.getClass().getSimpleName()
          + "\n请检查入口或尝试另一个播放按钮。");
    }
  }

  private void report(String text) { status.setText(text); }

  /**
   * Persists first, then updates the on-screen copy, so both always show the same text.
   */
  private void saveResult(String text) {
    evidence.edit().putString("last_result", text).commit();
    resultView.setText(text);
  }

  private void showResult() {
    new AlertDialog.Builder(this)
        .setTitle("播放返回结果")
        .setMessage(evidence.getString("last_result", "尚未记录播放返回结果。"))
        .setPositiveButton("关闭", null)
        .show();
  }

  @Override
  protected void onActivityResult(int request, int code, Intent data) {
    super.onActivityResult(request, code, data);
    if (request == PLAY_REQUEST) {
      evidence.edit().putBoolean("pending", false).commit();
      // Takes the "position" extra untyped; only a Number is printed, anything else is reported as
      // not returned.
      Object position = data == null || data.getExtras() == null ? null
          : data.getExtras().get("position");
      saveResult("已收到播放器回传。\nresultCode=" + code
          + "\n播放位置原始值："
          + (position instanceof Number ? position.toString() : "未返回数值")
          + "（单位待实测）");
      // Deferred so the scroll and dialog run after the result handling; the lifecycle check
      // avoids showing a dialog on an activity that is going away.
      scroll.post(() -> {
        scroll.smoothScrollTo(0, 0);
        if (!isFinishing() && !isDestroyed()) showResult();
      });
    }
  }

  @Override
  protected void onPause() {
    // The null check covers a pause arriving before onCreate assigned evidence.
    if (evidence != null && evidence.getBoolean("pending", false))
      leftForPlayer = true;
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // onActivityResult runs before onResume, so if a result came back the flag is already false
    // and this branch is skipped; it fires only when the screen returns without one.
    if (evidence.getBoolean("pending", false) && (leftForPlayer || restoredPending)) {
      saveResult("页面已恢复，但尚未收到播放器回传。\nresultCode：未收到"
          + "\n播放位置原始值：未收到\n"
          + (restoredPending
              ? "页面曾重新创建，旧结果不会被设备检查覆盖。"
              : "播放器可能未回传结果；如稍后收到，会自动更新。"));
      scroll.post(() -> scroll.smoothScrollTo(0, 0));
    }
    // Cleared after each resume so a later resume, e.g. after the result dialog closes, does not
    // rewrite the result.
    leftForPlayer = false;
    restoredPending = false;
  }
}
