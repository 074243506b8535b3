/*
 * Draws a fixed header row and turns taps on it into key codes for a KeyboardActionListener. The
 * constructor loads the three icons, the sizes and the theme colors once. iconX is shared by
 * onDraw and onTouchEvent, so each hit area is centered on the icon drawn there. pressedIndex is
 * the only state that changes after construction: a touch down sets it and reports a press, onDraw
 * paints a circle behind that spot, and a touch up or cancel clears it and reports the release.
 * The view starts hidden.
 */
package helium314.keyboard.latin.suggestions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import helium314.keyboard.event.HapticEvent;
import helium314.keyboard.keyboard.KeyboardActionListener;
import helium314.keyboard.keyboard.internal.KeyboardIconsSet;
import helium314.keyboard.latin.common.ColorType;
import helium314.keyboard.latin.common.Colors;
import helium314.keyboard.latin.settings.Settings;
import helium314.keyboard.latin.utils.KtxKt;

import java.util.ArrayList;

/**
 * Header row of the text editing mode: a back chevron, a title and the undo, redo and clipboard
 * icons, each of which sends its key code to the listener.
 */
public final class TextEditHeaderView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint;
    public final Paint textPaint;
    public final Path path = new Path();
    public final ArrayList<Drawable> icons = new ArrayList<>();
    public final int pressedColor;
    public final int iconSize;
    public final float iconPitch;
    public final float iconEnd;
    public final float pressRadius;
    public final float backX;
    public final float titleX;
    public final float chevron;

    // Index -1 is the back chevron (code -201), -2 means nothing is pressed; the icons send the
    // codes below in the order they are shown.
    private static final int BACK = -1;
    /**
     * The icon at list position i sends codes[i], and the constructor loads the icons in that same
     * order. iconX counts positions from the right using this array's length.
     */
    public final int[] codes = new int[]{-131, -132, -213};

    /**
     * Set on touch down and read by onDraw to place the press circle; put back to -2 on up or
     * cancel.
     */
    public int pressedIndex = -2;
    public @Nullable KeyboardActionListener listener;

    public TextEditHeaderView(final Context context, final @Nullable AttributeSet attrs) {
        super(context, attrs);

        for (final String name : java.util.Arrays.asList("UNDO", "REDO", "CLIPBOARD")) {
            final @Nullable Drawable d = KeyboardIconsSet.instance.getNewDrawable(context, name);
            // mutate() gives each icon its own state, so the tint applied below does not change
            // other users of the same drawable. A missing icon is kept as null so list positions
            // still match codes.
            icons.add(d != null ? d.mutate() : null);
        }

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.8f,
                getResources().getDisplayMetrics()));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f,
                getResources().getDisplayMetrics()));
        final android.content.res.Resources r = getResources();
        iconSize = KtxKt.dpToPx(22, r);
        iconPitch = KtxKt.dpToPx(46, r);
        iconEnd = KtxKt.dpToPx(30, r);
        pressRadius = KtxKt.dpToPx(18, r);
        backX = KtxKt.dpToPx(22, r);
        titleX = KtxKt.dpToPx(42, r);
        chevron = KtxKt.dpToPx(8, r);
        final Colors colors = Settings.getInstance().getCurrent().mColors;
        colors.setBackground(this, ColorType.MAIN_BACKGROUND);
        final int fg = colors.get(ColorType.KEY_TEXT);
        // Blend the keyboard background 78% toward the key background, then brighten or darken
        // it so the press circle stands out.
        pressedColor = KtxKt.brightenOrDarken(ColorUtils.blendARGB(colors.get(ColorType.MAIN_BACKGROUND),
                colors.get(ColorType.KEY_BACKGROUND), 0.78f), true);
        for (final Drawable d : icons) if (d != null) d.setTint(fg);
        linePaint.setColor(fg);
        textPaint.setColor(fg);
        setVisibility(View.GONE);
    }

    public void setListener(final @Nullable KeyboardActionListener listener) {
        this.listener = listener;
    }

    public @Nullable KeyboardActionListener getListener() {
        return listener;
    }

    /**
     * Icons are right-aligned: the last one sits iconEnd from the right edge and each earlier one
     * iconPitch further left. At 1 px per dp and a width of 1080, indices 0, 1 and 2 give 958,
     * 1004 and 1050.
     */
    public float iconX(final int idx) {
        return getWidth() - iconEnd - (codes.length - 1 - idx) * iconPitch;
    }

    @Override
    public void onDraw(final @NonNull Canvas canvas) {
        final float cy = getHeight() / 2f;
        // The press circle is drawn first so the chevron or icon stays on top of it.
        if (pressedIndex != -2) {
            paint.setColor(pressedColor);
            final float x = pressedIndex == BACK ? backX : iconX(pressedIndex);
            canvas.drawCircle(x, cy, pressRadius, paint);
        }
        // Back chevron.
        path.reset();
        final float mid = chevron / 2f;
        // The three points form a left-pointing chevron that is chevron wide (mid on each side of
        // backX) and twice chevron tall, centered on cy.
        path.moveTo(backX + mid, cy - chevron);
        path.lineTo(backX - mid, cy);
        path.lineTo(backX + mid, cy + chevron);
        canvas.drawPath(path, linePaint);
        // Title, vertically centered.
        final float baselineY = cy - (textPaint.ascent() + textPaint.descent()) / 2f;
        // ascent is negative, so baselineY puts the middle of the glyph box at cy. With ascent -15
        // and descent 4, the baseline sits 5.5 px below cy.
        canvas.drawText("Úpravy textu", titleX, baselineY, textPaint);
        for (int i = 0; i < icons.size(); i++) {
            final Drawable d = icons.get(i);
            final int x = (int) iconX(i);
            final int half = iconSize / 2;
            if (d != null) {
                // Bounds are an iconSize square centered on iconX(i) and the view's mid-height.
                // Integer division rounds the half size down.
                d.setBounds(x - half, getHeight() / 2 - half, x + half, getHeight() / 2 + half);
                d.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(final @NonNull MotionEvent e) {
        final int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            final float x = e.getX();
            int best = BACK;
            for (int i = 0; i < codes.length; i++) {
                // The first icon within half a pitch of the touch wins, so neighboring hit areas
                // meet without a gap. A touch anywhere else, the title included, counts as the
                // back chevron. With the numbers above, x = 980 is 22 px from 958 and selects
                // index 0.
                if (Math.abs(x - iconX(i)) < iconPitch / 2f) { best = i; break; }
            }
            pressedIndex = best;
            // Only the press, with haptic feedback, is reported here; the code itself is sent on
            // release.
            if (listener != null) listener.onPressKey(best == BACK ? -201 : codes[best], 0, true, HapticEvent.KEY_PRESS);
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_UP && pressedIndex != -2) {
            // The release is not hit-tested: lifting the finger anywhere sends the code chosen on
            // touch down.
            final int code = pressedIndex == BACK ? -201 : codes[pressedIndex];
            pressedIndex = -2;
            invalidate();
            // onCodeInput comes before onReleaseKey, and both follow clearing the state and
            // requesting the redraw.
            if (listener != null) listener.onCodeInput(code, -1, -1, false);
            if (listener != null) listener.onReleaseKey(code, false);
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL && pressedIndex != -2) {
            // A cancelled gesture reports only the release, so no code is input.
            if (listener != null) listener.onReleaseKey(pressedIndex == BACK ? -201 : codes[pressedIndex], false);
            pressedIndex = -2;
            invalidate();
            return true;
        }
        // Every other event, such as a move, is also consumed so the view keeps receiving the
        // gesture through to its up or cancel.
        return true;
    }
}
