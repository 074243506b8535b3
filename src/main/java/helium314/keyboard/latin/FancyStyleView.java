/*
 * Draws an overlay that, while FancyStyleState.style is set, paints a pill-shaped "Aa ×" mark over
 * the right part of the space key, and when opened paints a wrapping strip of round chips for
 * picking a style. layoutChips computes the chip rectangles and stripBottom when the size changes
 * or the strip opens, and both onDraw and onTouchEvent then read them. While attached, the view
 * registers itself in FancyStyleState.view. The touch handlers change FancyStyleState.style and
 * finishWordFirst along with the view's own open and pressed fields, then call refresh to switch
 * visibility. onDraw schedules itself again every 400 ms, so the mark follows keyboard changes and
 * the strip closes once the keyboard is hidden.
 */
package helium314.keyboard.latin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewGroupKt;

import helium314.keyboard.event.HapticEvent;
import helium314.keyboard.keyboard.Key;
import helium314.keyboard.keyboard.Keyboard;
import helium314.keyboard.keyboard.KeyboardSwitcher;
import helium314.keyboard.latin.common.ColorType;
import helium314.keyboard.latin.common.Colors;
import helium314.keyboard.latin.common.Constants;
import helium314.keyboard.latin.settings.Settings;
import helium314.keyboard.latin.utils.KtxKt;

import java.util.ArrayList;
import java.util.stream.Collectors;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;

/**
 * Picker for fancy text styles: while a style is active, an "Aa ×" mark sits at the right end
 * of the space key; tapping it opens a strip of style chips, tapping its × turns the style off.
 */
public final class FancyStyleView extends View {

    /**
     * One tappable chip: label is the drawn text, style is null only for the close chip, and rect
     * is filled in by layoutChips and reused for every redraw and hit test.
     */
    public static final class Chip {
        public final String label;
        public final FancyStyle style;
        public final boolean close;
        public final RectF rect = new RectF();

        public Chip(final String label, final FancyStyle style, final boolean close) {
            this.label = label;
            this.style = style;
            this.close = close;
        }
    }

    /**
     * Fixed after construction; the list order is the layout order, left to right and row by row.
     */
    public final ArrayList<Chip> chips;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint chipPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint markPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Pixel sizes converted from dp once; chipHeight is also the minimum chip width, so a short
     * label gives a fully round chip.
     */
    public final float chipHeight;
    public final float gap;
    public final float chipPadding;

    /**
     * markRect is the drawn pill, and markTouchRect widens it to the whole height of the space key
     * and out to the key's right edge so near misses still count.
     */
    public final RectF markRect = new RectF();
    public final RectF markTouchRect = new RectF();

    public final int textColor;
    public final int circleColor;
    public final int pressedCircleColor;
    public final int stripColor;
    public final int accentColor;

    /**
     * markDownX keeps the x of the down event so the up event can decide between × and label by
     * where the finger landed; markCrossLeft is only set while drawing, so a tap can hit the ×
     * only after the mark has been drawn.
     */
    public boolean chipsOpen;
    public boolean markPressed;
    public float markDownX;
    public float markCrossLeft;
    public float stripBottom;
    /**
     * Chip under the current down event, or null; it is highlighted while held and applied on up
     * only if the finger is still inside it.
     */
    public Chip pressed;

    public FancyStyleView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        // one chip per FancyStyle in declaration order, the close chip comes last
        final ArrayList<Chip> list = new ArrayList<>(FancyStyle.values().length);
        for (final FancyStyle s : FancyStyle.values()) {
            // Runs each code point of the style's title through convert and keeps the original
            // character where convert returns null, so each chip shows its name in its own style.
            final String preview = s.title.codePoints().mapToObj(c -> {
                final String mapped = s.convert(c);
                return mapped != null ? mapped : new String(Character.toChars(c));
            }).collect(Collectors.joining());
            list.add(new Chip(preview, s, false));
        }
        chips = (ArrayList<Chip>) CollectionsKt.plus(list, new Chip("×", null, true));

        // Text sizes use sp so they follow the system font scale, while chip geometry uses dp.
        chipPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        chipPaint.setTextAlign(Paint.Align.CENTER);
        markPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
        markPaint.setTextAlign(Paint.Align.CENTER);
        markPaint.setColor(Color.WHITE);
        chipHeight = KtxKt.dpToPx(34, getResources());
        gap = KtxKt.dpToPx(8, getResources());
        chipPadding = KtxKt.dpToPx(12, getResources());

        // Colors are read once from the current settings, so a later theme change only shows up in
        // a newly created view.
        final Colors colors = Settings.getInstance().getCurrent().mColors;
        textColor = colors.get(ColorType.KEY_TEXT);
        // mix the key background into the main background
        circleColor = ColorUtils.blendARGB(colors.get(ColorType.MAIN_BACKGROUND),
                colors.get(ColorType.KEY_BACKGROUND), 0.78f);
        pressedCircleColor = KtxKt.brightenOrDarken(circleColor, true);
        // Alpha 242 of 255 makes the strip about 95% opaque.
        stripColor = ColorUtils.setAlphaComponent(colors.get(ColorType.MAIN_BACKGROUND), 242);
        accentColor = colors.get(ColorType.TOOL_BAR_KEY_ENABLED_BACKGROUND);
        // Starts hidden; refresh shows it once a style is active or the chips open.
        setVisibility(GONE);
    }

    /**
     * True only while the main keyboard view is on screen and neither the emoji palette nor the
     * clipboard history replaces it; both the strip and the mark depend on this.
     */
    public static boolean keyboardShown() {
        final KeyboardSwitcher switcher = KeyboardSwitcher.getInstance();
        return switcher.mKeyboardView != null && switcher.mKeyboardView.isShown()
                && !switcher.isShowingEmojiPalettes() && !switcher.isShowingClipboardHistory();
    }

    /**
     * Does nothing when already closed; otherwise it drops the pressed chip and lets refresh hide
     * the view if no style is active.
     */
    public void closeChips() {
        if (!chipsOpen) return;
        chipsOpen = false;
        pressed = null;
        refresh();
    }

    /**
     * Places chips left to right with gap spacing, wraps when a chip would pass width minus gap,
     * and records stripBottom under the last row. Example in pixels, with width 400, gap 8,
     * chipHeight 34 and chips 120 wide: x runs 8, 136, 264, and the fourth would end at 512 > 392,
     * so it wraps to x 8, y 8 + 34 + 8 = 50.
     */
    public void layoutChips() {
        if (getWidth() == 0) return; // not measured yet
        float x = gap;
        float y = gap;
        for (final Chip chip : chips) {
            final float textWidth = chipPaint.measureText(chip.label) + 2 * chipPadding;
            final float chipWidth = Math.max(textWidth, chipHeight);
            // The x > gap test lets a chip wider than the row stay alone on its row instead of
            // first leaving an empty row.
            if (x + chipWidth > getWidth() - gap && x > gap) {
                x = gap;
                y += chipHeight + gap;
            }
            chip.rect.set(x, y, x + chipWidth, y + chipHeight);
            x += chipWidth + gap;
        }
        stripBottom = y + chipHeight + gap;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered so the touch handling can refresh the view through FancyStyleState.view;
        // cleared again on detach.
        FancyStyleState.view = this;
    }

    @Override
    public void onDetachedFromWindow() {
        FancyStyleState.view = null;
        // The strip is closed on detach so a reattached view starts with at most the mark.
        chipsOpen = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutChips();
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // without an exact height, take the height of the tallest sibling
        final int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (getParent() instanceof final ViewGroup parent) {
            // Uses the largest last measured height among the parent's other children, or 0 if
            // there are none.
            final Integer largest = SequencesKt.maxOrNull(SequencesKt.map(
                    SequencesKt.filter(ViewGroupKt.getChildren(parent), v -> v != this), View::getMeasuredHeight));
            height = largest != null ? largest : 0;
        } else {
            height = 0;
        }
        // Width always takes the spec size, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // closeChips ends in refresh, which invalidates, so the mark is handled in the next draw.
        if (chipsOpen && !keyboardShown()) {
            closeChips();
            return;
        }
        if (chipsOpen) {
            // a rounded strip behind the chips
            final float radius = KtxKt.dpToPx(16, getResources());
            paint.setColor(stripColor);
            // The top starts one radius above the view, so only the bottom corners show as
            // rounded.
            canvas.drawRoundRect(0, -radius, getWidth(), stripBottom, radius, radius, paint);
            for (final Chip chip : chips) {
                // The close chip never counts as active because its style is null, even while
                // FancyStyleState.style is also null.
                final boolean active = chip.style != null && chip.style == FancyStyleState.style;
                // Active wins over pressed, so pressing the current style keeps the accent color.
                paint.setColor(active ? accentColor : chip == pressed ? pressedCircleColor : circleColor);
                canvas.drawRoundRect(chip.rect, chipHeight / 2, chipHeight / 2, paint);
                chipPaint.setColor(active ? Color.WHITE : textColor);
                // Ascent is negative, so subtracting half of ascent plus descent centres the
                // glyphs vertically on the chip.
                canvas.drawText(chip.label, chip.rect.centerX(),
                        chip.rect.centerY() - (chipPaint.ascent() + chipPaint.descent()) / 2, chipPaint);
            }
        }
        final FancyStyle style = FancyStyleState.style;
        if (style == null) return; // no mark without an active style
        if (!chipsOpen) {
            // Both rectangles are emptied first, so a mark that cannot be placed also cannot be
            // touched.
            markRect.setEmpty();
            markTouchRect.setEmpty();
            // Every break skips only the drawing; the delayed redraw below still runs.
            drawMark: {
                // position the mark at the right end of the space key
                if (!keyboardShown()) break drawMark;
                final KeyboardSwitcher switcher = KeyboardSwitcher.getInstance();
                if (switcher.mKeyboardView == null) break drawMark;
                final Keyboard keyboard = switcher.getKeyboard();
                final Key space = keyboard == null ? null : keyboard.getKey(Constants.CODE_SPACE);
                if (space == null) break drawMark;
                final int keyWidth = space.getWidth();
                final int keyHeight = space.getHeight();
                // sample "Aa" in the active style
                final String upper = style.convert('A');
                final String lower = style.convert('a');
                final String sample = (upper == null ? "A" : upper) + (lower == null ? "a" : lower);
                // right and top edge of the space key
                final int keyRight = switcher.mKeyboardView.getLeft() + switcher.mKeyboardView.getPaddingLeft()
                        + space.getX() + keyWidth;
                final int keyTop = switcher.mKeyboardView.getTop() + switcher.mKeyboardView.getPaddingTop() + space.getY();
                final float labelWidth = markPaint.measureText(sample) + KtxKt.dpToPx(12, getResources());
                // the mark is only drawn when it fits into half of the space key
                final float crossWidth = markPaint.measureText("×") + KtxKt.dpToPx(14, getResources());
                final float markWidth = labelWidth + crossWidth;
                // 55% of the key height, capped at 24 dp; for example, a 40 px key gives a 22 px
                // mark.
                final float markHeight = Math.min(0.55f * keyHeight, KtxKt.dpToPx(24, getResources()));
                // With a 300 px space key the mark may be at most 150 px wide; a wider sample
                // leaves no mark at all.
                if (markWidth > 0.5f * keyWidth) break drawMark;
                final float markRight = keyRight - KtxKt.dpToPx(8, getResources());
                final float markTop = keyTop + (keyHeight - markHeight) / 2;
                markRect.set(markRight - markWidth, markTop, markRight, markTop + markHeight);
                // The touch area runs from the pill's left edge to the key's right edge, including
                // the 8 dp margin, over the full key height.
                markTouchRect.set(markRect.left, keyTop, keyRight, keyTop + keyHeight);
                // touches from here on to the right hit the ×
                markCrossLeft = markRight - crossWidth;
                paint.setColor(accentColor);
                canvas.drawRoundRect(markRect, markHeight / 2, markHeight / 2, paint);
                final float centerY = markRect.centerY() - (markPaint.ascent() + markPaint.descent()) / 2;
                // The label and the × are each centred in their own share of the pill width.
                canvas.drawText(sample, markRect.left + labelWidth / 2, centerY, markPaint);
                canvas.drawText("×", markRight - crossWidth / 2, centerY, markPaint);
            }
        }
        // The style-null return above skips this, so the cycle stops until refresh invalidates
        // again.
        postInvalidateDelayed(400);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // While the strip is open, every event is consumed except a down outside the strip, which
        // closes it and returns false.
        if (chipsOpen) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // close the chips when the keyboard is gone or the touch is below the strip
                if (!keyboardShown() || event.getY() > stripBottom) {
                    closeChips();
                    return false;
                }
                pressed = null;
                for (final Chip chip : chips) {
                    if (chip.rect.contains(event.getX(), event.getY())) {
                        pressed = chip;
                        break;
                    }
                }
                if (pressed != null)
                    AudioAndHapticFeedbackManager.getInstance().performHapticAndAudioFeedback(-10008, this, HapticEvent.KEY_PRESS);
                invalidate();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                final Chip chip = pressed;
                pressed = null;
                // The chip is applied only if the up lands in the same chip as the down, so
                // sliding off cancels the choice.
                if (chip != null && chip.rect.contains(event.getX(), event.getY())) {
                    // Tapping close or the already active style clears the style; any other chip
                    // selects its own.
                    FancyStyleState.style = chip.close || chip.style == FancyStyleState.style ? null : chip.style;
                    // only picking a new style finishes the current word first
                    FancyStyleState.finishWordFirst = FancyStyleState.style != null;
                    if (FancyStyleState.view != null) FancyStyleState.view.refresh();
                    closeChips();
                }
                invalidate();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                pressed = null;
                invalidate();
                return true;
            }
            return true; // swallow moves and other actions while selecting a style
        }
        // The gesture is claimed only when the down lands in the mark's touch area; returning
        // false otherwise stops later events of that gesture from coming here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            markPressed = FancyStyleState.style != null && keyboardShown()
                    && markTouchRect.contains(event.getX(), event.getY());
            markDownX = event.getX();
            if (markPressed)
                AudioAndHapticFeedbackManager.getInstance().performHapticAndAudioFeedback(-10008, this, HapticEvent.KEY_PRESS);
            return markPressed;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (markPressed) {
                // The choice uses the down position, not the up: a press that starts on the ×
                // clears the style, and one on the label opens the strip.
                if (markDownX >= markCrossLeft) {
                    FancyStyleState.style = null;
                    FancyStyleState.finishWordFirst = false;
                    if (FancyStyleState.view != null) FancyStyleState.view.refresh();
                } else if (chipsOpen) {
                    closeChips();
                } else if (keyboardShown()) {
                    chipsOpen = true;
                    // Chips are laid out again at the current width before refresh shows them.
                    layoutChips();
                    refresh();
                }
            }
            markPressed = false;
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            markPressed = false;
            return true;
        }
        return true;
    }

    /**
     * The view is shown while the strip is open or a style is active and hidden otherwise; the
     * invalidate restarts the 400 ms redraw cycle.
     */
    public void refresh() {
        setVisibility(chipsOpen || FancyStyleState.style != null ? VISIBLE : GONE);
        invalidate();
    }
}
