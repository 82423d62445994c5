/*
 * Application class with no overrides; platform defaults apply.
 */
package local.zidooprobe;

import android.app.Application;

public final class ProbeApplication extends Application {}
