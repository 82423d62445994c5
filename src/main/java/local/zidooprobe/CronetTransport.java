/*
 * Hands out connections from URL.openConnection, cast to HttpURLConnection, so callers must pass
 * http or https URLs. initialize does nothing.
 */
package local.zidooprobe;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP transport of the site readers. Cronet is not part of this build, so connections come
 * from the platform's java.net stack.
 */
final class CronetTransport {
    private CronetTransport() {}

    /** Nothing to set up for the platform stack; kept so callers need not know which one runs. */
    static void initialize(Context context) {}

    static HttpURLConnection open(URL url) throws IOException { return (HttpURLConnection) url.openConnection(); }
}
