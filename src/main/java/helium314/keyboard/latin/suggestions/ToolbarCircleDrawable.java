/*
 * State flows from the owning view's drawable state through onStateChange into pressed and active.
 * draw reads these flags to pick the color or to skip drawing. setAlpha only stores a factor that
 * draw applies on top of the color's own alpha. isStateful returning true is what makes state
 * changes reach onStateChange.
 */
package helium314.keyboard.latin.suggestions;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import helium314.keyboard.latin.utils.KtxKt;

import kotlin.collections.ArraysKt;

// A circle in the middle of the bounds behind a toolbar icon, drawn in a brightened or darkened
// shade while pressed. With onlyWhenActive it is drawn only while the button is pressed or
// activated.
public final class ToolbarCircleDrawable extends Drawable {
    public final @androidx.annotation.ColorInt int color;
    public final @androidx.annotation.ColorInt int pressedColor;
    public final Paint paint;
    public final float radius;
    public final boolean onlyWhenActive;
    public boolean pressed;
    public boolean active;
    public int drawAlpha;

    public ToolbarCircleDrawable(final float radius, final @androidx.annotation.ColorInt int color, final boolean onlyWhenActive) {
        this.color = color;
        this.radius = radius;
        this.onlyWhenActive = onlyWhenActive;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The pressed shade is derived once from the base color.
        this.pressedColor = KtxKt.brightenOrDarken(color, true);
        this.drawAlpha = 255;
    }

    @Override
    public void draw(final @NonNull Canvas canvas) {
        if (onlyWhenActive && !pressed && !active) return;
        paint.setColor(pressed ? pressedColor : color);
        // setColor has just reset the alpha to the color's own, so the factor is applied once per
        // draw instead of compounding. A color with alpha 128 and a drawAlpha of 128 gives 128 *
        // 128 / 255 = 64.
        paint.setAlpha(paint.getAlpha() * drawAlpha / 255);
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), radius, paint);
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void setAlpha(final int alpha) { this.drawAlpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(final ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }

    @Override public boolean isStateful() { return true; }

    @Override
    public boolean onStateChange(final @NonNull int[] state) {
        final boolean stPressed = ArraysKt.contains(state, android.R.attr.state_pressed);
        final boolean stActivated = ArraysKt.contains(state, android.R.attr.state_activated);
        // Returning false when neither flag changed tells the caller that no redraw is needed.
        // Other states, such as focus, are ignored.
        if (stPressed == pressed && stActivated == active) return false;
        pressed = stPressed;
        active = stActivated;
        invalidateSelf();
        return true;
    }
}
