package helium314.keyboard.latin

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions
import com.google.mlkit.vision.digitalink.recognition.Ink
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext
import com.google.mlkit.vision.digitalink.recognition.WritingArea
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.event.HapticEvent
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Constants
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.brightenOrDarken
import helium314.keyboard.latin.utils.dpToPx
import helium314.keyboard.latin.utils.keyboardBottomPadding

/**
 * Collects strokes with [MotionEvent]s and feeds them to ML Kit Digital Ink in small batches.
 * Lines/words recognized while you keep writing appear as auto-committed text + alternative chips;
 * chips replace the auto-committed word in-place.
 */
class HandwritingView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * One recognition unit: the ink sent to ML Kit plus the paths drawn for it, which are erased
     * from `paths` when its result arrives.
     */
    private class Batch(val ink: Ink, val shownPaths: List<Path>)
    /**
     * `rect` is filled in by updateChips and is also the chip's hit area.
     */
    private class Chip(val text: String) { val rect = RectF() }

    // Panel rects.
    private val area = RectF()          // the drawn-ink rect (between the top row and the button row)
    private val keyboardButton = RectF() // switch to the normal keyboard (bottom row, left)
    private val leftButton = RectF()    // move text cursor left  (bottom row)
    private val rightButton = RectF()   // move text cursor right (bottom row)
    private val spaceButton = RectF()   // type a space (bottom row, wide)
    private val enterButton = RectF()   // newline (bottom row, right)
    private val deleteButton = RectF()  // backspace (bottom row, right)

    /**
     * Walks the ContextWrapper chain to find the hosting LatinIME; if there is none, sendCode and
     * the text-field code do nothing.
     */
    private val ime: LatinIME? = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is LatinIME } as LatinIME?

    private val keyboardIcon = context.getDrawable(R.drawable.sam_emoji_keyboard)?.mutate()
    /**
     * mutate() gives each icon its own state, so the setTint in drawButton does not change other
     * users of the same drawable.
     */
    private val deleteIcon = context.getDrawable(R.drawable.sam_delete)?.mutate()
    private val enterIcon = context.getDrawable(R.drawable.sam_return)?.mutate()

    /**
     * Holds strokes of the pending chunk, queued batches and the batch being recognized until
     * batchDone removes them.
     */
    private val paths = mutableListOf<Path>()             // all active ink, for drawing
    private var currentPath: Path? = null
    private var inkBuilder: Ink.Builder? = null           // pending ink for the CURRENT pause-chunk
    private var strokeBuilder: Ink.Stroke.Builder? = null
    private val pendingPaths = mutableListOf<Path>()      // strokes of the current batch, not yet queued
    /**
     * Union of the bounds of `pendingPaths`, and empty whenever that list is empty; used for the
     * new-batch gap test.
     */
    private val pendingBounds = RectF()
    private val queue = ArrayDeque<Batch>()               // recognition queue (one in flight at a time)
    private var activePointer = -1                        // the pointer drawing the stroke, -1 if none
    /**
     * Set while one recognize() call is outstanding; cleared by batchDone, clearInk and release.
     */
    private var recognizing = false
    /**
     * Deferred button actions, run once the queue is drained or the model fails; cleared before
     * running so the action can queue another.
     */
    private var afterRecognition: (() -> Unit)? = null
    var modelSession = 0                                  // bumped on release(); stale callbacks check it
    private var results: List<String> = emptyList()      // ML Kit candidates for the last recognized batch
    private var current = ""                             // the first candidate, as committed to the text field
    private var currentSpaced = false                    // was `current` committed with a leading space?
    private var chips: List<Chip> = emptyList()
    /**
     * Shown only when there are no chips.
     */
    var status = ""
    /**
     * Tag of the download whose callbacks still count; callbacks for any other tag are ignored.
     */
    var downloadTag: String? = null
    private var recognizer: DigitalInkRecognizer? = null
    var recognizerTag: String? = null
    /**
     * Bumped by clearInk and release; a recognition callback acts only if the value it captured
     * still matches.
     */
    private var session = 0
    /**
     * True only while sendCode is inside onCodeInput.
     */
    var sending = false

    /**
     * Last clamped point of the current stroke, used as the quadTo control point.
     */
    private var lastX = 0f
    private var lastY = 0f

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)   // status text
    private val chipPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)   // chip candidates (alternative words)
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)  // space button label
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)  // ink strokes
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)     // chevrons
    private val chevronPath = Path()
    private val boundsTmp = RectF()

    private val textColor: Int
    private val circleColor: Int
    private val pressedCircleColor: Int

    private val iconSize = dpToPx(22, resources)

    private val margin = dpToPx(8, resources).toFloat()
    private val buttonRadius = dpToPx(20, resources).toFloat()
    // Height of the chip/status row above the ink area.
    private val topRowHeight = dpToPx(36, resources).toFloat()
    private val chipHeight = dpToPx(28, resources).toFloat()
    private val chipPadding = dpToPx(12, resources).toFloat()
    private val chipGap = dpToPx(6, resources).toFloat()

    private val chevron = dpToPx(7, resources).toFloat()   // half-height of a chevron

    // A stroke starting this far right of, or below, the pending ink starts a new batch.
    private val newWordGap = dpToPx(32, resources).toFloat()
    private val newLineGap = dpToPx(12, resources).toFloat()
    /**
     * One arrow key is sent per 12dp of horizontal drag on the space button.
     */
    private val spaceDragStep = dpToPx(12, resources).toFloat()

    private var spaceAnchorX = 0f
    private var spaceDragged = false

    // Runs after a writing pause: queues the pending ink and starts recognition.
    private val recognizeRunnable = Runnable {
        // Flush first so pump sees the chunk just finished.
        flushPending()
        pump()
    }

    // Auto-repeat for the backspace and cursor-move buttons.
    private val repeatDelete = object : Runnable {
        override fun run() {
            AudioAndHapticFeedbackManager.getInstance().performHapticAndAudioFeedback(Constants.CODE_DELETE, this@HandwritingView, HapticEvent.KEY_PRESS)
            // Candidates are dropped because the deleted text no longer matches them.
            forgetResults()
            sendCode(Constants.CODE_DELETE)
            invalidate()
            // Re-posts itself every 60 ms until UP, CANCEL or release removes it.
            postDelayed(this, 60)
        }
    }
    private val repeatCursor = object : Runnable {
        override fun run() {
            // A button other than left or right returns without re-posting, which ends the repeat.
            val code = when (pressed) {
                BUTTON_LEFT -> -21   // cursor left
                BUTTON_RIGHT -> -22   // cursor right
                else -> return
            }
            // Skip while a recognition is in flight.
            if (!recognizing) afterInk {
                forgetResults()
                sendCode(code)
                invalidate()
            }
            postDelayed(this, 60)
        }
    }

    /** Closes the kept recognizer if the view is still hidden. */
    private val closeRecognizerRunnable = Runnable {
        // Reopening removes this runnable, so this check only guards against a run racing a
        // reopen.
        if (visibility != VISIBLE) {
            try {
                recognizer?.close()
            } catch (_: Exception) {
            }
            // The reference is dropped even if close() threw.
            recognizer = null
            recognizerTag = null
        }
    }

    init {
        val colors = Settings.getInstance().current.mColors
        colors.setBackground(this, ColorType.MAIN_BACKGROUND)
        textColor = colors.get(ColorType.KEY_TEXT)
        // Lighter tone of the key-text color for de-emphasized label text (status text and the Space
        // label), so secondary text reads subtler than the chip candidates but stays the same hue family.
        val textAlpha = ColorUtils.setAlphaComponent(textColor, 160)
        // Blend the panel background toward the key background, so the button != the panel background.
        circleColor = ColorUtils.blendARGB(colors.get(ColorType.MAIN_BACKGROUND), colors.get(ColorType.KEY_BACKGROUND), 0.78f)
        pressedCircleColor = brightenOrDarken(circleColor, true)
        textPaint.color = textAlpha
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics)
        // Chip candidates use the full (opaque) key-text color, unlike the de-emphasized status label.
        chipPaint.color = textColor
        chipPaint.textAlign = Paint.Align.CENTER
        chipPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, resources.displayMetrics)
        labelPaint.color = textAlpha
        labelPaint.textAlign = Paint.Align.CENTER
        labelPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, resources.displayMetrics)   // space button label
        strokePaint.color = textColor
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.2f, resources.displayMetrics)
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeJoin = Paint.Join.ROUND
        linePaint.color = textColor
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.7f, resources.displayMetrics)
        linePaint.strokeCap = Paint.Cap.ROUND
        linePaint.strokeJoin = Paint.Join.ROUND
        // The panel starts hidden; with no recognizer yet, the resulting release(true) schedules
        // no close.
        visibility = GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the most recently attached view is kept here.
        instance = this
    }

    override fun onDetachedFromWindow() {
        // Clears only if no newer view has taken the slot.
        if (instance === this) instance = null
        // No warm keeping here: the recognizer is closed at once.
        release(false)
        super.onDetachedFromWindow()
    }

    fun hide() {
        if (visibility == VISIBLE) visibility = GONE
    }

    /** Closes a recognizer kept from before that reads another language than [tag]. */
    fun dropRecognizerUnless(tag: String) {
        if (recognizerTag != null && recognizerTag != tag) closeRecognizerRunnable.run()
    }

    /** Creates the recognizer for [model] if there is none yet, and recognizes any ink written meanwhile. */
    fun createRecognizer(model: DigitalInkRecognitionModel, tag: String) {
        // Does nothing if a recognizer already exists, whatever [model] or [tag] is.
        if (recognizer == null) {
            try {
                // Up to five candidates: the first is typed and up to three others become chips.
                recognizer = DigitalInkRecognition.getClient(DigitalInkRecognizerOptions.builder(model).setMaxResultCount(5).build())
            } catch (_: Exception) {
                modelFailed()
                return
            }
            recognizerTag = tag
            status = ""
            invalidate()
            // Recognizes ink left over from the wait; if a finger is still down, its endStroke
            // schedules recognition instead.
            if ((pendingPaths.isNotEmpty() || queue.isNotEmpty()) && activePointer < 0) {
                removeCallbacks(recognizeRunnable)
                postDelayed(recognizeRunnable, 550)
            }
        }
    }

    fun modelFailed() {
        status = "Model písma se nepodařilo stáhnout, zkuste to při dalším otevření"
        // Runs any deferred button action now, since no recognition will finish to run it.
        afterRecognition?.let {
            afterRecognition = null
            it()
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // When not sized exactly, match the tallest sibling (the keyboard), or 0 if there is none.
        val height = if (heightMode == MeasureSpec.EXACTLY) MeasureSpec.getSize(heightMeasureSpec) else (parent as? ViewGroup)?.children?.filter { it !== this }?.maxOfOrNull { it.measuredHeight } ?: 0
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height - keyboardBottomPadding())
    }

    /** Lays out the button row along the bottom and the ink area between the top row and the buttons. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val pad = margin
        // The button row is 2 × buttonRadius tall and sits one margin above the bottom edge.
        val btn = 2f * buttonRadius
        val bot = h - pad
        val top = bot - btn
        // Left to right: Keyboard, ◀, Space (takes the remaining width), ▶, Enter, Delete.
        keyboardButton.set(pad, top, pad + btn, bot)
        leftButton.set(keyboardButton.right + pad, top, keyboardButton.right + pad + btn, bot)
        // Right-side buttons are placed from the right edge inward. For example, w = 400, pad = 8,
        // btn = 40 gives delete 352..392, enter 304..344, right 256..296, and space 104..248.
        deleteButton.set(w - pad - btn, top, w - pad, bot)
        enterButton.set(deleteButton.left - pad - btn, top, deleteButton.left - pad, bot)
        rightButton.set(enterButton.left - pad - btn, top, enterButton.left - pad, bot)
        spaceButton.set(leftButton.right + pad, top, rightButton.left - pad, bot)
        // The ink area spans from below the top row down to one margin above the buttons.
        area.set(pad, topRowHeight, w - pad, top - pad)
        // Chip fitting depends on the width, so the chips are rebuilt here.
        updateChips()
    }

    override fun onDraw(canvas: Canvas) {
        val r = buttonRadius

        // Top row: alternative chips, or the status text.
        if (chips.isNotEmpty()) {
            for (chip in chips) {
                // Match the buttons: normal circle, press highlight only while that chip is held.
                fillPaint.color = if (pressed == BUTTON_CHIP && chip === pressedChip) pressedCircleColor else circleColor
                canvas.drawRoundRect(chip.rect, chipHeight / 2, chipHeight / 2, fillPaint)
                // Centers the text vertically: ascent is negative, so ascent -14 and descent 4 put
                // the baseline at centerY + 5.
                canvas.drawText(chip.text, chip.rect.centerX(), chip.rect.centerY() - (chipPaint.ascent() + chipPaint.descent()) / 2, chipPaint)
            }
        } else {
            // The prompt appears only once a recognizer exists; while loading with no status, the
            // row is blank.
            val text = status.ifEmpty { if (recognizer != null) "Pište prstem" else "" }
            val shown = TextUtils.ellipsize(text, textPaint, width - 2 * margin, TextUtils.TruncateAt.END)
            canvas.drawText(shown, 0, shown.length, margin, topRowHeight / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
        }

        // Ink area (neutral fill).
        fillPaint.color = circleColor
        canvas.drawRoundRect(area, r, r, fillPaint)
        canvas.save()
        // Points are clamped to `area`, but round caps and stroke width reach past it; the clip
        // cuts that overhang.
        canvas.clipRect(area)
        for (p in paths) canvas.drawPath(p, strokePaint)
        canvas.restore()

        // Buttons (left → right): Keyboard ◀ [Space] ▶ … Enter Delete.
        drawButton(canvas, keyboardButton, BUTTON_KEYBOARD, keyboardIcon)
        drawButton(canvas, enterButton, BUTTON_ENTER, enterIcon)
        drawButton(canvas, deleteButton, BUTTON_DELETE, deleteIcon)
        drawButton(canvas, leftButton, BUTTON_LEFT, null)
        drawButton(canvas, rightButton, BUTTON_RIGHT, null)
        // Arrows drawn as stroked chevrons.
        drawChevron(canvas, leftButton, -1f)
        drawChevron(canvas, rightButton, 1f)
        // Space button: the label only if it fits.
        fillPaint.color = if (pressed == BUTTON_SPACE) pressedCircleColor else circleColor
        canvas.drawRoundRect(spaceButton, r, r, fillPaint)
        // The label is drawn only if it fits with a margin on each side.
        if (labelPaint.measureText("Mezera") < spaceButton.width() - 2 * margin) {
            canvas.drawText(
                "Mezera",
                spaceButton.centerX(),
                spaceButton.centerY() - (labelPaint.ascent() + labelPaint.descent()) / 2,
                labelPaint
            )
        }
    }

    private fun drawButton(canvas: Canvas, rect: RectF, id: Int, icon: Drawable?) {
        fillPaint.color = if (pressed == id) pressedCircleColor else circleColor
        canvas.drawCircle(rect.centerX(), rect.centerY(), buttonRadius, fillPaint)
        icon?.let {
            it.setTint(textColor)
            // Centers an iconSize-pixel square on the button.
            val half = iconSize / 2f
            it.setBounds(
                (rect.centerX() - half).toInt(),
                (rect.centerY() - half).toInt(),
                (rect.centerX() + half).toInt(),
                (rect.centerY() + half).toInt()
            )
            it.draw(canvas)
        }
    }

    /**
     * Stroked CHEVRON (not two bars): ‹ for the left button (`dir` = -1), › for the right (`dir` = +1).
     */
    private fun drawChevron(canvas: Canvas, rect: RectF, dir: Float) {
        val cx = rect.centerX()
        val cy = rect.centerY()
        val s = chevron
        chevronPath.reset()
        // Two arms meeting at the apex; `dir` = 1 points right, -1 points left.
        val a = cx - dir * s / 2f
        chevronPath.moveTo(a, cy - s)
        chevronPath.lineTo(a + dir * s, cy)
        chevronPath.lineTo(a, cy + s)
        canvas.drawPath(chevronPath, linePaint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = e.x
                val y = e.y
                if (area.contains(x, y)) {
                    // requestUnbufferedDispatch needs API 23.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Asks for move events without batching, for lower drawing latency.
                        requestUnbufferedDispatch(e)
                    }
                    activePointer = e.getPointerId(0)
                    val downTime = e.eventTime
                    // A new stroke cancels the pause timer, so it joins the current chunk.
                    removeCallbacks(recognizeRunnable)
                    val cx = x.coerceIn(area.left, area.right)
                    val cy = y.coerceIn(area.top, area.bottom)
                    // A stroke far right of or below the pending ink starts a new batch.
                    if (pendingPaths.isNotEmpty()) {
                        // Strokes to the left or above never split a batch; only a start more
                        // than 32dp right of, or 12dp below, the pending ink does.
                        val farAway = cx > pendingBounds.right + newWordGap || cy > pendingBounds.bottom + newLineGap
                        if (farAway) {
                            // Flushed before the new stroke is added, so the new stroke goes
                            // into a fresh Ink.Builder.
                            flushPending()
                            pump()
                        }
                    }
                    val p = Path()
                    p.moveTo(cx, cy)
                    lastX = cx
                    lastY = cy
                    paths.add(p)
                    currentPath = p
                    strokeBuilder = Ink.Stroke.builder().addPoint(Ink.Point.create(cx, cy, downTime))
                    if (inkBuilder == null) inkBuilder = Ink.builder()
                    invalidate()
                } else {
                    // Chips are checked before the buttons.
                    val chip = chips.firstOrNull { it.rect.contains(x, y) }
                    if (chip != null) {
                        pressed = BUTTON_CHIP
                        pressedChip = chip
                        AudioAndHapticFeedbackManager.getInstance().performHapticAndAudioFeedback(-10008, this, HapticEvent.KEY_PRESS)
                    } else {
                        pressed = buttonAt(x, y)
                        if (pressed != 0) {
                            val fb = AudioAndHapticFeedbackManager.getInstance()
                            fb.performHapticAndAudioFeedback(-10008, this, HapticEvent.KEY_PRESS)
                            if (pressed == BUTTON_SPACE) {
                                spaceAnchorX = x
                                spaceDragged = false
                            }
                            when (pressed) {
                                BUTTON_DELETE -> {
                                    // With ink on the panel, delete clears it; otherwise it deletes text
                                    // and repeats while held.
                                    if (paths.isNotEmpty() || recognizing) {
                                        clearInk()
                                        invalidate()
                                    } else {
                                        fb.performHapticAndAudioFeedback(Constants.CODE_DELETE, this, HapticEvent.KEY_PRESS)
                                        forgetResults()
                                        sendCode(Constants.CODE_DELETE)
                                        invalidate()
                                        // The first repeat comes after 400 ms, then every 60 ms.
                                        postDelayed(repeatDelete, 400)
                                    }
                                }
                                BUTTON_LEFT, BUTTON_RIGHT -> {
                                    val code = if (pressed == BUTTON_LEFT) -21 else -22   // cursor left / right
                                    // Deferred so the cursor moves only after pending ink has been
                                    // typed; otherwise the text would land at the new cursor
                                    // position.
                                    afterInk {
                                        forgetResults()
                                        sendCode(code)
                                        invalidate()
                                    }
                                    postDelayed(repeatCursor, 400)
                                }
                            }
                        }
                    }
                    invalidate()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // MOVE only extends the ONE pointer that started the stroke (other fingers' moves — e.g. a
                // second finger hitting a button — must not scribble into the ink).
                val idx = if (activePointer >= 0) e.findPointerIndex(activePointer) else -1
                if (activePointer >= 0 && idx >= 0 && currentPath != null) {
                    // A MOVE can carry several historical samples; all of them are added in order,
                    // with their own timestamps.
                    for (i in 0 until e.historySize)
                        addPoint(e.getHistoricalX(idx, i), e.getHistoricalY(idx, i), e.getHistoricalEventTime(i))
                    addPoint(e.getX(idx), e.getY(idx), e.eventTime)
                    invalidate()
                } else if (activePointer < 0 && pressed == BUTTON_SPACE) {
                    // Drag the space button to move the text cursor. Each step fires one arrow key.
                    val steps = ((e.x - spaceAnchorX) / spaceDragStep).toInt()
                    if (steps != 0) {
                        spaceDragged = true
                        // The anchor advances only by whole steps, so the leftover (6px for 30px)
                        // carries into the next move.
                        spaceAnchorX += steps * spaceDragStep
                        val code = if (steps > 0) -22 else -21   // cursor right / left
                        val count = kotlin.math.abs(steps)
                        afterInk {
                            forgetResults()
                            repeat(count) { sendCode(code) }
                            invalidate()
                        }
                    }
                }
            }
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                // A stroke pointer went up: finish THAT stroke (others may still be drawing).
                if (activePointer >= 0) {
                    // actionIndex is the pointer that left; another finger lifting does not end
                    // the stroke.
                    val idx = e.actionIndex
                    if (e.getPointerId(idx) == activePointer) {
                        if (currentPath != null) endStroke(e.getX(idx), e.getY(idx), e.eventTime)
                        activePointer = -1
                        invalidate()
                    }
                } else if (e.actionMasked == MotionEvent.ACTION_UP) {
                    removeCallbacks(repeatDelete)
                    removeCallbacks(repeatCursor)
                    // The press state is snapshotted and reset before any action runs.
                    val released = pressed
                    val chip = pressedChip
                    val dragged = spaceDragged
                    pressed = 0
                    pressedChip = null
                    spaceDragged = false
                    // A chip replaces the auto-committed word in place, if the text before the cursor
                    // still ends with it.
                    if (released == BUTTON_CHIP && chip != null && chip.rect.contains(e.x, e.y)) {
                        val typed = chip.text
                        ime?.let { ime ->
                            val conn = ime.mInputLogic.mConnection
                            // Any composing text is committed and finished first, so the text
                            // before the cursor is final.
                            ime.mInputLogic.commitTyped(Settings.getInstance().current, "")
                            conn.finishComposingText()
                            // For example, current "cat" committed with a space checks that the
                            // last 4 characters are " cat".
                            val word = (if (currentSpaced) " " else "") + current
                            if (current.isNotEmpty() && conn.getTextBeforeCursor(word.length)?.toString() == word) {
                                conn.deleteTextBeforeCursor(word.length)
                                // The space is kept only if the chosen candidate still wants one;
                                // a candidate starting with "," drops it.
                                val spaced = currentSpaced && needsSpaceBefore(typed)
                                ime.onTextInput((if (spaced) " " else "") + typed)
                                // The chosen candidate becomes `current`; the remaining candidates stay as chips.
                                current = typed
                                currentSpaced = spaced
                                updateChips()
                                invalidate()
                            } else {
                                // The field no longer ends with the committed word: drop the chips.
                                forgetResults()
                                invalidate()
                            }
                        }
                    } else if (dragged && released == BUTTON_SPACE) {
                        // Cursor dragged — already moved.
                    } else if (released != 0 && released != BUTTON_CHIP && released == buttonAt(e.x, e.y)) {
                        // Fires only when released on the same button.
                        when (released) {
                            BUTTON_KEYBOARD -> afterInk {
                                // Queued keyboard toggle lands after the pending ink was typed out.
                                clearInk()
                                // Going GONE triggers release(true) through setVisibility.
                                visibility = GONE
                            }
                            BUTTON_SPACE -> afterInk {
                                forgetResults()
                                sendCode(' '.code)
                                invalidate()
                            }
                            BUTTON_ENTER -> afterInk {
                                forgetResults()
                                sendCode('\n'.code)
                                invalidate()
                            }
                        }
                    }
                    invalidate()
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(repeatDelete)
                removeCallbacks(repeatCursor)
                if (activePointer >= 0) {
                    // The system cancelled our stroke: keep and RECOGNIZE what is on the canvas.
                    if (currentPath != null) endStroke(e.x, e.y, e.eventTime)
                    activePointer = -1
                }
                pressed = 0
                pressedChip = null
                spaceDragged = false
                invalidate()
            }
        }
        return true
    }

    /** Finishes the current stroke and schedules recognition after a short pause. */
    private fun endStroke(x: Float, y: Float, t: Long) {
        // The final point is added before the stroke is closed.
        addPoint(x, y, t)
        val path = currentPath
        if (path != null) {
            // Hairline nudge so a pure tap still yields a visible dot instead of an empty path.
            path.lineTo(lastX, lastY)
            path.lineTo(lastX + 0.01f, lastY)
            path.computeBounds(boundsTmp, true)
            // The first stroke of a chunk sets the bounds; later strokes extend them.
            if (pendingPaths.isEmpty()) pendingBounds.set(boundsTmp) else pendingBounds.union(boundsTmp)
            pendingPaths.add(path)
        }
        // If no Ink.Builder exists, one is created so the stroke is not lost.
        strokeBuilder?.build()?.let { (inkBuilder ?: Ink.builder().also { b -> inkBuilder = b }).addStroke(it) }
        currentPath = null
        strokeBuilder = null
        removeCallbacks(recognizeRunnable)
        // Recognition starts 550 ms after the last stroke ends; the next ACTION_DOWN in the area
        // cancels it.
        postDelayed(recognizeRunnable, 550)
    }

    private fun addPoint(x: Float, y: Float, t: Long) {
        // Clamping keeps the drawn path and the Ink points inside the writing area.
        val cx = x.coerceIn(area.left, area.right)
        val cy = y.coerceIn(area.top, area.bottom)
        // Quadratic smoothing of the drawn path.
        currentPath?.quadTo(lastX, lastY, (lastX + cx) / 2, (lastY + cy) / 2)
        lastX = cx; lastY = cy
        strokeBuilder?.addPoint(Ink.Point.create(cx, cy, t))
    }

    /** Closes the current ink CHUNK and queues it for recognition. */
    private fun flushPending() {
        removeCallbacks(recognizeRunnable)
        val ink = inkBuilder
        if (pendingPaths.isNotEmpty() && ink != null) {
            // pendingPaths is copied, because the list is cleared right after. Nothing is queued
            // unless both strokes and a builder exist.
            queue.addLast(Batch(ink.build(), pendingPaths.toList()))
            inkBuilder = null
            pendingPaths.clear()
            pendingBounds.setEmpty()
        }
    }

    /** Drops the candidates and their chips. */
    private fun forgetResults() {
        results = emptyList()
        chips = emptyList()
    }

    private fun pump() {
        if (recognizing) return
        // With an empty queue, the deferred action runs instead; the `?: Unit` covers the case
        // where there is none.
        val batch = queue.firstOrNull() ?: return afterRecognition?.let {
            afterRecognition = null
            it()
        } ?: Unit
        // With no recognizer the batch stays queued; createRecognizer schedules another attempt.
        val rec = recognizer ?: return
        recognizing = true
        // clearInk and release bump `session`, so results for discarded ink are ignored.
        val mySession = session
        // Up to 20 characters before the cursor are sent as pre-context.
        val before = ime?.mInputLogic?.mConnection?.getTextBeforeCursor(20)?.toString() ?: ""
        try {
            rec.recognize(
                batch.ink,
                RecognitionContext.builder().setPreContext(before).setWritingArea(WritingArea(area.width(), area.height())).build()
            )
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD) { result ->
                    if (mySession == session) batchDone(batch, result.candidates.map { it.text })
                }
                .addOnFailureListener(TaskExecutors.MAIN_THREAD) {
                    if (mySession == session) batchDone(batch, null)
                }
        } catch (_: Exception) {
            // A synchronous throw is handled like a failed recognition.
            batchDone(batch, null)
        }
    }

    private fun batchDone(batch: Batch, texts: List<String>?) {
        recognizing = false
        // Batch has no equals, so this removes by identity.
        queue.remove(batch)
        paths.removeAll(batch.shownPaths.toSet())
        when {
            // On failure or no candidates, only the status changes; the ink is erased all the
            // same.
            texts == null -> status = "Rozpoznání se nepovedlo, zkuste to znovu"
            texts.isEmpty() -> status = "Nerozpoznáno, zkuste to znovu"
            else -> {
                status = ""
                ime?.let { ime ->
                    ime.mInputLogic.commitTyped(Settings.getInstance().current, "")
                    ime.mInputLogic.mConnection.finishComposingText()
                    val word = texts[0]
                    val spaced = needsSpaceBefore(word)
                    ime.onTextInput((if (spaced) " " else "") + word)
                    // Other candidates are offered as chips (the first one is already in the field).
                    results = texts
                    current = word
                    currentSpaced = spaced
                    updateChips()
                }
            }
        }
        invalidate()
        // The next batch is started, or once the queue is drained the deferred action runs.
        if (queue.isNotEmpty()) {
            pump()
        } else {
            afterRecognition?.let {
                afterRecognition = null
                it()
            }
        }
    }

    /**
     * Whether [word] needs a space before it, judging by the character before the cursor.
     */
    private fun needsSpaceBefore(word: String): Boolean {
        // Words starting with closing punctuation never get a leading space.
        if (word.isEmpty() || word[0] in ".,;:!?)]}…%") return false
        // Without an IME or readable text, no space is added.
        val before = ime?.mInputLogic?.mConnection?.getTextBeforeCursor(1)?.toString() ?: return false
        if (before.isEmpty()) return false
        val last = before.last()
        // No space is added after whitespace or an opening bracket or quote.
        if (last.isWhitespace() || last in "([{<„‚«¿¡") return false
        return true
    }

    /**
     * Runs [action] after all queued ink has been typed; a second [afterInk] during the recognition
     * wait runs after the first one instead of replacing it.
     */
    private fun afterInk(action: () -> Unit) {
        // Runs at once when nothing is pending, or when there is no recognizer to wait for.
        if ((paths.isEmpty() && !recognizing) || recognizer == null) {
            action()
            return
        }
        val previous = afterRecognition
        // Chains the actions, so both run in the order they were requested.
        afterRecognition = if (previous == null) action else ({
            previous()
            action()
        })
        // The pending chunk is queued too, so the action waits for it as well.
        flushPending()
        pump()
    }

    private fun updateChips() {
        // For results [a, b, c, d, e] with current a, the chips are b, c and d.
        val alts = results.filter { it != current }.take(3)   // shown text already hangs in the field
        val top = (topRowHeight - chipHeight) / 2   // centered on the candidate row
        var left = margin
        val out = ArrayList<Chip>()
        for (t in alts) {
            val w = chipPaint.measureText(t) + 2 * chipPadding
            // Stops at the first chip that does not fit; later, shorter ones are not tried.
            if (left + w > width - margin) break
            out += Chip(t).also { it.rect.set(left, top, left + w, top + chipHeight) }
            left += w + chipGap
        }
        chips = out
    }

    /**
     * Any non-visible state (GONE or INVISIBLE) drops the ink and the candidates.
     */
    override fun setVisibility(visibility: Int) {
        if (visibility != VISIBLE) {
            release(true)   // the recognizer is kept for a while in case of quick reopens
        } else {
            // Reopening cancels the pending close, so the kept recognizer is reused.
            removeCallbacks(closeRecognizerRunnable)
        }
        super.setVisibility(visibility)
    }

    private fun clearInk() {
        session++   // invalidates every in-flight recognition task
        removeCallbacks(recognizeRunnable)
        paths.clear()
        currentPath = null
        inkBuilder = null
        strokeBuilder = null
        pendingPaths.clear()
        pendingBounds.setEmpty()
        queue.clear()
        // A task still in flight may finish, but its callback fails the session check.
        recognizing = false
        afterRecognition = null
        forgetResults()
    }

    /** Tears down all per-model state (ink, recognizer, status). */
    private fun release(keepWarm: Boolean) {
        // `session` drops recognition callbacks; `modelSession` drops model check and download
        // callbacks.
        session++
        // Makes pending model callbacks stale.
        modelSession++
        removeCallbacks(recognizeRunnable)
        removeCallbacks(repeatDelete)
        removeCallbacks(repeatCursor)
        paths.clear()
        currentPath = null
        inkBuilder = null
        strokeBuilder = null
        pendingPaths.clear()
        pendingBounds.setEmpty()
        queue.clear()
        activePointer = -1
        recognizing = false
        afterRecognition = null
        forgetResults()
        current = ""
        status = ""
        pressed = 0
        pressedChip = null
        removeCallbacks(closeRecognizerRunnable)
        // The recognizer is kept for 2 minutes only when hiding; detaching closes it at once.
        if (keepWarm && recognizer != null) {
            postDelayed(closeRecognizerRunnable, 2 * 60_000)   // 2 min warm-keeping
        } else {
            try {
                recognizer?.close()
            } catch (_: Exception) {
            }
            recognizer = null
            recognizerTag = null
        }
    }

    /** Dispatches a code into the IME while [sending] is set. */
    private fun sendCode(code: Int) {
        // With no IME, nothing is sent and `sending` stays false.
        val ime = ime ?: return
        sending = true
        try {
            ime.onCodeInput(code, -1, -1, false)
        } finally {
            sending = false
        }
    }

    // Currently pressed button id, 0 if none.
    private var pressed = 0
    private var pressedChip: Chip? = null   // the chip held by a chip-press (pressed == BUTTON_CHIP)

    private fun buttonAt(x: Float, y: Float): Int {
        // A small extension around each button absorbs imperfect taps.
        val slop = dpToPx(4, resources).toFloat()
        fun hit(r: RectF) = x >= r.left - slop && x <= r.right + slop && y >= r.top - slop && y <= r.bottom + slop
        return when {
            hit(keyboardButton) -> BUTTON_KEYBOARD
            hit(deleteButton) -> BUTTON_DELETE
            hit(enterButton) -> BUTTON_ENTER
            hit(leftButton) -> BUTTON_LEFT
            hit(rightButton) -> BUTTON_RIGHT
            hit(spaceButton) -> BUTTON_SPACE
            else -> 0
        }
    }

    companion object {
        // Button ids, plus `pressed` = BUTTON_CHIP while a chip is held (pressedChip = the chip).
        private const val BUTTON_KEYBOARD = 1
        private const val BUTTON_DELETE = 4
        private const val BUTTON_ENTER = 3
        private const val BUTTON_LEFT = 6
        private const val BUTTON_RIGHT = 7
        private const val BUTTON_SPACE = 2
        private const val BUTTON_CHIP = 5

        /**
         * Set on attach, cleared on detach only by the same view.
         */
        @JvmField var instance: HandwritingView? = null
    }
}
