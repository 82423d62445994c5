// Stand-in for the Zidoo player apps the app hands videos to (com.zidoo.player and the legacy
// com.android.gallery3d entry) and for the player's status API on
// http://127.0.0.1:9529/ZidooVideoPlay/getPlayStatus (plain HTTP, loopback only). It installs both
// entries in the box's package manager, takes the play intent, reads the first bytes of its
// address, and reports the address it plays with the duration the steps give; Start returns its
// result.
package local.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

public final class Player {
    private static HttpServer server;
    private static volatile String playing;
    static volatile long position, duration;

    /** The two entries a Zidoo box has: the modern player and the legacy gallery3d one. */
    static final ComponentName[] ENTRIES = {
            new ComponentName("com.zidoo.player", "com.zidoo.player.activity.PlayerActivity"),
            new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.MovieActivity")};

    private Player() {}

    /** Installs both entries as the box has them: enabled, exported, viewing http/https video. */
    static void install(Context context) throws Exception {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        for (ComponentName entry : ENTRIES) {
            PackageInfo app = new PackageInfo();
            app.packageName = entry.getPackageName();
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = entry.getPackageName();
            packages.installPackage(app);
            packages.addActivityIfNotPresent(entry).exported = true;
            IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
            view.addCategory(Intent.CATEGORY_DEFAULT);
            view.addDataScheme("http"); view.addDataScheme("https");
            view.addDataType("video/*");
            packages.addIntentFilterForActivity(entry, view);
        }
    }

    /** Starts the status API; it takes the port back when another sandbox's server has taken it since. */
    public static synchronized void start() throws IOException {
        if (server != null && System.getProperties().get("local.stubs.player") == server) return;
        LocalServer.release("local.stubs.player");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 9529), 8);
        System.getProperties().put("local.stubs.player", server);
        server.createContext("/ZidooVideoPlay/getPlayStatus", exchange -> {
            String path = playing;
            LocalServer.send(exchange, 200, "application/json", path == null ? "{}"
                    : "{\"video\":{\"path\":" + JSONObject.quote(path) + ",\"duration\":" + duration + "}}");
            exchange.close();
        });
        server.start();
    }

    static boolean handles(Intent intent) {
        return Arrays.asList(ENTRIES).contains(intent.getComponent());
    }

    /** Starts playing the intent's address and reads its first 64 KiB; says what arrived. */
    static String play(Intent intent) {
        // A real player advances the position as the video plays, but here position and duration
        // start at 0 and change only when the steps set them.
        playing = intent.getDataString(); position = 0; duration = 0;
        try {
            URL url = new URL(playing);
            // A real player would fetch the video from any host and stream all of it, but this one
            // reads only from loopback addresses and stops after about 64 KiB, limited by the
            // Range header and the read loop.
            if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) return "not read: " + url.getHost() + " is not a loopback address";
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(5000); connection.setReadTimeout(15000);
            connection.setRequestProperty("Range", "bytes=0-65535");
            int code = connection.getResponseCode(), count = 0;
            if (code / 100 == 2) try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; count < 65536 && (read = in.read(buffer)) > 0; ) count += read;
            }
            connection.disconnect();
            return "HTTP " + code + ", " + count + " bytes arrived";
        } catch (Exception e) { return "read failed: " + e; }
    }

    static void stop() { playing = null; }

    static String extras(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        StringBuilder text = new StringBuilder("{");
        if (extras != null) for (String key : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.append('}').toString();
    }
}
