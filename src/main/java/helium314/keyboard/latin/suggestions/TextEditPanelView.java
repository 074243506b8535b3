package helium314.keyboard.latin.suggestions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import cz.adamhorak.klavesnice.verejna.R;

import helium314.keyboard.event.HapticEvent;
import helium314.keyboard.keyboard.Key;
import helium314.keyboard.keyboard.Keyboard;
import helium314.keyboard.keyboard.KeyboardActionListener;
import helium314.keyboard.keyboard.KeyboardSwitcher;
import helium314.keyboard.keyboard.internal.KeyboardIconsSet;
import helium314.keyboard.latin.HandwritingView;
import helium314.keyboard.latin.VoiceInputView;
import helium314.keyboard.latin.common.ColorType;
import helium314.keyboard.latin.common.Colors;
import helium314.keyboard.latin.common.Constants;
import helium314.keyboard.latin.settings.Settings;
import helium314.keyboard.latin.utils.KtxKt;

import java.util.Arrays;

import kotlin.Pair;

/**
 * Text editing panel: a D-pad for caret movement with word jumps and a centre "Vybrat" pill
 * that toggles selection mode, a cut / copy / paste block and an enter block on the right, and
 * a bottom row with line start, select all, line end and delete. Touches are sent to the
 * listener as key codes.
 */
public final class TextEditPanelView extends View {
    // Fractions of the view size for the D-pad and the right-hand blocks.
    private static final float PAD_L = 0.034f, PAD_R = 0.667f, PAD_T = 0.070f, PAD_B = 0.760f;
    /**
     * The 0.03-of-width gap between PAD_R and TEXT_L is split at its midpoint (0.682 of the width)
     * when touches are assigned to the pad or to the right column.
     */
    private static final float TEXT_L = 0.697f, TEXT_R = 0.953f;
    /**
     * With these values TEXT_B = 0.070 + 0.690 × 0.72 ≈ 0.567 of the height, and the enter block
     * fills the rest down to PAD_B.
     */
    private static final float TEXT_T = PAD_T, TEXT_B = PAD_T + (PAD_B - PAD_T) * 0.72f;
    /**
     * This gap is multiplied by the width although it is a vertical gap, so on a 1000 px wide view
     * it is 22 px whatever the height.
     */
    private static final float ENTER_GAP = 0.022f;       // gap text block ↔ enter block, fraction of width
    // Size of the centre pill relative to the pad.
    private static final float PILL_FRAC_W = 0.30f;
    private static final float PILL_FRAC_H = 0.20f;
    // Horizontal inset of the side chevrons from the pad edge, fraction of the pad width.
    private static final float QUADRANT_INSET = 0.13f;
    // Chevron size / press highlight radius, dp (converted for the display density).
    private static final int CHEVRON_DP = 7;
    private static final int PRESS_RADIUS_DP = 26;
    // Task instances kept as fields so post/removeCallbacks match by identity.
    private final Runnable longPress;
    private final Runnable redraw;

    // Key code sent on tap, key code sent on long press (0 = none), and whether holding repeats.
    public enum Zone {
        UP(-23, 0, true),
        DOWN(-24, 0, true),
        LEFT(-21, 0, true),
        RIGHT(-22, 0, true),
        WORD_LEFT(-10015, 0, true),
        WORD_RIGHT(-10016, 0, true),
        /**
         * The two-argument zones never repeat, and they are the only ones with a long-press code,
         * so the repeater and the long-press task are never posted for the same press.
         */
        SELECT(-10200, -34),
        /**
         * CUT, COPY and PASTE must stay consecutive and in this order, because onDraw turns their
         * ordinal offset (0, 1, 2) into the highlighted third of the text block.
         */
        CUT(-32, 0, false),
        COPY(-31, 0, false),
        PASTE(-33, 0, false),
        ENTER(Constants.CODE_ENTER, 0, true),
        LINE_START(-27, -25),
        SELECT_ALL(-35, 0, false),
        LINE_END(-28, -26),
        DELETE(Constants.CODE_DELETE, 0, true);

        public final int code;
        public final int longCode;
        public final boolean repeats;
        Zone(int code, int longCode) { this(code, longCode, false); }
        Zone(int code, int longCode, boolean repeats) {
            this.code = code; this.longCode = longCode; this.repeats = repeats;
        }
    }

    @NonNull private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @NonNull private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @NonNull private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Corner radius, chevron size and press highlight radius, px.
    private final float corner, chevron, pressRadius;
    // Pixel boxes computed in onSizeChanged:
    //  - pad:         the D-pad box;
    //  - pill:        the centred Vybrat toggle;
    //  - textBlock:   upper-right Vyjmout / Kopírovat / Vložit;
    //  - enterBlock:  lower-right Enter;
    //  - tmpRect:     reusable press-highlight rect.
    private final RectF pad = new RectF();
    private final RectF pill = new RectF();
    private final RectF textBlock = new RectF();
    private final RectF enterBlock = new RectF();
    private final RectF tmpRect = new RectF();
    private final Path path = new Path();
    @NonNull private final Runnable repeater;
    // Held zone, whether its tap was already consumed (long press or repeat), and the repeat
    // counter.
    private Zone pressed;
    private boolean pressHandled;
    private int repeatCount;

    private final int textColor;
    private final int blockColor;
    private final int pressedColor;
    private final int pillColor;
    // Pill colour while selection mode is on.
    private final int activeColor;
    // Enter and delete icons, tinted with the text colour.
    @Nullable private final Drawable enterIcon;
    @Nullable private final Drawable deleteIcon;
    private final int iconSize;
    @Nullable private KeyboardActionListener listener;

    public TextEditPanelView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.7f,
                getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
                getResources().getDisplayMetrics()));
        final Resources res = getResources();
        corner = KtxKt.dpToPx(18, res);
        chevron = KtxKt.dpToPx(CHEVRON_DP, res);
        pressRadius = KtxKt.dpToPx(PRESS_RADIUS_DP, res);
        iconSize = KtxKt.dpToPx(24, res);
        // While a repeating zone is held, its code is sent again and again.
        repeater = new Runnable() {
            @Override
            public void run() {
                final Zone zone = pressed;
                if (zone == null) return;
                pressHandled = true;
                repeatCount++;
                if (listener != null) listener.onCodeInput(zone.code, -1, -1, true);
                // The first run comes 400 ms after the touch goes down, then every 50 ms. A 1 s
                // hold sends the code 13 times, and because pressHandled is set, the release adds
                // no extra tap.
                postDelayed(this, 50L);
            }
        };
        longPress = this::onLongPress;
        redraw = this::invalidate;

        final Colors colors = Settings.sInstance.mSettingsValues.mColors;
        colors.setBackground(this, ColorType.MAIN_BACKGROUND);
        textColor = colors.get(ColorType.KEY_TEXT);
        // Block fill: a blend of the keyboard background and the key background.
        blockColor = ColorUtils.blendARGB(colors.get(ColorType.MAIN_BACKGROUND),
                colors.get(ColorType.KEY_BACKGROUND), 0.78f);
        pressedColor = KtxKt.brightenOrDarken(blockColor, true);
        pillColor = ColorUtils.blendARGB(blockColor, textColor, 0.12f);
        // The clipboard pin colour marks selection mode as on; its label is drawn in white.
        activeColor = colors.get(ColorType.CLIPBOARD_PIN);
        final KeyboardIconsSet iconSet = KeyboardIconsSet.instance;
        @Nullable final Drawable delete = iconSet.getNewDrawable(context, "delete_key");
        if (delete != null) {
            // The drawable is mutated before tinting so that the tint does not spread to other
            // drawables sharing its state.
            final Drawable mutable = delete.mutate();
            if (mutable != null) { mutable.setTint(textColor); deleteIcon = mutable; }
            else deleteIcon = null;
        } else deleteIcon = null;
        @Nullable final Drawable enter = iconSet.getNewDrawable(context, "enter_key");
        if (enter != null) {
            final Drawable mutable = enter.mutate();
            if (mutable != null) { mutable.setTint(textColor); enterIcon = mutable; }
            else enterIcon = null;
        } else enterIcon = null;
        textPaint.setColor(textColor);

        linePaint.setColor(textColor);
        // This call goes through the override below, which calls endPress. It must stay after
        // repeater and longPress are assigned, and it leaves the panel hidden until it is shown.
        setVisibility(View.GONE);
    }

    @Nullable
    public KeyboardActionListener getListener() {
        return listener;
    }

    public void setListener(@Nullable final KeyboardActionListener newListener) {
        listener = newListener;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Without an exact height, take the height of the tallest sibling.
            final ViewParent parent = getParent();
            final ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            Integer tallest = null;
            if (group != null) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    final View child = group.getChildAt(i);
                    if (child == this) continue;
                    // This is each sibling's last measured height, so a sibling not yet measured
                    // in this pass contributes its previous value (0 before its first measure).
                    final int childHeight = child.getMeasuredHeight();
                    if (tallest == null || tallest < childHeight) tallest = childHeight;
                }
            }
            // With no parent group, or no other children, the spec size is used even though it is
            // not exact.
            height = tallest != null ? tallest : MeasureSpec.getSize(heightMeasureSpec);
        }
        // The keyboard bottom padding is subtracted in both branches.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height - KtxKt.keyboardBottomPadding(this));
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        pad.set(w * PAD_L, h * PAD_T, w * PAD_R, h * PAD_B);
        // The pill is centred on the pad and is 30% of the pad width by 20% of its height.
        pill.set(pad.centerX() - pad.width() * PILL_FRAC_W / 2f, pad.centerY() - pad.height() * PILL_FRAC_H / 2f,
                pad.centerX() + pad.width() * PILL_FRAC_W / 2f, pad.centerY() + pad.height() * PILL_FRAC_H / 2f);
        textBlock.set(w * TEXT_L, h * TEXT_T, w * TEXT_R, h * TEXT_B);
        // The enter block reaches down to PAD_B, so its bottom lines up with the pad's bottom.
        enterBlock.set(w * TEXT_L, textBlock.bottom + w * ENTER_GAP, w * TEXT_R, h * PAD_B);
    }

    /** Draw a chevron arrow centred at (cx, cy) pointing along direction (dx, dy), stroked with
     * linePaint. */
    private void drawChevron(final Canvas canvas, final float cx, final float cy,
            final float dx, final float dy) {
        final float halfLen = chevron / 2f;
        path.reset();
        // For direction (1, 0) the points are (cx − h, cy − c), the tip (cx + h, cy) and (cx − h,
        // cy + c), where h = chevron/2 and c = chevron. Only axis-aligned unit directions give a
        // symmetric arrow.
        path.moveTo(cx - dx * halfLen - dy * chevron, cy - dy * halfLen - dx * chevron);
        path.lineTo(cx + dx * halfLen, cy + dy * halfLen);
        path.lineTo(cx - dx * halfLen + dy * chevron, cy - dy * halfLen + dx * chevron);
        canvas.drawPath(path, linePaint);
    }

    private void drawLabel(final Canvas canvas, final String label, final float cx, final float cy) {
        // ascent is negative, so this centres the glyphs on cy. For example, ascent −13 and
        // descent 4 put the baseline at cy + 4.5.
        final float baseline = cy - (textPaint.ascent() + textPaint.descent()) / 2f;
        canvas.drawText(label, cx, baseline, textPaint);
    }

    @Override
    protected void onDraw(@NonNull final Canvas canvas) {
        // Block backgrounds, then the press highlight of the held zone.
        fillPaint.setColor(blockColor);
        canvas.drawRoundRect(pad, corner, corner, fillPaint);
        canvas.drawRoundRect(textBlock, corner, corner, fillPaint);
        canvas.drawRoundRect(enterBlock, corner, corner, fillPaint);
        final Zone current = pressed;
        if (current != null) {
            fillPaint.setColor(pressedColor);
            final float rowH = textBlock.height() / 3f;
            switch (current) {
                case UP: case DOWN: case LEFT: case RIGHT:
                case WORD_LEFT: case WORD_RIGHT: {
                    final Pair<Number, Number> arrow = arrowCenter(current);
                    canvas.drawCircle(arrow.getFirst().floatValue(), arrow.getSecond().floatValue(),
                            pressRadius, fillPaint);
                    break;
                }
                case SELECT:
                    // The pill itself is drawn in the pressed colour below.
                    break;
                case CUT: case COPY: case PASTE:
                    tmpRect.set(textBlock.left, textBlock.top + (current.ordinal() - Zone.CUT.ordinal()) * rowH,
                            textBlock.right, textBlock.top + ((current.ordinal() - Zone.CUT.ordinal()) + 1) * rowH);
                    canvas.drawRoundRect(tmpRect, corner, corner, fillPaint);
                    break;
                case ENTER:
                    canvas.drawRoundRect(enterBlock, corner, corner, fillPaint);
                    break;
                case LINE_START:
                    canvas.drawCircle(getWidth() * 0.10f, bottomRowY(), pressRadius, fillPaint);
                    break;
                case SELECT_ALL: {
                    // An oval behind the "Vybrat vše" label.
                    final float row = bottomRowY();
                    // The oval spans 40% of the pad width, centred under the "Vybrat vše" label
                    // drawn at pad.centerX().
                    tmpRect.set(pad.centerX() - pad.width() * 0.2f, row - pressRadius * 0.8f,
                            pad.centerX() + pad.width() * 0.2f, bottomRowY() + pressRadius * 0.8f);
                    canvas.drawRoundRect(tmpRect, tmpRect.height() / 2f, tmpRect.height() / 2f, fillPaint);
                    break;
                }
                case LINE_END:
                    canvas.drawCircle(getWidth() * 0.60f, bottomRowY(), pressRadius, fillPaint);
                    break;
                case DELETE:
                    canvas.drawCircle(getWidth() * 0.86f, bottomRowY(), pressRadius, fillPaint);
                    break;
            }
        }

        // === Direction chevrons of the D-pad. ===
        {
            final Pair<Number, Number> upArrow = arrowCenter(Zone.UP);
            drawChevron(canvas, upArrow.getFirst().floatValue(), upArrow.getSecond().floatValue(), 0f, -1f);
        }
        {
            final Pair<Number, Number> downArrow = arrowCenter(Zone.DOWN);
            drawChevron(canvas, downArrow.getFirst().floatValue(), downArrow.getSecond().floatValue(), 0f, 1f);
        }
        {
            final Pair<Number, Number> leftArrow = arrowCenter(Zone.LEFT);
            drawChevron(canvas, leftArrow.getFirst().floatValue(), leftArrow.getSecond().floatValue(), -1f, 0f);
        }
        {
            final Pair<Number, Number> rightArrow = arrowCenter(Zone.RIGHT);
            drawChevron(canvas, rightArrow.getFirst().floatValue(), rightArrow.getSecond().floatValue(), 1f, 0f);
        }
        // Faint double chevrons in the lower corners for the word jumps.
        linePaint.setAlpha(110);
        {
            final Pair<Number, Number> wordLeftArrow = arrowCenter(Zone.WORD_LEFT);
            final float wlx = wordLeftArrow.getFirst().floatValue(), wly = wordLeftArrow.getSecond().floatValue();
            final float off = chevron * 0.5f;
            drawChevron(canvas, wlx - off, wly, -1f, 0f); drawChevron(canvas, wlx + off, wly, -1f, 0f);
        }
        {
            final Pair<Number, Number> wordRightArrow = arrowCenter(Zone.WORD_RIGHT);
            final float wrx = wordRightArrow.getFirst().floatValue(), wry = wordRightArrow.getSecond().floatValue();
            final float off = chevron * 0.5f;
            drawChevron(canvas, wrx - off, wry, 1f, 0f); drawChevron(canvas, wrx + off, wry, 1f, 0f);
        }
        // The alpha is restored because the bottom-row chevrons and bars below are stroked with
        // the same paint.
        linePaint.setAlpha(255);
        // Centre Vybrat pill: active colour while the selection key is locked, pressed colour while
        // held, plain pill colour otherwise.
        final Keyboard activeKeyboard = KeyboardSwitcher.sInstance.getKeyboard();
        // The lock state lives on the keyboard's key, not in this view, so the pill follows it on
        // every draw.
        final Key selectKey = activeKeyboard != null ? activeKeyboard.getKey(Zone.SELECT.code) : null;
        final boolean selectOn = selectKey != null && selectKey.mLocked;
        fillPaint.setColor(selectOn ? activeColor : (pressed == Zone.SELECT ? pressedColor : pillColor));
        canvas.drawRoundRect(pill, pill.height() / 2f, pill.height() / 2f, fillPaint);
        // White label on the active colour, text colour otherwise.
        textPaint.setColor(selectOn ? Color.WHITE : textColor);
        drawLabel(canvas, "Vybrat", pill.centerX(), pill.centerY());

        textPaint.setColor(textColor);
        // === Cut / copy / paste labels, one per third of the text block. ===
        final float textRowH = textBlock.height() / 3f;
        int blockRow = 0;
        // This order must match the touch mapping in onTouchEvent: top third CUT, middle COPY,
        // bottom PASTE.
        for (final String labelText : Arrays.asList("Vyjmout", "Kopírovat", "Vložit")) {
            final int rowIndex = blockRow++;
            drawLabel(canvas, labelText, textBlock.centerX(), textBlock.top + (rowIndex + 0.5f) * textRowH);
        }
        // === Enter icon centred in its block. ===
        final float ex = enterBlock.centerX(), ey = enterBlock.centerY();
        if (enterIcon != null) {
            final int half = iconSize / 2;
            enterIcon.setBounds((int) ex - half, (int) ey - half, (int) ex + half, (int) ey + half);
            enterIcon.draw(canvas);
        }
        // === Bottom row: line start, select all, line end, divider, delete. ===
        final float row = bottomRowY();
        // The x positions 0.10, 0.60 and 0.86 of the width match the LINE_START, LINE_END and
        // DELETE highlight circles drawn above.
        final float gx = getWidth() * 0.10f, gap = chevron * 0.3f;
        drawChevron(canvas, gx + gap, row, -1f, 0f);
        // A vertical bar beside the chevron marks the line start (and line end below).
        canvas.drawLine(gx - chevron * 0.7f, row - chevron, gx - chevron * 0.7f, row + chevron, linePaint);
        drawLabel(canvas, "Vybrat vše", pad.centerX(), row);
        drawChevron(canvas, getWidth() * 0.60f - gap, row, 1f, 0f);
        canvas.drawLine(getWidth() * 0.60f + chevron * 0.7f, row - chevron,
                getWidth() * 0.60f + chevron * 0.7f, row + chevron, linePaint);
        linePaint.setAlpha(70);
        // This divider at 0.74 of the width is the hit boundary between LINE_END and DELETE.
        canvas.drawLine(getWidth() * 0.74f, row - chevron * 1.6f, getWidth() * 0.74f, row + chevron * 1.6f, linePaint);
        linePaint.setAlpha(255);
        // Delete icon at the right end of the bottom row.
        final float del = getWidth() * 0.86f;
        // This early return ends the method, so anything drawn after the delete icon must be
        // placed before it.
        if (deleteIcon == null) return;
        final int halfSize = iconSize / 2;
        deleteIcon.setBounds((int) del - halfSize, (int) row - halfSize, (int) del + halfSize, (int) row + halfSize);
        deleteIcon.draw(canvas);
    }

    private float bottomRowY() {
        // For example, with h = 300 the pad bottom is 228 and the row sits at y = 264.
        return (pad.bottom + getHeight()) / 2f;         // midway between the pad and the bottom edge
    }

    // === Centers of the D-pad arrows ===

    @NonNull
    private Pair<Number, Number> arrowCenter(final Zone zone) {
        final float x, y;
        switch (zone) {
            case UP: x = pad.centerX(); y = pad.top + pad.height() / 6f; break;
            case DOWN: x = pad.centerX(); y = pad.bottom - pad.height() / 6f; break;
            case LEFT: x = pad.left + pad.width() * QUADRANT_INSET; y = pad.centerY(); break;
            case RIGHT: x = pad.right - pad.width() * QUADRANT_INSET; y = pad.centerY(); break;
            case WORD_LEFT: x = pad.left + pad.width() * QUADRANT_INSET; y = pad.bottom - pad.height() / 6f; break;
            // The default branch serves WORD_RIGHT and any other zone passed in.
            default: x = pad.right - pad.width() * QUADRANT_INSET; y = pad.bottom - pad.height() / 6f;
        }
        return new Pair<>(x, y);
    }

    // === Input ===

    private void endPress() {
        // This does not redraw; callers invalidate. pressHandled is reset on the next ACTION_DOWN.
        removeCallbacks(repeater);
        removeCallbacks(longPress);
        pressed = null;
    }

    // Sends the held zone's long-press code once; the tap on release is then skipped.
    private void onLongPress() {
        final Zone zone = pressed;
        if (zone == null) return;
        final int longCode = zone.longCode;
        // This is set before sending, so ACTION_UP only sends the release of zone.code and no tap.
        pressHandled = true;
        if (listener != null) listener.onPressKey(longCode, 0, true, HapticEvent.KEY_LONG_PRESS);
        if (listener != null) listener.onCodeInput(longCode, -1, -1, false);
        if (listener != null) listener.onReleaseKey(longCode, false);
        invalidate();
        // Removing before posting keeps at most one delayed redraw pending.
        removeCallbacks(redraw);
        postDelayed(redraw, 120L);
    }

    @Override
    protected void onDetachedFromWindow() {
        // This stops the repeat and long-press tasks so they cannot fire once the view is off the
        // window.
        endPress();
        super.onDetachedFromWindow();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(@NonNull final MotionEvent event) {
        final float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                final Zone zone;
                // The checks run in order: bottom row, right column, pill, then D-pad. Checking
                // the pill first keeps the centre from resolving to a direction.
                if (y > pad.bottom) {
                    // Bottom row, split at fixed fractions of the width.
                    if (x < getWidth() * 0.20f) zone = Zone.LINE_START;
                    else if (x < getWidth() * 0.48f) zone = Zone.SELECT_ALL;
                    else if (x < getWidth() * 0.74f) zone = Zone.LINE_END;
                    else zone = Zone.DELETE;
                } else if (x > (pad.right + textBlock.left) / 2f) {
                    // Right column: Enter below the gap, otherwise the three thirds map to
                    // Vyjmout / Kopírovat / Vložit.
                    zone = y > (textBlock.bottom + enterBlock.top) / 2f ? Zone.ENTER
                            : y < textBlock.top + textBlock.height() / 3f ? Zone.CUT
                            : y < textBlock.top + 2 * textBlock.height() / 3f ? Zone.COPY : Zone.PASTE;
                } else if (pill.contains(x, y)) {
                    zone = Zone.SELECT;
                } else {
                    // D-pad: position relative to the pad centre, normalized to -1..1.
                    final float nx = (x - pad.centerX()) / (pad.width() / 2f);
                    // Touches above or left of the pad still land here with values beyond ±1 and
                    // map by the same rules. Word corners need ny > 0.55 and |nx| > 0.55: nx 0.6,
                    // ny 0.7 gives WORD_RIGHT, while nx 0.6, ny 0.5 gives RIGHT.
                    final float ny = (y - pad.centerY()) / (pad.height() / 2f);
                    // The lower corners are the word jumps; elsewhere the dominant axis decides.
                    zone = ny > 0.55f && Math.abs(nx) > 0.55f
                            ? (nx < 0 ? Zone.WORD_LEFT : Zone.WORD_RIGHT)
                            : Math.abs(nx) > Math.abs(ny) ? (nx < 0 ? Zone.LEFT : Zone.RIGHT)
                            : (ny < 0 ? Zone.UP : Zone.DOWN);
                }
                // The zone is fixed until up or cancel; sliding the finger never changes it.
                pressed = zone;
                pressHandled = false;
                repeatCount = 0;
                if (listener != null) listener.onPressKey(zone.code, 0, true, HapticEvent.KEY_PRESS);
                if (zone.repeats) postDelayed(repeater, 400L);
                // Only SELECT, LINE_START and LINE_END reach this, after the system long-press
                // timeout.
                if (zone.longCode != 0) postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                invalidate();    // show the press highlight
                return true;
            }
            case MotionEvent.ACTION_UP: {
                final Zone zone = pressed;
                if (zone != null) {
                    if (!pressHandled) {
                        // The tap code is sent only if neither a repeat nor a long press already
                        // consumed the press.
                        if (listener != null) listener.onCodeInput(zone.code, -1, -1, false);
                    }
                    // The release always carries zone.code, even after a long press sent longCode.
                    if (listener != null) listener.onReleaseKey(zone.code, false);
                }
                endPress();
                invalidate();    // clear the highlight
                removeCallbacks(redraw);
                postDelayed(redraw, 120L);    // redraw again after the action took effect
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled press sends only the release, never the tap code.
                if (pressed != null && listener != null) listener.onReleaseKey(pressed.code, false);
                endPress();
                invalidate();
                return true;
        }
        // Other actions, such as moves, are consumed without effect.
        return true;
    }

    // === Visibility: showing the panel hides voice input and handwriting; hiding it ends any
    // press. ===

    @Override
    public void setVisibility(final int visibility) {
        if (visibility == View.VISIBLE) {
            final ViewParent parent = getParent();
            final ViewGroup groupView = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            final VoiceInputView voice = groupView != null
                    ? groupView.findViewById(R.id.voice_panel) : null;
            // The voice panel is looked up by id inside the parent, so it is only hidden when it
            // lives under the same parent.
            if (voice != null) voice.hide();
            if (HandwritingView.instance != null) HandwritingView.instance.hide();
        } else {
            // Cancel the in-flight hold (endPress also drops the pending repeater + longPress).
            endPress();
        }
        // Hiding the panel also drops any pending repeat or long press before the visibility
        // changes.
        super.setVisibility(visibility);
    }
}
