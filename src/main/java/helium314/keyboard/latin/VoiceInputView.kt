/*
 * Shows a dictation panel in place of the keyboard and types what the platform SpeechRecognizer
 * hears through the LatinIME found in the context chain. toggle opens the panel and calls start,
 * which builds a recognizer intent for the current subtype's locale. The RecognitionListener
 * callbacks update partial, level and status, and send final text to commit. In continuous mode
 * each final result posts a new start, until a mic tap or an error turns that off. Any change away
 * from VISIBLE, and detaching from the window, destroys the recognizer and commits the pending
 * partial text; onTouchEvent and onDraw share the same three circular targets.
 */
package helium314.keyboard.latin

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.graphics.ColorUtils
import androidx.core.view.children

import cz.adamhorak.klavesnice.verejna.R

import helium314.keyboard.event.HapticEvent
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Constants
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.brightenOrDarken
import helium314.keyboard.latin.utils.dpToPx
import helium314.keyboard.latin.utils.keyboardBottomPadding

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.launch

// In-keyboard dictation panel on top of the system speech recognizer.
class VoiceInputView(context: Context, attrs: AttributeSet) : View(context, attrs), RecognitionListener {

    companion object {
        var openWhenShown = false

        /**
         * Compares squared distance with squared radius, so no square root is needed and a point
         * exactly on the edge counts as inside: offsets 3 and 4 with radius 5 give 25 <= 25, which
         * is a hit.
         */
        fun targetNear(x: Float, y: Float, cx: Float, cy: Float, radius: Float): Boolean {
            val dx = x - cx;  val dy = y - cy
            return dx * dx + dy * dy <= radius * radius
        }

        /**
         * A null icon draws nothing. Otherwise the icon is tinted and drawn in a size-by-size box
         * centred on the point, truncated to whole pixels: size 24 at (100, 50) gives bounds 88,
         * 38, 112, 62.
         */
        fun drawIcon(canvas: Canvas, icon: Drawable?, cx: Float, cy: Float, size: Int, color: Int) {
            icon ?: return
            icon.setTint(color)
            val half = size / 2f
            icon.setBounds((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt())
            icon.draw(canvas)
        }
    }

    /**
     * Walks down the chain of ContextWrapper base contexts until it finds a LatinIME. If there is
     * none this is null, and deleting, committing and the fallback switch all do nothing.
     */
    private val ime: LatinIME? = generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<LatinIME>().firstOrNull()
    private var recognizer: SpeechRecognizer? = null
    /**
     * Set from the subtype on every start. It drives the capitalisation in commit and the language
     * label in onDraw, so until the first start it is the device default.
     */
    private var locale: Locale = Locale.getDefault()

    private var listening = false
    private var continuous = false
    /**
     * level is the target loudness from 0 to 1 set by onRmsChanged; shownLevel eases toward it in
     * onDraw to animate the halo.
     */
    private var level = 0f
    private var shownLevel = 0f
    private var pressed = 0            // 0 none, 1 mic, 2 keyboard, 3 delete
    /**
     * Latest partial hypothesis. It is cleared by start and commit, and whatever is left is typed
     * when the session stops, errors or is hidden.
     */
    private var partial = ""
    private var status = ""
    /**
     * Lets onError tell a recognizer that never worked apart from one that failed partway through
     * a session.
     */
    private var worked = false         // recognizer got ready since the panel was opened

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * mutate gives this view its own drawable state, so the tinting in drawIcon does not change
     * other users of the same resource.
     */
    private val micIcon = context.getDrawable(R.drawable.sam_mic)?.mutate()
    private val keyboardIcon = context.getDrawable(R.drawable.sam_emoji_keyboard)?.mutate()
    private val deleteIcon = context.getDrawable(R.drawable.sam_delete)?.mutate()

    private val micRadius = dpToPx(34, resources).toFloat()
    private val micIconSize = dpToPx(30, resources)
    private val iconSize = dpToPx(24, resources)
    private val buttonRadius = dpToPx(26, resources).toFloat()
    private val margin = dpToPx(16, resources).toFloat()

    // backspace held = repeats
    private val repeatDelete = object : Runnable {
        override fun run() {
            // Stops once the finger has left the delete button. After the first repeat at 400 ms
            // it deletes every 50 ms, so holding for one second deletes at 0, 400, 450 … 1000 ms.
            if (pressed != 3) return
            ime?.onCodeInput(Constants.CODE_DELETE, -1, -1, false)
            postDelayed(this, 50)
        }
    }

    private val textColor: Int
    private val mutedColor: Int
    private val circleColor: Int
    private val pressedCircleColor: Int
    private val accentColor: Int

    init {
        val colors = Settings.getInstance().current.mColors
        colors.setBackground(this, ColorType.MAIN_BACKGROUND)
        textColor = colors.get(ColorType.KEY_TEXT)
        // Alpha 160 out of 255, so status text is drawn partly transparent.
        mutedColor = ColorUtils.setAlphaComponent(textColor, 160)
        // The button fill is 78 % of the way from the panel background toward the key background
        // colour.
        circleColor = ColorUtils.blendARGB(colors.get(ColorType.MAIN_BACKGROUND), colors.get(ColorType.KEY_BACKGROUND), 0.78f)
        pressedCircleColor = brightenOrDarken(circleColor, true)
        accentColor = colors.get(ColorType.TOOL_BAR_KEY_ENABLED_BACKGROUND)

        textPaint.color = textColor
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17f, resources.displayMetrics)
        labelPaint.color = mutedColor
        labelPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)

        // The view starts hidden, so the first toggle takes the opening branch.
        visibility = GONE
    }

    /**
     * Returns false only when no speech recognition service exists. A visible panel is hidden, and
     * a missing microphone permission counts as handled.
     */
    fun toggle(): Boolean = when {
        visibility == VISIBLE -> { hide(); true }
        !SpeechRecognizer.isRecognitionAvailable(context) -> false
        // Runtime permissions only exist from API 23; below that, the permission is granted at
        // install time.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED -> {
            // the keyboard cannot ask for the permission itself: hand off to an activity
            context.startActivity(
                Intent(context, VoicePermissionActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        }
        else -> {
            // finish the word being typed before dictating
            ime?.mInputLogic?.commitTyped(Settings.getInstance().current, "")
            // Reset on every opening, so the fallback in onError judges only this session.
            worked = false
            visibility = VISIBLE
            start()
            true
        }
    }

    fun hide() {
        if (visibility == VISIBLE) visibility = GONE
    }

    /**
     * Runs even when the view is already hidden. In that case the recognizer is null and partial
     * is usually empty, so the teardown does nothing harmful.
     */
    override fun setVisibility(v: Int) {
        // every way the view leaves sight must end the session the same way
        if (v != VISIBLE) {
            listening = false
            continuous = false
            pressed = 0
            removeCallbacks(repeatDelete)
            recognizer?.destroy()
            // Clearing the reference makes the next start create a fresh recognizer and attach
            // this view as its listener.
            recognizer = null
            commit(partial)
        }
        super.setVisibility(v)
    }

    private fun start() {
        // Reuses the existing recognizer across continuous restarts and creates one only when none
        // exists.
        val rec = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(this)
            recognizer = it
        }
        // the recognizer listens in the language of the current subtype
        val rimm = RichInputMethodManager.getInstance()
        locale = rimm.currentSubtype.locale
        @Suppress("DEPRECATION")
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale.toLanguageTag())
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        // State is reset before startListening, so early callbacks such as onRmsChanged or
        // onReadyForSpeech land on a clean session.
        partial = ""
        level = 0f
        continuous = true
        listening = true
        status = "Čekejte…"
        rec.startListening(intent)
        invalidate()
    }

    /**
     * Clears partial first, so text that onResults already committed is not typed again by the
     * later teardown.
     */
    private fun commit(text: String?) {
        partial = ""
        val ime = ime ?: return
        // Null, blank or whitespace-only text is dropped after trimming.
        var t = text?.trim() ?: return
        if (t.isEmpty()) return
        if (ime.currentAutoCapsState != 0 && t.isNotEmpty())
            t = t.replaceFirstChar { it.titlecase(locale) }
        val before = ime.mInputLogic.mConnection.getTextBeforeCursor(1)
        // Adds a separating space only when the character before the cursor is not whitespace and
        // the text begins with a letter or digit. So "ok" after "x" becomes " ok", after "x " it
        // stays "ok", and ",ok" after "x" stays ",ok".
        if (!before.isNullOrEmpty() && !before.last().isWhitespace() && t.first().isLetterOrDigit())
            t = " $t"
        ime.onTextInput(t)
    }

    // RecognitionListener

    override fun onReadyForSpeech(params: Bundle?) {
        worked = true
        status = "Mluvte"
        invalidate()
    }
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {
        // Maps rmsdB linearly and clamps it: -2 or below gives 0, 4 gives 0.5, and 10 or above
        // gives 1.
        level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
        invalidate()
    }
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}

    override fun onPartialResults(partialResults: Bundle?) {
        // Only the first hypothesis is used. A bundle with no results leaves the previous partial
        // as it was.
        partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let {
            partial = it
            invalidate()
        }
    }

    override fun onResults(results: Bundle?) {
        // If the final bundle has no hypothesis, the last partial text is committed instead.
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: partial
        commit(text)
        if (visibility != VISIBLE) return
        if (continuous) {
            // The restart is posted rather than done inside the callback. Visibility and
            // continuous are checked again because a tap or hide can happen before the post runs.
            post { if (visibility == VISIBLE && continuous) start() }
        } else {
            continuous = false
            listening = false
            level = 0f
            status = "Klepněte na mikrofon a mluvte"
            invalidate()
        }
    }

    override fun onError(error: Int) {
        // Callbacks that arrive after the panel is hidden are ignored, since teardown has already
        // committed the partial text.
        if (visibility != VISIBLE) return
        commit(partial)
        // language unavailable, or the recognizer failed before it ever got ready: fall back
        if (error == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED ||
            error == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ||
            (!worked && error in listOf(SpeechRecognizer.ERROR_CLIENT,
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
                SpeechRecognizer.ERROR_SERVER_DISCONNECTED,
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY))
        ) {
            // The switch happens only when an IME was found; without one, the code falls through
            // and shows a status message instead.
            ime?.let {
                hide()
                val rimm = RichInputMethodManager.getInstance()
                // The switch runs as a coroutine on the manager's scope, so onError returns right
                // after hiding the panel.
                rimm.scope.launch { rimm.switchToShortcutIme(it) }
                return
            }
        }
        status = when (error) {
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            SpeechRecognizer.ERROR_SERVER -> "Chyba připojení, zkuste to znovu"
            SpeechRecognizer.ERROR_AUDIO -> "Mikrofon teď nejde použít"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Chybí povolení mikrofonu"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Rozpoznávání je zaneprázdněné"
            else -> "Klepněte na mikrofon a mluvte"
        }
        // After any error that does not switch input methods, continuous listening ends, and the
        // mic must be tapped to start again.
        listening = false
        continuous = false
        level = 0f
        invalidate()
    }

    override fun onEvent(eventType: Int, params: Bundle?) {}

    // layout

    private fun target(x: Float, y: Float): Int {
        val cy = height * 0.42f
        if (targetNear(x, y, width / 2f, cy, micRadius * 1.6f)) return 1
        val bottom = bottomY()
        if (targetNear(x, y, margin + buttonRadius * 1.4f, bottom, buttonRadius * 1.6f)) return 2
        if (targetNear(x, y, width - margin - buttonRadius * 1.4f, bottom, buttonRadius * 1.6f)) return 3
        return 0
    }

    /**
     * Vertical centre of the bottom buttons, placed so their circles end one margin above the
     * bottom edge.
     */
    private fun bottomY() = height - margin - buttonRadius

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width always comes from the spec's size. Without an exact height, the view uses the
        // tallest visible sibling's last measured height, or 0 if there is none.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            MeasureSpec.getSize(heightMeasureSpec)
        } else {
            // same height as the keyboard it replaces
            (parent as? ViewGroup)?.children
                ?.filter { it.visibility == VISIBLE && it !== this }
                ?.maxOfOrNull { it.measuredHeight } ?: 0
        }
        // keep the same bottom padding as the keys
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height - keyboardBottomPadding())
    }

    /**
     * A tap needs down and up on the same target; move events are ignored, so sliding off a target
     * and releasing does nothing. Returning true keeps the event stream coming to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val t = target(event.x, event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pressed = t
                // Delete acts at once on down, then starts the repeat after 400 ms.
                if (t == 3) {
                    ime?.let {
                        AudioAndHapticFeedbackManager.getInstance()
                            .performHapticAndAudioFeedback(Constants.CODE_DELETE, this, HapticEvent.KEY_PRESS)
                        it.onCodeInput(Constants.CODE_DELETE, -1, -1, false)
                    }
                    postDelayed(repeatDelete, 400)
                } else if (t != 0) {
                    AudioAndHapticFeedbackManager.getInstance()
                        .performHapticAndAudioFeedback(-10008, this, HapticEvent.KEY_PRESS)
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                removeCallbacks(repeatDelete)
                val was = pressed
                pressed = 0
                if (was != 0 && was == t) when (was) {
                    // Setting continuous to false means the final onResults from stopListening
                    // commits the text without starting again.
                    1 -> if (listening) {
                            recognizer?.stopListening()
                            continuous = false
                            listening = false
                            level = 0f
                            status = "Klepněte na mikrofon a mluvte"
                            invalidate()
                        } else start()
                    2 -> hide()
                }
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                removeCallbacks(repeatDelete)
                pressed = 0
                invalidate()
            }
        }
        return true
    }

    /**
     * Does the same teardown as setVisibility, because the view can leave its window without its
     * visibility changing.
     */
    override fun onDetachedFromWindow() {
        listening = false
        continuous = false
        pressed = 0
        removeCallbacks(repeatDelete)
        recognizer?.destroy()
        recognizer = null
        commit(partial)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        // Must match the mic centre used by target, or taps and drawing would drift apart.
        val cy = height * 0.42f

        val lang = locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) }
        // ascent is negative, so subtracting it puts the top of the label one margin below the top
        // edge.
        canvas.drawText(lang, margin, margin - labelPaint.ascent(), labelPaint)

        // Closes 35 % of the gap on each frame: a jump from 0 to 1 shows 0.35, then 0.5775. Frames
        // keep being requested while listening and the gap is above 0.01.
        shownLevel += (level - shownLevel) * 0.35f
        if (listening && abs(level - shownLevel) > 0.01f) postInvalidateOnAnimation()

        if (listening) {
            circlePaint.color = ColorUtils.setAlphaComponent(accentColor, 80)
            // The halo grows from 1.12 to 1.67 times the mic radius as loudness rises.
            canvas.drawCircle(cx, cy, micRadius * (1.12f + shownLevel * 0.55f), circlePaint)
        }
        circlePaint.color = when {
            listening -> accentColor
            pressed == 1 -> pressedCircleColor
            else -> circleColor
        }
        canvas.drawCircle(cx, cy, micRadius, circlePaint)
        drawIcon(canvas, micIcon, cx, cy, micIconSize, if (listening) Color.WHITE else textColor)

        val show = partial.ifEmpty { status }
        // Recognised text is drawn in full text colour; status messages are drawn muted.
        textPaint.color = if (partial.isEmpty()) mutedColor else textColor
        // Text is shortened at its start, so the newest words stay visible within the width minus
        // four margins.
        val fitted = TextUtils.ellipsize(show, textPaint, width - margin * 4, TextUtils.TruncateAt.START)
        canvas.drawText(fitted, 0, fitted.length, cx, cy + micRadius * 1.8f - textPaint.ascent(), textPaint)

        listOf(
            Triple(2, margin + buttonRadius * 1.4f, keyboardIcon),
            Triple(3, width - margin - buttonRadius * 1.4f, deleteIcon),
        ).forEach { (id, bx, icon) ->
            if (pressed == id) {
                circlePaint.color = pressedCircleColor
                canvas.drawCircle(bx, bottomY(), buttonRadius, circlePaint)
            }
            drawIcon(canvas, icon, bx, bottomY(), iconSize, textColor)
        }
    }
}
