/*
 * Draws a small stroked navigation icon chosen by name, on a 24-unit grid scaled to the drawable's
 * bounds. The stroke turns dark while the view is focused or pressed. Any name that is not matched
 * draws a ring with eight radial ticks.
 */
package local.zidooprobe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class CinemaSymbol extends Drawable {
    private final String name;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CinemaSymbol(Context context, String name) {
        this.name = name;
        // Bounds default to a 26 dp square; callers may set other bounds, because draw scales to
        // whatever they are.
        int size = CinemaUi.dp(context, 26f);
        setBounds(0, 0, size, size);
    }

    @Override public void draw(Canvas canvas) {
        int saved = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit grid onto the bounds: with 52-pixel bounds each unit becomes 2 pixels.
        // restoreToCount later undoes this, so the caller's canvas is left unchanged.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        boolean active = false;
        // When focused or pressed, the icon switches to a dark stroke for contrast against the
        // highlighted background.
        for (int state : getState()) if (state == android.R.attr.state_focused
                || state == android.R.attr.state_pressed) active = true;
        // The colour is set again on every draw, so a state change needs only a redraw to take
        // effect.
        paint.setColor(active ? 0xff090a0d : 0xfff5f5f7);
        paint.setStrokeWidth(1.65f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        if (name.equals("nav.search")) {
            canvas.drawCircle(10, 10, 6.5f, paint);
            canvas.drawLine(15, 15, 21, 21, paint);
        } else if (name.equals("nav.home")) {
            Path house = new Path();
            house.moveTo(3, 10);
            house.lineTo(12, 3);
            house.lineTo(21, 10);
            house.moveTo(5, 9);
            house.lineTo(5, 21);
            house.lineTo(10, 21);
            house.lineTo(10, 14);
            house.lineTo(14, 14);
            house.lineTo(14, 21);
            house.lineTo(19, 21);
            house.lineTo(19, 9);
            canvas.drawPath(house, paint);
        } else if (name.equals("nav.history")) {
            canvas.drawCircle(12, 12, 9, paint);
            canvas.drawLine(12, 7, 12, 12, paint);
            canvas.drawLine(12, 12, 16, 14, paint);
        } else if (name.equals("nav.cloud")) {
            canvas.drawRoundRect(3, 5, 21, 20, 3, 3, paint);
            canvas.drawLine(6, 10, 18, 10, paint);
            canvas.drawCircle(17, 16, 1, paint);
        } else {
            canvas.drawCircle(12, 12, 3.3f, paint);
            canvas.drawCircle(12, 12, 8, paint);
            for (int i = 0; i < 8; i++) {
                // Places a tick every 45 degrees, running from radius 8 out to 10.2. For i = 2 the
                // angle is π/2, so the tick runs from (12, 20) to (12, 22.2).
                double angle = Math.PI * i / 4;
                canvas.drawLine(12 + (float) Math.cos(angle) * 8, 12 + (float) Math.sin(angle) * 8,
                        12 + (float) Math.cos(angle) * 10.2f, 12 + (float) Math.sin(angle) * 10.2f, paint);
            }
        }
        canvas.restoreToCount(saved);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * The drawable declares itself stateful, and onStateChange invalidates it, so focus and press
     * changes redraw with the new colour.
     */
    @Override public boolean isStateful() { return true; }
    @Override protected boolean onStateChange(int[] state) { invalidateSelf(); return true; }
}
