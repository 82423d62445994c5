/*
 * Tests the diagnostics MainActivity, built directly by Robolectric, by finding buttons by their
 * exact label and reading the whole window as text. One test registers a player activity in the
 * package manager so the inspection can report it. Another rejects bad addresses, then checks the
 * intent sent for a result and the outcome kept after recreation. Others cover the settings
 * entries and the unlicensed hub. The hub tests also use texts to flatten views.
 */
package local.zidooprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The playback diagnostics screen, as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The player component the inspection reports and the play button targets, named by full
     * package and class.
     */
    static final ComponentName MODERN = new ComponentName("com.zidoo.player", "com.zidoo.player.activity.PlayerActivity");

    /** Every TextView text under view, one a line. */
    static String texts(View view) {
        // Button and EditText extend TextView, so their texts are included. A TextView ends the
        // walk for its branch.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        // Children are visited depth first in index order, so the lines follow layout order.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static void click(Activity activity, String label) {
        Button button = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button find(View view, String label) {
        // The match is on the exact whole text. The first Button in depth-first order wins, and
        // null means none was found.
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static String screen(Activity activity) { return texts(activity.getWindow().getDecorView()); }

    /**
     * The tests rely on the address field being the first EditText in the tree.
     */
    private static EditText address(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = address(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void inspectShowsDeviceEntriesAndVideoApps() {
        // Registering the entry as exported lets the inspection report it as present, usable and
        // callable from outside. The gallery entry is never registered, so it shows as not found.
        ActivityInfo player = new ActivityInfo(); player.packageName = MODERN.getPackageName(); player.name = MODERN.getClassName(); player.exported = true;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(player);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "1  检查设备与播放器");
        String text = screen(activity);
        assertTrue(text, text.contains("设备：") && text.contains("/ API 35"));
        assertTrue(text, text.contains("com.zidoo.player/.activity.PlayerActivity\n  存在=true  可用=true  可外部调用=true"));
        assertTrue(text, text.contains("com.android.gallery3d/.app.MovieActivity\n  未发现此入口"));
        assertTrue(text, text.contains("开发者设置入口：") && text.contains("可接收网络视频的应用："));
    }

    @Test public void playRefusesBadAddressesThenSendsAndKeepsTheResult() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The three rejected inputs are empty, a non-HTTP scheme and a URL carrying user info.
        // Each must show the error and start nothing.
        for (String bad : new String[] {"", "ftp://host/a.mp4", "https://user:pw@host/a.mp4"}) {
            address(activity.getWindow().getDecorView()).setText(bad);
            click(activity, "3  芝度新版播放器播放");
            assertTrue(screen(activity).contains("请输入有效的 HTTP / HTTPS 视频地址，不支持带用户名密码的地址。"));
            assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);
        }
        address(activity.getWindow().getDecorView()).setText("https://videos.example/clip.mp4");
        click(activity, "3  芝度新版播放器播放");
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("video/*", sent.getType());
        assertEquals(MODERN, sent.getComponent());
        assertEquals("芝度播放验证", sent.getStringExtra("title"));
        assertTrue(sent.getBooleanExtra("from_start", false) && sent.getBooleanExtra("return_result", false));
        // The screen is stopped before the result arrives, as when a player covers it. RESULT_OK
        // is printed as resultCode=-1 beside position 83000.
        controller.pause().stop();
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, new Intent().putExtra("position", 83000));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity).contains("resultCode=-1\n播放位置原始值：83000"));
        // A recreated screen still shows the saved outcome.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(again).contains("已收到播放器回传。\nresultCode=-1\n播放位置原始值：83000"));
    }

    @Test public void settingsButtonsRequestOrReportRefusal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "2  打开开发者设置");
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(screen(activity).contains("已请求打开系统设置。"));
        // checkActivities(true) makes a start that resolves to no activity throw
        // ActivityNotFoundException, which the screen reports in place of its success line.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, "打开安卓系统设置");
        assertTrue(screen(activity), screen(activity).contains("系统未允许打开此设置入口：ActivityNotFoundException"));
        assertFalse(screen(activity).contains("已请求打开系统设置。"));
    }

    @Test public void hubWithoutLicenceShowsActivationInPlace() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "搜索资源 / 磁力转存 / 离线任务");
        Intent hub = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), hub.getComponent().getClassName());
        // The hub is built from the exact intent MainActivity started. This class sets no
        // TestLicence shadow, so the hub shows the licence panel in place.
        OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, hub).setup().get();
        assertTrue(screen(offline).contains("授权\n连接服务器核验授权\n"));
        assertFalse(offline.isFinishing());
        assertNotNull(offline.getWindow().getDecorView().findViewWithTag("license.activate"));
        // The first back press is consumed by the screen; only the second finishes it.
        offline.onBackPressed();
        assertFalse(offline.isFinishing());
        offline.onBackPressed();
        assertTrue(offline.isFinishing());
    }
}
