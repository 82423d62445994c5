// Stand-in for the box's window focus: Robolectric's Activity.getCurrentFocus() answers a field of
// ShadowActivity that stays null, while on the box it is the window's focused view, which the
// hub's remote routing reads. Start.Run and the tests of the hub's keys name this shadow.
package local.stubs;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class Focus extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation protected View getCurrentFocus() { return activity.getWindow().getDecorView().findFocus(); }
}
