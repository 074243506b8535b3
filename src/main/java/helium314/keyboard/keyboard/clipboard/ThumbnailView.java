/*
 * Shows an image cropped to fill a rounded rectangle over a white background, with a thin border
 * drawn on top. The outline provider clips everything the view draws to a corner radius of
 * radiusPx. onDraw first lets ImageView draw the image, then strokes the border.
 */
package helium314.keyboard.keyboard.clipboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/** An `ImageView` with a rounded clip and a thin colored stroke. */
public final class ThumbnailView extends ImageView {

    public final float radiusPx;

    public final float strokePx;

    public final Paint strokePaint;

    public final RectF rect;

    public ThumbnailView(Context context, float radiusPx, float strokePx, int strokeColor) {
        super(context);
        this.radiusPx = radiusPx;
        this.strokePx = strokePx;
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.rect = new RectF();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(strokePx);
        this.strokePaint.setColor(strokeColor);
        // White shows through any transparent parts of the image.
        setBackgroundColor(Color.WHITE);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ThumbnailView.this.radiusPx);
            }
        });
        setClipToOutline(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centered on its path, so insetting by half its width keeps the whole line
        // inside the clip. Shrinking the radius by the same amount makes the border follow the
        // clipped corner. For example, a 2px stroke with a 12px radius draws at a 1px inset with
        // an 11px radius.
        float inset = this.strokePx / 2.0f;
        this.rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float cornerRadius = this.radiusPx - inset;
        canvas.drawRoundRect(this.rect, cornerRadius, cornerRadius, this.strokePaint);
    }
}
