/*
 * Chooses which player activity to launch by asking the package manager whether the modern
 * component is installed.
 */
package local.zidooprobe;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Picks the installed Zidoo player entry: the modern player when present, else the legacy one.
 */
final class ZidooPlayer {
    static final ComponentName MODERN = new ComponentName("com.zidoo.player", "com.zidoo.player.activity.PlayerActivity");
    static final ComponentName LEGACY = new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.MovieActivity");

    private ZidooPlayer() {}

    static ComponentName resolve(Context context) {
        // getActivityInfo throws NameNotFoundException when MODERN is not installed, and LEGACY is
        // then returned without a lookup of its own.
        try { context.getPackageManager().getActivityInfo(MODERN, 0); return MODERN; }
        catch (PackageManager.NameNotFoundException e) { return LEGACY; }
    }
}
