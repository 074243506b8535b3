package helium314.keyboard.latin.suggestions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodSubtype
import android.widget.OverScroller
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.event.HapticEvent
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.keyboard.internal.KeyboardIconsSet
import helium314.keyboard.latin.AudioAndHapticFeedbackManager
import helium314.keyboard.latin.HandwritingView
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.VoiceInputView
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.MAX_TOOLBAR_KEYS
import helium314.keyboard.latin.utils.SubtypeLocaleUtils
import helium314.keyboard.latin.utils.SubtypeSettings
import helium314.keyboard.latin.utils.TextShortcuts
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.latin.utils.brightenOrDarken
import helium314.keyboard.latin.utils.dpToPx
import helium314.keyboard.latin.utils.getCodeForToolbarKey
import helium314.keyboard.latin.utils.getDictionaryLocales
import helium314.keyboard.latin.utils.getEnabledToolbarKeys
import helium314.keyboard.latin.utils.getPanelToolbarKeys
import helium314.keyboard.latin.utils.getStringResourceOrName
import helium314.keyboard.latin.utils.keyboardBottomPadding
import helium314.keyboard.latin.utils.locale
import helium314.keyboard.latin.utils.normalizePanelKeys
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.latin.utils.setToolbarAndPanelKeys
import java.text.Collator
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Panel with the toolbar keys that are not in the toolbar, drawn as a grid of circles. Keys can be
 * dragged between the panel and the toolbar; the panel also shows the phrase and language lists.
 */
class MorePanelView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var anchor: View? = null // activated while the panel is shown
    var toolbar: ViewGroup? = null // the toolbar keys can be dragged to and from
    var listener: SuggestionStripView.Listener? = null
    // fired once a toolbar drag ends and the keys have been saved
    var onToolbarChanged: (() -> Unit)? = null

    private var keys: List<ToolbarKey> = emptyList() // panel keys as drawn, in order

    private val icons = HashMap<ToolbarKey, Drawable?>()
    private val positions = HashMap<ToolbarKey, PointF>()
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 0, 0, 0) }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textColor: Int
    private val circleColor: Int
    private val pressedCircleColor: Int
    private val toolbarCircleColor: Int
    private val radius = 21.5f * resources.displayMetrics.density
    private val toolbarRadius = 16.dpToPx(resources)
    private val iconSize = 22.dpToPx(resources)
    private val labelGap = 8.dpToPx(resources)
    private val firstRow = 44.dpToPx(resources).toFloat()
    private val rowPitch = 96.dpToPx(resources).toFloat()
    private val labelRoom = 64.dpToPx(resources) // below the bottom row, for its label
    private var lastFrame = 0L
    private val shiftInterpolator = DecelerateInterpolator()
    private var toolbarKeys: List<ToolbarKey> = emptyList() // at drag start: the enabled toolbar keys
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var pressedIndex = -1 // finger down, before any drag
    private var downX = 0f
    private var downY = 0f
    private val location = IntArray(2)

    // the key being dragged; position and target live outside, in root coords
    private var dragKey: ToolbarKey? = null
    // undo and redo move together while both are in the panel
    private var dragUnit: List<ToolbarKey> = emptyList()
    private var dragFromToolbar = false
    private var dropTarget: Target? = null
    private var dragSourceView: View? = null // the toolbar key it came from, faded while dragging

    // the lifted circle that follows the finger
    private val dragTile = DragTile()
    private val barLocation = IntArray(2)

    // the faint ring that shows where the toolbar keys part to make room
    private val gapRing = ToolbarGap()
    private inner class ToolbarGap : Drawable() {
        var shown = false
        override fun draw(canvas: Canvas) {
            val key = dragKey ?: return
            if (!shown) return
            circlePaint.color = toolbarCircleColor
            // Scales the colour's own alpha, so a translucent theme colour stays translucent.
            circlePaint.alpha = circlePaint.alpha * 90 / 255 // faint — a gap, not a destination
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, circlePaint)
            // the same icon that is being dragged
            drawIcon(canvas, key, bounds.exactCenterX(), bounds.exactCenterY(), 90)
        }
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    private inner class DragTile : Drawable() {
        override fun draw(canvas: Canvas) {
            val key = dragKey ?: return
            val cx = bounds.exactCenterX()
            val cy = bounds.exactCenterY()
            val r = bounds.width() / 2f
            // The shadow is the same circle pushed down by a tenth of the radius.
            canvas.drawCircle(cx, cy + r * 0.1f, r, shadowPaint)
            circlePaint.color = toolbarCircleColor
            canvas.drawCircle(cx, cy, r, circlePaint)
            drawIcon(canvas, key, cx, cy, 255)
        }
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    private data class Target(val inPanel: Boolean, val index: Int)

    // rows of the phrase or language list; null while the key grid is shown
    private var phrases: List<String>? = null
    // the language list: enabled subtypes first, then one for each dictionary locale without one.
    // Shown through phrases (same rows, same scroll/tap).
    private var languages: List<InputMethodSubtype>? = null

    private val rowHeight = 46.dpToPx(resources).toFloat()
    private val headerHeight = 44.dpToPx(resources).toFloat() // back/manage buttons (listPressed -2/-3)
    private val rowGap = 6.dpToPx(resources).toFloat()
    private val sideMargin = 12.dpToPx(resources).toFloat()
    private val rowCorner = 16.dpToPx(resources).toFloat()
    private val rowTextPadding = 16.dpToPx(resources).toFloat()
    private val phrasePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val rowRect = RectF()
    private var listOffset = 0f // pixels scrolled
    private var listLastY = 0f
    private var listPressed = -1
    private var listDragging = false // scrolled past the slop, so no tap at the finger
    private var velocityTracker: VelocityTracker? = null
    private val flinger = OverScroller(context)
    private val maxFlingVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity

    // long press on a panel circle lifts it
    private val startDragInPanel = Runnable {
        val key = keys.getOrNull(pressedIndex)
        // Settings is never lifted; a long press on it leaves it pressed.
        if (key != null && key != ToolbarKey.SETTINGS) {
            pressItem(-1)
            startDrag(key, null)
        }
    }

    private var rawX = 0f // the last touch, raw — a drag starts there
    private var rawY = 0f

    init {
        val colors = Settings.getValues().mColors
        colors.setBackground(this, ColorType.MAIN_BACKGROUND)
        textColor = colors.get(ColorType.KEY_TEXT)
        val background = colors.get(ColorType.MAIN_BACKGROUND)
        val key = colors.get(ColorType.KEY_BACKGROUND)
        // Circles are the background blended 78 percent of the way to the key colour.
        circleColor = ColorUtils.blendARGB(background, key, 0.78f)
        pressedCircleColor = brightenOrDarken(circleColor, true)
        // the theme's toolbar circle colour, or the panel's own
        toolbarCircleColor = colors.getToolbarCircle() ?: circleColor
        textPaint.color = textColor
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
        phrasePaint.color = textColor
        phrasePaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, resources.displayMetrics)
        // This runs the overridden setVisibility, so every field it touches must be initialised
        // above this block.
        setVisibility(GONE) // hidden until opened
    }

    // toolbar key views as laid out right now, in order
    private fun toolbarViews(): List<View> = toolbar?.children?.filter { it.tag is ToolbarKey }?.toList() ?: emptyList()

    // where the dragged key would land: a panel slot (inPanel) or a toolbar slot; null = neither
    private fun targetAt(rawX: Float, rawY: Float): Target? {
        if (dragKey == null) return null
        getLocationOnScreen(location)
        val resting = keys.count { it !in dragUnit }
        // Rows are counted with the unit included, as onDraw lays them out during a panel drag.
        // Example: 7 resting keys and a 2-key unit give (9 + 3) / 4 = 3 rows.
        val panelTarget = slotAt(rawX - location[0], rawY - location[1], max(1, (dragUnit.size + resting + 3) / 4))
        // A slot past the last resting key means appending at the end.
        if (panelTarget >= 0) return Target(true, min(panelTarget, resting))
        val bar = toolbar ?: return null
        bar.getLocationOnScreen(location)
        val barY = rawY - location[1]
        // from half a toolbar height above it to a toolbar height below its top
        if (barY < -bar.height / 2 || barY > bar.height) return null
        val slots = toolbarViews()
        if (slots.isEmpty()) return Target(false, 0)
        // a full toolbar gives up its last key for a key coming from the panel
        val pinned = if (!dragFromToolbar && toolbarKeys.size >= MAX_TOOLBAR_KEYS) toolbarKeys.last() else null
        var count = slots.count { it.tag != pinned }
        // A key coming from the panel needs a slot of its own; a key from the toolbar is already
        // one of the counted views.
        if (!dragFromToolbar) count++
        val left = slots.first().left
        val step = (slots.last().right - left).toFloat() / count
        // Example: keys spanning 300 px with 5 slots give a 60 px step, so a finger 130 px right
        // of the first key's left edge picks slot 2. Positions outside clamp to the first or last
        // slot.
        val slot = ((rawX - location[0] - left) / step).toInt().coerceIn(0, count - 1)
        return Target(false, slot)
    }

    // Over the toolbar, a ring opens at the target slot and the toolbar keys slide to make room;
    // elsewhere the toolbar keys slide back.
    private fun setTarget(target: Target?) {
        if (target == dropTarget) return
        dropTarget = target
        val useTarget = target?.takeIf { !it.inPanel } // only toolbar targets move the toolbar keys
        gapRing.shown = false
        val slots = toolbarViews()
        // Must follow the same rule as targetAt: only a drag from the panel onto a toolbar of six
        // or more keys pins its last key.
        val pinned = if (dragFromToolbar || toolbarKeys.size < MAX_TOOLBAR_KEYS) null else toolbarKeys.last()
        val pinnedView = pinned?.let { key -> slots.firstOrNull { it.tag == key } }
        if (useTarget == null || slots.isEmpty()) {
            // nothing holds a gap open
            slots.forEach { it.animate().translationX(0f).setDuration(160).setInterpolator(shiftInterpolator) }
            // The pinned key fades back in once no toolbar target holds a gap open.
            pinnedView?.animate()?.alpha(1f)
            rootView.invalidate()
            invalidate()
            return
        }
        val sourceView = dragSourceView // the source key's view, or null (panel drag) where the ring opens
        // The pinned key fades out while the gap is open, as it is the one that leaves a full
        // toolbar.
        pinnedView?.animate()?.alpha(0f)
        // a key from the panel needs one more slot than the toolbar has views
        val realCount = slots.size - if (pinnedView == null) 0 else 1
        // A toolbar drag's source view fills the gap itself, so the number of slots stays the
        // same.
        val gaps = if (dragFromToolbar) realCount else realCount + 1
        val left = slots.first().left
        val right = slots.last().right
        val step = (right - left).toFloat() / gaps
        // the resulting order — views at their new index, null where the ring opens
        val flow = ArrayList<View?>()
        for (view in slots) {
            if (view == sourceView || view == pinnedView) continue
            flow.add(view)
        }
        val index = useTarget.index
        // For a toolbar drag the source view goes to the target slot; for a panel drag null is
        // inserted, which marks where the ring is drawn. Indices past the end append.
        flow.add(if (index > flow.size) flow.size else index, sourceView)
        flow.forEachIndexed { slot, view ->
            val center = left + (slot + 0.5f) * step
            if (view == null) {
                val bar = toolbar ?: return@forEachIndexed
                bar.getLocationOnScreen(barLocation)
                rootView.getLocationOnScreen(location)
                val cx = (barLocation[0] - location[0] + center).toInt()
                // Ring centre in root coordinates, because the overlay draws in the root view.
                val cy = (barLocation[1] - location[1]) + bar.height / 2
                val half = toolbarRadius
                gapRing.setBounds(cx - half, cy - half, cx + half, cy + half)
                gapRing.shown = true
            } else {
                // Shifts the view so its centre lands on the slot centre. Translation leaves the
                // layout position untouched, so endDrag can reset it to 0.
                view.animate().translationX(center - view.left - view.width / 2f).setDuration(160).setInterpolator(shiftInterpolator)
            }
        }
        // new geometry: the ring moves immediately even if no view animation follows
        rootView.invalidate()
        invalidate()
    }

    override fun setVisibility(newVisibility: Int) {
        phrases = null // opening or closing always lands on the key grid
        languages = null
        flinger.abortAnimation()
        if (newVisibility == VISIBLE) {
            (parent as? ViewGroup)?.findViewById<VoiceInputView>(R.id.voice_panel)?.hide()
            HandwritingView.instance?.hide()
            keys = getPanelToolbarKeys(context.prefs()) // the keys the current prefs say
            positions.clear() // circles start at their places
        } else if (dragKey != null) {
            endDrag(animate = true) // closed mid-drag: cancel the drag
        }
        super.setVisibility(newVisibility)
        anchor?.isActivated = newVisibility == VISIBLE
    }

    // drop the circle and put the toolbar keys back
    override fun onDetachedFromWindow() {
        if (dragKey != null) endDrag(animate = true)
        super.onDetachedFromWindow()
    }

    // as tall as the tallest sibling, unless the height is fixed
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val panelHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            MeasureSpec.getSize(heightMeasureSpec)
        else (parent as? ViewGroup)?.children?.filter { it != this }?.maxOfOrNull { it.measuredHeight } ?: 0
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), panelHeight - keyboardBottomPadding())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Circles start at their new places instead of sliding from the old layout.
        positions.clear()
    }

    // Each circle slides to its place in the grid. During a drag over the panel, the dragged keys
    // are drawn at the target slot, faded.
    override fun onDraw(canvas: Canvas) {
        val phrases = phrases
        if (phrases != null && dragKey == null) {
            val rightEdge = width.toFloat()
            val pitch = rowHeight + rowGap
            canvas.save()
            canvas.clipRect(0f, headerHeight, rightEdge, height.toFloat()) // rows never cover the header
            // First row that can reach below the header; rows above it are skipped. Example: a 52
            // px pitch, a 6 px gap and listOffset 110 give (110 - 6) / 52 = row 2.
            val first = max(0, ((listOffset - rowGap) / pitch).toInt())
            for (i in first until phrases.size) {
                val top = headerHeight + rowGap + i * pitch - listOffset
                if (top > height) break
                val bottom = top + rowHeight
                if (bottom < headerHeight) continue
                rowRect.set(sideMargin, top, rightEdge - sideMargin, bottom)
                circlePaint.color = if (i == listPressed) pressedCircleColor else circleColor
                canvas.drawRoundRect(rowRect, rowCorner, rowCorner, circlePaint)
                val phrase = phrases[i].replace('\n', ' ')
                val inset = sideMargin + rowTextPadding
                val text = TextUtils.ellipsize(phrase, phrasePaint, rightEdge - inset * 2, TextUtils.TruncateAt.END)
                // Baseline that centres the text in the row; ascent is negative, so the sum is the
                // offset from the midpoint.
                val y = top + rowHeight / 2f - (phrasePaint.descent() + phrasePaint.ascent()) / 2
                canvas.drawText(text, 0, text.length, inset, y, phrasePaint) // start-aligned, like a text field
            }
            canvas.restore()
            // header: back, and manage (or the keyboard list for languages)
            drawHeaderButton(canvas, "‹ Zpět", rightEdge * 0.2f, listPressed == -2)
            drawHeaderButton(canvas, if (languages != null) "Klávesnice" else "Spravovat", rightEdge * 0.8f, listPressed == -3)
            return
        }
        val target = dropTarget
        val shown = if (dragKey != null && target != null && target.inPanel)
            normalizePanelKeys(insertUnit(keys, dragUnit, target.index)) // the dragged keys at the target
        else keys
        val rows = max(1, (shown.size + 3) / 4)
        val rightEdge = width.toFloat()
        val now = SystemClock.uptimeMillis()
        // The first frame of an animation assumes 16 ms rather than the time since the last
        // animation ended.
        val dt = if (lastFrame == 0L) 16L else now - lastFrame
        lastFrame = now
        // The fraction of the remaining distance covered this frame. It scales with dt, so the
        // slide takes the same time at any frame rate. Example: a 16 ms frame covers about 0.25.
        val f = 1f - exp(-dt / 55f) // ~0.9 of the way after 120 ms
        positions.keys.retainAll(shown.toSet()) // forget keys that are no longer shown
        var animating = false
        shown.forEachIndexed { i, key ->
            val leftX = (0.146f + (i % 4) * 0.236f) * rightEdge
            val top = firstRow + (i / 4) * pitch(rows)
            val point = positions.getOrPut(key) { PointF(leftX, top) } // new keys start at their place
            point.offset((leftX - point.x) * f, (top - point.y) * f)
            // Within half a pixel the point snaps home, so the animation ends instead of creeping.
            if (abs(leftX - point.x) < 0.5f && abs(top - point.y) < 0.5f) point.set(leftX, top)
            else animating = true
            val cx = point.x
            val cy = point.y
            val pressedHere = dragKey == null && i == pressedIndex
            // the dragged key, and its unit at a panel target, are drawn faded
            val ghost = dragKey != null && (key == dragKey || (dropTarget?.inPanel == true && key in dragUnit))
            val alpha = if (ghost) 80 else 255
            circlePaint.color = if (pressedHere) pressedCircleColor else circleColor
            // Scaled after the colour is set, keeping that colour's own alpha.
            circlePaint.alpha = circlePaint.alpha * alpha / 255
            canvas.drawCircle(cx, cy, radius, circlePaint)
            drawIcon(canvas, key, cx, cy, alpha)
            textPaint.color = textColor
            textPaint.alpha = textPaint.alpha * alpha / 255
            // with more than two rows the labels are put on one line
            var textY = cy + radius + labelGap - textPaint.fontMetrics.ascent
            val labelLines = if (rows > 2) listOf(label(key).replace('\n', ' '))
                else label(key).split('\n')
            val textSizePx = textPaint.textSize
            val maxWidth = width * 0.236f // one column — a longer line shrinks instead of bleeding
            labelLines.forEach { line ->
                val measured = textPaint.measureText(line)
                // Shrinks the font for this line only so it fits the column; the size is restored
                // right after drawing.
                if (measured > maxWidth) textPaint.textSize = textSizePx * maxWidth / measured
                canvas.drawText(line, cx, textY, textPaint)
                textPaint.textSize = textSizePx
                textY += textPaint.fontSpacing
            }
        }
        // Resetting lastFrame keeps the idle time out of the next animation's first step.
        if (animating) postInvalidateOnAnimation() else lastFrame = 0
    }

    override fun computeScroll() {
        if (phrases == null || !flinger.computeScrollOffset()) return
        listOffset = flinger.currY.toFloat()
        invalidate()
    }

    // row index under (x, y); -2 and -3 are the header buttons, -1 is nothing
    private fun listTargetAt(x: Float, y: Float, count: Int): Int {
        if (y < 0 || y > height || x < 0 || x > width) return -1
        // The header splits at mid-width: the left half is back (-2), the right half manage (-3).
        if (y < headerHeight) return if (x < width / 2f) -2 else -3
        val pitch = rowHeight + rowGap
        val inList = y - headerHeight + listOffset - rowGap
        if (inList < 0) return -1
        val item = (inList / pitch).toInt()
        // A touch in the gap between rows, or below the last row, hits nothing. Example: with a 52
        // px pitch and 46 px rows, inList 100 is 48 px into item 1, past its row, so -1.
        return if (item < count && inList - item * pitch <= rowHeight) item else -1
    }

    private fun finishListTouch() {
        listPressed = -1
        listDragging = false
        velocityTracker?.recycle()
        velocityTracker = null
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        rawX = event.rawX // a drag starts at the last touch
        rawY = event.rawY
        if (dragKey != null) {
            onDragEvent(event)
            return true
        }
        val phrases = phrases
        val feedback = AudioAndHapticFeedbackManager.getInstance()
        if (phrases != null) {
            // the list scrolls like any list: fling on up, tap (no drag) = pick
            val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
            tracker.addMovement(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Must be read before abortAnimation, which marks the scroller finished.
                    val wasFlinging = !flinger.isFinished
                    flinger.abortAnimation() // touching the list stops it
                    downY = event.y
                    listLastY = event.y
                    listDragging = false
                    listPressed = if (wasFlinging) -1 // this touch stops a list in motion; it can't tap
                        else listTargetAt(event.x, event.y, phrases.size)
                    if (listPressed != -1) feedback.performHapticAndAudioFeedback(-10008, this, HapticEvent.KEY_PRESS)
                    parent?.requestDisallowInterceptTouchEvent(true) // keep the parent from claiming the fling
                    invalidate()
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!listDragging && abs(event.y - downY) > touchSlop) {
                        listDragging = true
                        listPressed = -1
                    }
                    if (listDragging) {
                        val pitch = rowHeight + rowGap
                        val content = height - headerHeight
                        // Content is every row plus the top gap. The offset stops when the last
                        // row reaches the bottom and stays 0 when all rows fit. Example: 10 rows
                        // at a 52 px pitch with a 6 px gap in a 400 px area give 126.
                        val maxOffset = max(0f, pitch * phrases.size + rowGap - content)
                        // A finger moving up lowers y and raises the offset, which scrolls the
                        // rows up.
                        listOffset = (listOffset - (event.y - listLastY)).coerceIn(0f, maxOffset)
                        invalidate()
                    }
                    listLastY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    if (listDragging) {
                        // Velocity in pixels per second, capped at the system maximum.
                        tracker.computeCurrentVelocity(1000, maxFlingVelocity)
                        val velocity = tracker.yVelocity
                        if (abs(velocity) > minFlingVelocity) {
                            val pitch = rowHeight + rowGap
                            val content = height - headerHeight
                            val maxOffset = max(0f, pitch * phrases.size + rowGap - content)
                            // The velocity is negated because the offset grows as the finger moves
                            // up; the fling keeps to the same limits as dragging.
                            flinger.fling(0, listOffset.toInt(), 0, -velocity.toInt(), 0, 0, 0, maxOffset.toInt())
                        }
                        finishListTouch()
                    } else {
                        // Saved before finishListTouch resets listPressed.
                        val pressed = listPressed
                        val upTarget = listTargetAt(event.x, event.y, phrases.size)
                        finishListTouch()
                        if (pressed != -1 && pressed == upTarget) {
                            if (pressed == -3) { // manage languages or phrases
                                val code = if (languages != null) -221 else -10212
                                // The code is picked before this line because hiding the panel
                                // clears languages.
                                visibility = GONE
                                listener?.onCodeInput(code, -2, -2, false)
                            } else if (pressed == -2) { // back to the key grid
                                this.phrases = null
                                languages = null
                                invalidate()
                            } else {
                                val languages = languages
                                if (languages != null) {
                                    languages.getOrNull(pressed)?.let { subtype ->
                                        if (!SubtypeSettings.isEnabled(subtype)) // a dictionary row: enable it
                                            SubtypeSettings.addEnabledSubtype(context.prefs(), subtype)
                                        // The subtype comes from the local copy, since hiding the
                                        // panel clears the languages field.
                                        visibility = GONE
                                        KeyboardSwitcher.getInstance().latinIME
                                            .onCurrentInputMethodSubtypeChanged(subtype)
                                    }
                                } else {
                                    phrases.getOrNull(pressed)?.let { phrase ->
                                        visibility = GONE // same dismiss as the keys do
                                        (listener as? LatinIME)?.onTextInput(phrase)
                                    }
                                }
                            }
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL -> finishListTouch()
            }
        } else {
            val hit = slotAt(event.x, event.y, max(1, (keys.size + 3) / 4))
            val index = if (hit < keys.size) hit else -1 // below the grid's keys = empty space
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    pressItem(index)
                    if (index >= 0) { // panel taps land on key UP, like the keyboard's
                        feedback.performHapticAndAudioFeedback(-10008, this, HapticEvent.KEY_PRESS)
                        downX = event.x
                        downY = event.y
                        postDelayed(startDragInPanel, ViewConfiguration.getLongPressTimeout().toLong())
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop)
                        removeCallbacks(startDragInPanel) // sliding to another key must not arm a drag
                    // Leaving the pressed key drops the press, so lifting elsewhere fires nothing.
                    if (index != pressedIndex) pressItem(-1)
                }
                MotionEvent.ACTION_UP -> {
                    removeCallbacks(startDragInPanel)
                    // Read before pressItem(-1) resets pressedIndex.
                    val tapped = keys.getOrNull(pressedIndex)
                    pressItem(-1)
                    // fire on up, only if the finger is still over the key it went down on
                    if (tapped != null && keys.getOrNull(index) == tapped) {
                        // With no phrases at all, the key falls through and acts like any
                        // other key below.
                        if (tapped == ToolbarKey.PHRASES && openPhrases()) return true
                        if (tapped == ToolbarKey.LANGUAGE) { // opens the language list in place
                            openLanguages()
                            return true
                        }
                        visibility = GONE
                        val code = getCodeForToolbarKey(tapped)
                        // A key whose code is 0 only closes the panel.
                        if (code != 0)
                            listener?.onCodeInput(code, -2, -2, false)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    removeCallbacks(startDragInPanel)
                    pressItem(-1)
                }
            }
        }
        return true
    }

    private fun moveDrag(rawX: Float, rawY: Float) {
        // the tile follows the finger
        val root = rootView
        root.getLocationOnScreen(location)
        val x = (rawX - location[0]).toInt()
        val y = (rawY - location[1]).toInt()
        val half = (radius * 1.15f).toInt() // a bit bigger than a panel circle
        dragTile.setBounds(x - half, y - half, x + half, y + half)
        root.invalidate()
        setTarget(targetAt(rawX, rawY)) // outside the toolbar it clears the gap; keys slide back
    }

    fun startDrag(key: ToolbarKey, sourceView: View?) {
        phrases = null
        languages = null
        dragKey = key
        // undo and redo are dragged together while both are in the panel
        dragUnit = when {
            // The unit is always undo then redo, whichever of the two was lifted, so it is
            // inserted in that order.
            key == ToolbarKey.UNDO && ToolbarKey.REDO in keys -> listOf(ToolbarKey.UNDO, ToolbarKey.REDO)
            key == ToolbarKey.REDO && ToolbarKey.UNDO in keys -> listOf(ToolbarKey.UNDO, ToolbarKey.REDO)
            else -> listOf(key)
        }
        dragFromToolbar = sourceView != null
        dragSourceView = sourceView
        sourceView?.alpha = 0.3f // the hole it leaves — faint until it lands
        toolbarKeys = getEnabledToolbarKeys(context.prefs()) // fixed at drag start
        // keep the parent from taking over the gesture
        (sourceView?.parent ?: parent)?.requestDisallowInterceptTouchEvent(true)
        AudioAndHapticFeedbackManager.getInstance().performHapticFeedback(this, HapticEvent.KEY_LONG_PRESS)
        rootView.overlay.add(gapRing)   // gap ring first, tile on top
        rootView.overlay.add(dragTile)
        // the tile starts where the finger is
        moveDrag(rawX, rawY)
        invalidate()
    }

    // highlights the pressed circle
    private fun pressItem(index: Int) {
        // Skips the redraw when nothing changes.
        if (index == pressedIndex) return
        pressedIndex = index
        invalidate()
    }

    private fun endDrag(animate: Boolean) {
        dropTarget = null
        // Only a drop without a target snaps the toolbar keys back; after a successful drop they
        // stay shifted until the toolbar rebuilds.
        if (animate) {
            val bar = toolbarViews()
            // every toolbar key comes home, the pinned one included
            bar.forEach { it.animate().cancel(); it.translationX = 0f; it.alpha = 1f }
        }
        dragSourceView?.alpha = 1f
        dragSourceView = null
        gapRing.shown = false
        rootView.overlay.remove(dragTile)
        rootView.overlay.remove(gapRing)
        rootView.invalidate()
        dragKey = null
        dragUnit = emptyList()
        invalidate()
    }

    fun onDragEvent(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> moveDrag(event.rawX, event.rawY)
            MotionEvent.ACTION_UP -> {
                moveDrag(event.rawX, event.rawY)
                val key = dragKey
                val target = dropTarget
                val unit = dragUnit
                // The toolbar keys in view order without the dragged one. A toolbar target index
                // counts positions in this order, so the key is later inserted before the key
                // found at that index, or at the end when the index is past it.
                val before = toolbarViews().mapNotNull { it.tag as? ToolbarKey }.filter { it != key }
                endDrag(animate = target == null) // successful: the commit rebuilds the row now
                if (key != null && target != null) {
                    val bar = toolbarKeys.toMutableList()
                    val gridSlot = keys.indexOf(key) // its grid slot, for a put-back on a full bar
                    // Removing does nothing when the key came from the panel.
                    bar.remove(key)
                    val panel = if (target.inPanel) insertUnit(keys, unit, target.index)
                    else keys.filterNot { it == key }.let { rest ->
                        bar.add(before.getOrNull(target.index)?.let { partner -> // where the gap sat
                            val at = bar.indexOf(partner)
                            if (at >= 0) at else bar.size
                        } ?: bar.size, key)
                        // toolbar over full: the last key other than the dragged one goes to the panel
                        rest.toMutableList().also { grid ->
                            if (bar.size > MAX_TOOLBAR_KEYS) {
                                // Removes the last key unless the dragged key landed last, in
                                // which case the one before it goes. Example: seven keys with the
                                // dragged key at index 6 give up index 5.
                                val given = bar.removeAt(if (bar.last() == key) bar.size - 2 else bar.size - 1)
                                // The displaced key takes the dragged key's former grid slot; a
                                // key not found in the grid gives -1, which clamps to the front.
                                grid.add(gridSlot.coerceIn(0, grid.size), given)
                            }
                        }
                    }
                    // keys becomes what setToolbarAndPanelKeys returns, so the grid shows the
                    // saved order.
                    keys = setToolbarAndPanelKeys(context.prefs(), bar, panel)
                    invalidate()
                    post { onToolbarChanged?.invoke() } // outside the gesture: the bar rebuilds its views now
                }
            }
            MotionEvent.ACTION_CANCEL -> endDrag(animate = true)
        }
    }

    // the keys without the unit, with the unit inserted at [to]
    private fun insertUnit(keys: List<ToolbarKey>, unit: List<ToolbarKey>, to: Int): MutableList<ToolbarKey> {
        val moved = keys.filterNot { it in unit }.toMutableList()
        moved.addAll(to.coerceIn(0, moved.size), unit)
        return moved
    }

    private fun drawHeaderButton(canvas: Canvas, label: String, cx: Float, pressed: Boolean) {
        if (pressed) {
            circlePaint.color = pressedCircleColor
            rowRect.set(cx - width * 0.18f, 6f, cx + width * 0.18f, headerHeight - 6f)
            canvas.drawRoundRect(rowRect, rowCorner, rowCorner, circlePaint)
        }
        textPaint.color = textColor
        canvas.drawText(label, cx, headerHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    /** Cell under (x, y) in a 4-column grid that is [rows] tall; -1 outside. */
    private fun slotAt(x: Float, y: Float, rows: Int): Int {
        if (width == 0 || height == 0 || x < 0 || y < 0 || x > width || y > height) return -1
        // Column bands start at 2.8 percent of the width and are 23.6 percent wide, matching the
        // circle centres in onDraw. Clamping folds both edges into columns 0 and 3. Example: x at
        // 30 percent gives (0.3 - 0.028) / 0.236 = 1.15, column 1.
        val col = (((x / width) - 0.028f) / 0.236f).toInt().coerceIn(0, 3)
        val stepY = pitch(rows)
        // Each row band is centred on its circle row. Example with firstRow 44 px and a 96 px
        // pitch: y = 20 gives row 0, and y = 100 gives (100 - 44 + 48) / 96 = 1.08, row 1. The
        // index can exceed the key count; callers check it.
        return col + 4 * max(0f, (y - firstRow + stepY / 2) / stepY).toInt()
    }

    // rows squeeze together so the bottom row's label still fits inside the panel
    private fun pitch(rows: Int) = if (rows < 2) rowPitch
        else min(rowPitch, (height - firstRow - labelRoom) / (rows - 1))

    private fun drawIcon(canvas: Canvas, key: ToolbarKey, cx: Float, cy: Float, alpha: Int) {
        // Each drawable is mutated so the tint stays on this copy. A missing icon is not cached,
        // so it is looked up again on each draw and nothing is drawn.
        val icon = icons.getOrPut(key) {
            KeyboardIconsSet.instance.getNewDrawable(context, key.name)
              ?.mutate()?.apply { setTint(textColor) }
        } ?: return
        val left = (cx - iconSize / 2f).toInt()
        val top = (cy - iconSize / 2f).toInt()
        icon.setBounds(left, top, left + iconSize, top + iconSize)
        // Alpha is set on every draw because the same cached drawable serves faded and full
        // circles.
        icon.alpha = alpha
        icon.draw(canvas)
    }

    private fun label(key: ToolbarKey) = when (key) {
        ToolbarKey.VOICE -> "Hlasové\nzadávání"
        ToolbarKey.CLIPBOARD -> "Schránka"
        ToolbarKey.NUMPAD -> "Číselník"
        ToolbarKey.TEXT_EDITING -> "Úpravy\ntextu"
        ToolbarKey.UNDO -> "Zpět"
        ToolbarKey.REDO -> "Znovu"
        ToolbarKey.SETTINGS -> "Nastavení"
        ToolbarKey.ONE_HANDED -> "Jedna ruka"
        ToolbarKey.EMOJI -> "Emoji"
        ToolbarKey.LEFT -> "Vlevo"
        ToolbarKey.RIGHT -> "Vpravo"
        ToolbarKey.WORD_LEFT -> "Slovo vlevo"
        ToolbarKey.WORD_RIGHT -> "Slovo vpravo"
        ToolbarKey.LANGUAGE -> "Jazyk"
        ToolbarKey.HANDWRITING -> "Psaní\nrukou"
        ToolbarKey.FONT_STYLES -> "Styly\npísma"
        ToolbarKey.PHRASES -> "Fráze"
        // other keys use their string resource, or their name
        else -> getStringResourceOrName(key.name.lowercase(Locale.ROOT), "", context)
    }

    /** Swap the grid for the phrase list; false (grid kept) when there are no phrases at all. */
    fun openPhrases(): Boolean {
        // app phrases only when no target package name is set
        val appPhrases = if (Settings.getValues().mInputAttributes
                .mTargetApplicationPackageName == "") TextShortcuts.appPhrases(context) else emptyList()
        val shared = TextShortcuts.all(context)
            .partition { TextShortcuts.isConcrete(it) }.let { (a, b) -> b + a }
            .flatMap { group -> group.phrases.map { it.text } }
        // without duplicates, at most 300 rows
        val phrases = (appPhrases + shared).distinct().take(300).ifEmpty { null } ?: return false
        listOffset = 0f
        listPressed = -1
        this.phrases = phrases // show the phrase list in place of the grid
        invalidate()
        return true
    }

    /** Swap the panel for the language list: the enabled subtypes first, then one subtype for each
     *  dictionary locale that has no enabled subtype, sorted by name. The current subtype is
     *  marked with a check mark. */
    fun openLanguages() {
        val current = RichInputMethodManager.getInstance().currentSubtype.rawSubtype
        // Auxiliary subtypes are left out of the list.
        val enabledSubtypes = SubtypeSettings.getEnabledSubtypes(false).filterNot { it.isAuxiliary }
        val extraLocales = getDictionaryLocales(context).filterNot { dictLocale ->
            enabledSubtypes.any { it.locale() == dictLocale }
        }
        // Only the first resource subtype of a locale is offered; locales without one are dropped.
        val extras = extraLocales.mapNotNull { SubtypeSettings.getResourceSubtypesForLocale(it).firstOrNull() }
            .sortedWith(compareBy<InputMethodSubtype, String>(Collator.getInstance()) { SubtypeLocaleUtils.displayName(it) })
        val subtypes = enabledSubtypes + extras
        listOffset = 0f
        listPressed = -1
        languages = subtypes
        val shownAs = subtypes.map {
            // The check mark goes on the shown text only; row i still stands for languages[i].
            if (it == current) SubtypeLocaleUtils.displayName(it) + "  ✓" else SubtypeLocaleUtils.displayName(it)
        }
        // The display names go through phrases so the list draws, scrolls and taps the same way as
        // the phrase list.
        phrases = shownAs
        invalidate()
    }
}
