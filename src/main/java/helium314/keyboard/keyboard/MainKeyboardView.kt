/*
 * Draws a Keyboard built for the view's own size and the current settings, and turns touches into
 * key events. A change to layout, to shifted or to the view's size rebuilds the Keyboard through
 * Keyboard.build, with the row heights, bottom-row scale and split gap taken from Settings. onDraw
 * paints the keys from that Keyboard. onTouchEvent maps touch points to keys and reports press,
 * typed code and release to listener, repeating delete while it is held.
 */
package helium314.keyboard.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import helium314.keyboard.event.HapticEvent
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Constants
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.dpToPx
import helium314.keyboard.latin.utils.keyboardBottomPadding

/** Draws the current [Keyboard] and reports the keys touched to its [KeyboardActionListener]. */
class MainKeyboardView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var listener: KeyboardActionListener? = null
    var layout = Keyboard.LAYOUT_QWERTZ
        set(value) { field = value; requestLayout(); rebuild() }
    var shifted = false
        set(value) { if (field != value) { field = value; rebuild() } }
    var keyboard: Keyboard? = null
        private set

    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()
    /**
     * The key the finger went down on; it is drawn highlighted and read by the repeat runnable.
     */
    private var pressed: Key? = null
    private val repeat = object : Runnable {
        override fun run() {
            val key = pressed ?: return
            // Repeats carry −1 coordinates and isKeyRepeat true. The runnable reposts itself every
            // 50 ms until its callbacks are removed or pressed becomes null.
            listener?.onCodeInput(key.code, -1, -1, true)
            postDelayed(this, 50)
        }
    }

    private fun rebuild() {
        val width = width - paddingLeft - paddingRight
        // Before the first layout the width is zero, so no keyboard is built; onSizeChanged builds
        // it once a width exists.
        if (width <= 0) return
        val values = Settings.getValues()
        val rowHeight = rowHeight().toInt()
        // With split on, the gap is 48 dp times the spacer scale; with split off it is zero.
        val splitGap = if (values.mSplitKeyboard) (48.dpToPx(resources) * values.mSplitSpacerScale).toInt() else 0
        keyboard = Keyboard.build(layout, shifted, width, rowHeight, (rowHeight * values.mBottomRowScale).toInt(), splitGap)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val values = Settings.getValues()
        // Side padding is 8 dp times the scale. It is set here, before rebuild and onDraw, which
        // both work inside the padding.
        val side = (values.mSidePaddingScale * 8.dpToPx(resources)).toInt()
        setPadding(side, 0, side, keyboardBottomPadding())
        val rowHeight = rowHeight()
        // every layout has four rows
        val height = (rowHeight * 3 + rowHeight * values.mBottomRowScale).toInt() + paddingBottom
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    // at scale 1.0 the keyboard (four rows and the bottom padding) is as tall as the more panel's three rows need
    private fun rowHeight() = 60.dpToPx(resources) * Settings.getValues().mKeyboardHeightScale

    /**
     * Every new size, including the first one, rebuilds the keyboard for the new width.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = rebuild()

    override fun onDraw(canvas: Canvas) {
        val keyboard = keyboard ?: return
        val colors = Settings.getValues().mColors
        val image = Settings.getValues().mBackgroundImage
        // A background image is stretched over the whole view; without one, the main background
        // colour fills it.
        if (image != null) canvas.drawBitmap(image, null, Rect(0, 0, width, height), null)
        else canvas.drawColor(colors.get(ColorType.MAIN_BACKGROUND))
        // Each key is inset by the gap on every side, and its corners are rounded by twice the
        // gap.
        val gap = 3.dpToPx(resources) * Settings.getValues().mKeyGapScale
        labelPaint.color = colors.get(ColorType.KEY_TEXT)
        for (key in keyboard.keys) {
            val left = paddingLeft + key.x + gap
            val top = paddingTop + key.y + gap
            rect.set(left, top, paddingLeft + key.x + key.width - gap, paddingTop + key.y + key.height - gap)
            // The pressed key, and the shift key while shifted, are drawn in the enabled toolbar
            // colour instead.
            keyPaint.color = colors.get(if (key.isFunctional || key.mLocked) ColorType.FUNCTIONAL_KEY_BACKGROUND else ColorType.KEY_BACKGROUND)
            if (key === pressed || (key.code == Constants.CODE_SHIFT && shifted))
                keyPaint.color = colors.get(ColorType.TOOL_BAR_KEY_ENABLED_BACKGROUND)
            canvas.drawRoundRect(rect, gap * 2, gap * 2, keyPaint)
            // Labels longer than one character are drawn smaller: 0.3 of the key height instead of
            // 0.42.
            labelPaint.textSize = rect.height() * if (key.label.length > 1) 0.3f else 0.42f
            // Subtracting half of descent plus ascent centres the text vertically on the key.
            canvas.drawText(key.label, rect.centerX(), rect.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2, labelPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val keyboard = keyboard ?: return false
        // The touch point is moved into keyboard coordinates by removing the padding.
        val key = keyboard.keyAt(event.x.toInt() - paddingLeft, event.y.toInt() - paddingTop)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A down outside every key is consumed but starts nothing, so the matching
                // ACTION_UP also returns early.
                pressed = key ?: return true
                listener?.onPressKey(key.code, 0, true, HapticEvent.KEY_PRESS)
                // Only delete repeats, starting 400 ms after the down.
                if (key.code == Constants.CODE_DELETE) postDelayed(repeat, 400)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(repeat)
                val down = pressed ?: return true
                pressed = null
                invalidate()
                // a finger that slid onto another key types that one
                val typed = key ?: down
                // Keys type on release, not on press; withSliding is true when the finger ended on
                // a different key.
                listener?.onCodeInput(typed.code, event.x.toInt(), event.y.toInt(), false)
                listener?.onReleaseKey(typed.code, typed !== down)
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(repeat)
                // A cancel releases the pressed key without typing it.
                pressed?.let { listener?.onReleaseKey(it.code, false) }
                pressed = null
                invalidate()
            }
        }
        return true
    }
}
