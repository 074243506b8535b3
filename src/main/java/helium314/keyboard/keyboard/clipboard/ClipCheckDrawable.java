/*
 * Draws a round selection indicator sized to the smaller side of its bounds, showing an outlined
 * ring or a filled disc with a tick depending on the public checked flag. Every shape is drawn
 * with the one shared paint, so paintColor must reset style, width and color before each draw
 * call. The alpha from setAlpha is multiplied into each color's own alpha at draw time.
 */
package helium314.keyboard.keyboard.clipboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

/**
 * Minimal selection box for a clip row: a filled, stroked ring when
 * unselected, a filled accent disc with a white/ink tick when selected.
 */
public final class ClipCheckDrawable extends Drawable {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path tick = new Path();
    public boolean checked;
    public int accent;
    public int ring;
    public int ringFill;
    public int drawAlpha = 0xFF;

    public ClipCheckDrawable(final int accent, final int ring, final int ringFill) {
        this.accent = accent;
        this.ring = ring;
        this.ringFill = ringFill;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        final Rect b = getBounds();
        // The smaller side keeps the circle inside non-square bounds; for example, 26x39 bounds
        // give s = 26 and stroke = 2.
        final float s = Math.min(b.width(), b.height());
        if (s <= 0f) return;
        final float cx = b.exactCenterX();
        final float cy = b.exactCenterY();
        final float stroke = Math.max(1f, s / 13f);

        if (checked) {
            paintColor(accent, Paint.Style.FILL, 0f);
            canvas.drawCircle(cx, cy, s / 2f, paint);

            // The tick path is reused, so it is reset first; otherwise each draw would append
            // another tick to the old one.
            tick.reset();
            tick.moveTo(cx - s * 0.22f, cy + s * 0.01f);
            tick.lineTo(cx - s * 0.06f, cy + s * 0.17f);
            tick.lineTo(cx + s * 0.23f, cy - s * 0.13f);
            // Dark ink tick on very light accents, white otherwise.
            final int tickColor = ColorUtils.calculateLuminance(accent) > .6
                ? 0xFF252528 : 0xFFFFFFFF;
            paintColor(tickColor, Paint.Style.STROKE, stroke * 1.1f);
            canvas.drawPath(tick, paint);
        } else {
            // The radius is pulled in by half a stroke because the stroke is centred on the
            // circle; with s = 26 and stroke = 2, r = 12 and the outer edge lands at exactly 13.
            final float r = s / 2f - stroke / 2f;
            paintColor(ringFill, Paint.Style.FILL, 0f);
            canvas.drawCircle(cx, cy, r, paint);
            paintColor(ring, Paint.Style.STROKE, stroke);
            canvas.drawCircle(cx, cy, r, paint);
        }
    }

    public void paintColor(final int color, final Paint.Style style, final float width) {
        paint.setStyle(style);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        // This must follow setColor, which would otherwise replace the alpha; a color alpha of 128
        // with drawAlpha 128 gives 128 * 128 / 255 = 64.
        paint.setAlpha(Color.alpha(color) * drawAlpha / 255);
    }

    /**
     * Only the stored value changes here, and it takes effect on the next draw through paintColor.
     */
    @Override public void setAlpha(final int alpha) { drawAlpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(final ColorFilter cf) { paint.setColorFilter(cf); }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
