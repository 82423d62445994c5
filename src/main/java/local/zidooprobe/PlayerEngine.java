/*
 * Builds the intent that hands a stream URL to the player component ZidooPlayer resolves, with a
 * MIME type taken from the file name's extension.
 */
package local.zidooprobe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

// 构造芝度原生播放器的播放意图。
final class PlayerEngine {
    static String description() { return "芝度原生播放器"; }

    static Intent intent(Context context, String url, String name, int resumePosition) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(url), PlaybackRelay.mime(PlaybackRelay.extension(name)))
                .setComponent(ZidooPlayer.resolve(context));
        intent.putExtra("title", PlaybackRelay.fileName(name));
        intent.putExtra(Intent.EXTRA_TITLE, PlaybackRelay.fileName(name));
        // from_start is true only for position 0, and a position extra is added only when
        // positive.
        intent.putExtra("from_start", resumePosition == 0)
                .putExtra("return_result", true);
        if (resumePosition > 0) {
            intent.putExtra("position", resumePosition);
        }
        return intent;
    }
}
