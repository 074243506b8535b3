/*
 * Paints a capsule in up to three layers: a horizontal gradient fill, a translucent overlay while
 * pressed, and a gradient outline on top. onBoundsChange must run before anything appears, because
 * it computes the inset rectangle, the corner radius and both shaders; until then the rectangle is
 * empty and draw returns early. The pressed flag comes from the view's drawable state through
 * onStateChange. drawAlpha scales every paint at draw time.
 */
package helium314.keyboard.keyboard.clipboard;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import kotlin.collections.ArraysKt;

/**
 * Capsule background for the clipboard action pills: horizontal gradient
 * fill plus a gradient stroke, with fully rounded ends and a translucent
 * overlay while pressed. The gradients are rebuilt on resize.
 */
public final class ClipboardPillDrawable extends Drawable {

    public final int[] fillColors;
    public final int[] strokeColors;
    public final float strokePx;
    public final int pressedColor;
    public boolean pressed;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public float radius;
    public int drawAlpha = 0xFF;

    public ClipboardPillDrawable(final int[] fillColors, final int[] strokeColors,
                                 final float strokePx, final int pressedColor) {
        this.fillColors = fillColors;
        this.strokeColors = strokeColors;
        this.strokePx = strokePx;
        this.pressedColor = pressedColor;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokePx);
        pressedPaint.setColor(pressedColor);
    }

    @Override
    public void onBoundsChange(@NonNull final Rect bounds) {
        super.onBoundsChange(bounds);
        // The stroke is centred on the rectangle's edge, so a half-stroke inset keeps it inside
        // the bounds; with strokePx 2 and bounds 100x40, rect spans 1..99 by 1..39 and the radius
        // is 19.
        final float inset = strokePx / 2f;
        rect.set(bounds.left + inset, bounds.top + inset,
            bounds.right - inset, bounds.bottom - inset);
        // Half the height gives fully rounded ends, and it is clamped at zero when the bounds are
        // shorter than the stroke.
        radius = Math.max(0f, rect.height() / 2f);
        // With no positive width the gradients are not rebuilt, so any shaders from earlier bounds
        // stay in place.
        if (rect.width() <= 0f) return;
        // Both y values are 0, so the gradient runs only along x; the null positions spread the
        // colors evenly from left to right.
        fillPaint.setShader(new LinearGradient(rect.left, 0f, rect.right, 0f,
            fillColors, null, Shader.TileMode.CLAMP));
        strokePaint.setShader(new LinearGradient(rect.left, 0f, rect.right, 0f,
            strokeColors, null, Shader.TileMode.CLAMP));
    }

    @Override
    public boolean onStateChange(@NonNull final int[] state) {
        final boolean isPressed = ArraysKt.contains(state, android.R.attr.state_pressed);
        // Returning false when the pressed state has not changed avoids a needless redraw; true
        // tells the framework that the appearance changed.
        if (isPressed == pressed) return false;
        pressed = isPressed;
        invalidateSelf();
        return true;
    }

    @Override
    public boolean isStateful() { return true; }

    @Override
    public void draw(@NonNull final Canvas canvas) {
        if (rect.isEmpty()) return;
        // The paint alpha also scales the shader's colors, so fading through setAlpha fades the
        // gradient.
        fillPaint.setAlpha(drawAlpha);
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        if (pressed) {
            // The overlay keeps its own translucency: a pressedColor alpha of 64 with drawAlpha
            // 128 gives 64 * 128 / 255 = 32.
            pressedPaint.setAlpha(Color.alpha(pressedColor) * drawAlpha / 255);
            canvas.drawRoundRect(rect, radius, radius, pressedPaint);
        }
        strokePaint.setAlpha(drawAlpha);
        // The outline is drawn last so that it stays visible above the fill and the pressed
        // overlay.
        canvas.drawRoundRect(rect, radius, radius, strokePaint);
    }

    @Override public void setAlpha(final int alpha) { drawAlpha = alpha; invalidateSelf(); }
    /**
     * The filter is applied to all three paints so that every layer is tinted the same way.
     */
    @Override public void setColorFilter(final ColorFilter cf) {
        fillPaint.setColorFilter(cf);
        strokePaint.setColorFilter(cf);
        pressedPaint.setColorFilter(cf);
    }
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
