/*
 * Fills its bounds with parallel diagonal lines using one shared paint. Each line runs from the
 * bottom edge up to the top edge, shifted right by the bounds' height.
 */
package helium314.keyboard.keyboard.clipboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Neutral diagonal hatch; uses white/black at low alpha so it reads on any theme. */
public final class HatchDrawable extends Drawable {

    public final Paint paint;

    public final float spacing;

    public HatchDrawable(Context context, boolean dark) {
        float density = context.getResources().getDisplayMetrics().density;
        // Lines are 10dp apart and 1dp thick.
        this.spacing = 10.0f * density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(dark ? 0x33FFFFFF : 0x26000000);
        paint.setStrokeWidth(density);
        this.paint = paint;
    }

    @Override
    public void draw(Canvas c) {
        Rect bounds = getBounds();
        c.save();
        c.clipRect(bounds);
        // Starting one height to the left lets lines that begin outside the bounds still cover the
        // lower-left corner, and the clip trims their overhang. For example, with a width of 100,
        // a height of 30 and 20px spacing, lines start at -30, -10, 10, 30, 50, 70 and 90, which
        // is seven lines.
        float x = bounds.left - bounds.height();
        while (x < bounds.right) {
            c.drawLine(x, bounds.bottom, x + bounds.height(), bounds.top, this.paint);
            x += this.spacing;
        }
        c.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent, since the hatch leaves gaps and uses partial alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
