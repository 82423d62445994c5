/*
 * Builds Cloud115Activity under Robolectric without the TestLicence shadow the other tests
 * install, and checks that the activity finishes at once and that the next activity it started is
 * LicenseActivity.
 */
package local.zidooprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Without a licence (no TestLicence here) the cloud screen does not open. */
@RunWith(RobolectricTestRunner.class)
public class Cloud115LockedTest {
    @Test public void opensLicenceScreenInstead() {
        Cloud115Activity activity = Robolectric.buildActivity(Cloud115Activity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(LicenseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
