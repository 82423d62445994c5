/*
 * Runs the licence and update screens through the Start harness, whose printed output is
 * discarded. Each test opens a screen, types or clicks, waits for the status text and then checks
 * that nothing was granted. click presses a tagged view on the front activity and returns the
 * harness's screen text at once, so it catches the in-progress label before any wait.
 */
package local.zidooprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;

import local.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence and update screens reach the local licence service, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenceScreenTest {
    private Start start;

    @Before public void host() throws Exception { start = new Start(new PrintStream(OutputStream.nullOutputStream())); }

    private String click(String tag) {
        start.front().getWindow().getDecorView().findViewWithTag(tag).performClick();
        return start.screen();
    }

    @Test public void activationAndRenewalShowRefusalAndNothingPasses() throws Exception {
        start.open(new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class), -1);
        start.step("type TEST-CODE-0001");
        assertTrue(click("license.activate").contains("正在激活…"));
        // The step gives the refusal text to wait for and, after the #, the tag of the view
        // expected to show it.
        start.step("wait 10 激活码不可用、已绑定其他设备或版本，或已停用，请联系微信 support_example  #license.status");
        assertTrue(click("license.renew").contains("正在核验授权…"));
        start.step("wait 10 服务暂不可用，请稍后重试  #license.status");
        Activity screen = start.front();
        // After both refusals the licence check is false, the screen stays open and the receipt
        // preference is still empty.
        assertFalse(LicenseManager.isLicensed(screen));
        assertFalse(screen.isFinishing());
        assertEquals("", screen.getSharedPreferences("cinema_license", Activity.MODE_PRIVATE).getString("receipt", ""));
    }

    @Test public void updateCheckShowsRefusal() throws Exception {
        start.open(new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class), -1);
        start.step("wait 10 服务暂不可用，请稍后重试");
        assertTrue(click("update.check").contains("正在检查更新…"));
        start.step("wait 10 服务暂不可用，请稍后重试");
    }
}
