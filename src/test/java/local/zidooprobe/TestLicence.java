/*
 * Makes LicenseManager.isLicensed answer true for any context, so tests that name this shadow
 * reach the screens behind the licence check.
 */
package local.zidooprobe;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only stand-in for a valid licence: a Robolectric shadow of LicenseManager.isLicensed. Tests
 * that need a licensed app name it in @Config(shadows = TestLicence.class); the app, the stubs and
 * every other test keep the real check.
 */
@Implements(LicenseManager.class)
public class TestLicence {
    @Implementation protected static boolean isLicensed(Context context) { return true; }
}
