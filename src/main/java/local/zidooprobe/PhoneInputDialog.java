/*
 * Shows a dialog with a QR code of a URL, the URL as text and a hint, and runs onClose when it is
 * dismissed. The URL is encoded into a 480×480 pixel bitmap that is displayed in a 230 dp square.
 * If encoding fails, the image stays empty but the text is still shown.
 */
package local.zidooprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

final class PhoneInputDialog {
    static AlertDialog show(Activity activity, String title, String url, String hint, Runnable onClose) {
        LinearLayout panel = CinemaUi.column(activity); CinemaUi.pad(panel, 26, 18); panel.setGravity(Gravity.CENTER);
        ImageView image = new ImageView(activity); int size = CinemaUi.dp(activity, 230);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 480, 480); int[] pixels = new int[480 * 480];
            // BitMatrix is indexed (x, y) while the pixel array is row-major, y * 480 + x.
            for (int y = 0; y < 480; y++) for (int x = 0; x < 480; x++) pixels[y * 480 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            image.setImageBitmap(Bitmap.createBitmap(pixels, 480, 480, Bitmap.Config.ARGB_8888));
        } catch (Exception ignored) { }
        panel.addView(image, new LinearLayout.LayoutParams(size, size)); TextView address = CinemaUi.text(activity, url, 26, 0xFFF5F5F7); address.setGravity(Gravity.CENTER); CinemaUi.pad(address, 8, 16); panel.addView(address);
        TextView help = CinemaUi.text(activity, "手机扫码打开\n" + hint, 21, 0xFFB0B1BC); help.setGravity(Gravity.CENTER); panel.addView(help);
        // The button needs no action of its own, because any dismissal, including the back key,
        // runs onClose through the dismiss listener.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(panel).setNegativeButton("关闭", (d, which) -> { }).create();
        // The width is set after show(), at 78% of the screen width.
        dialog.setOnDismissListener(d -> onClose.run()); dialog.show(); dialog.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.78), ViewGroup.LayoutParams.WRAP_CONTENT); OfflineHealth.track(dialog); return dialog;
    }
}
