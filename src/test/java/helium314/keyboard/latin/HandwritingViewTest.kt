/*
 * Checks the handwriting panel from the outside. Ink is fed in through stroke, which sends touch
 * events; the handwriting toolbar key toggles the panel; and the main looper's clock is advanced
 * so that model transfers and recognition delays run. The tests read the panel's status, the field
 * text, the panel's results list, and the recognizer's language tag after switching subtypes. ML
 * Kit's RemoteModelManager supplies the model and its TRANSFER_MILLIS, so the waits are measured
 * against it.
 */
package helium314.keyboard.latin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.ImeHost
import helium314.keyboard.latin.utils.SubtypeSettings
import helium314.keyboard.latin.utils.ToolbarKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

/** Draws one stroke through [points] with a finger on the panel. */
fun HandwritingView.stroke(points: List<Pair<Float, Float>>) {
    // One down time is shared by the whole gesture, and events follow 10 ms apart; one point gives
    // only ACTION_DOWN, and two points give DOWN then UP.
    val time = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, x, y, 0))
    }
}

@RunWith(RobolectricTestRunner::class)
class HandwritingViewTest {
    private val host = ImeHost()
    /**
     * This reads the panel's static instance on every access, so it always refers to the panel
     * that is currently open.
     */
    private val panel get() = HandwritingView.instance!!

    /**
     * The key toggles the panel; idling lets the panel open or close before the next step.
     */
    private fun handwritingKey() {
        host.ime.onCodeInput(ToolbarKey.HANDWRITING.code, -1, -1, false)
        host.idle()
    }

    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test fun strokesAreTypedAndAChipReplacesTheWord() {
        handwritingKey() // the model is downloaded first where it isn't yet
        // On the first opening the model is downloaded; after one transfer time the panel shows no
        // status text.
        later(RemoteModelManager.TRANSFER_MILLIS)
        assertEquals("", panel.status)
        handwritingKey()
        handwritingKey() // opening again finds the model
        assertEquals("", panel.status)
        // 50 ms lets the reopened panel lay out, so that its height is known.
        later(50)
        val top = 50f
        val bottom = panel.height - 70f
        // Nine points from top to bottom at x = 40, spaced (bottom - top) / 8 apart.
        panel.stroke((0..8).map { 40f to top + (bottom - top) * it / 8 })
        val r = (bottom - top) / 3
        // Angles it × π/12 for it = 0..24 sweep a full turn around (55 + r, bottom - r) with
        // radius r; at angle 0 the point is (55, bottom - r), and at π it is (55 + 2r, bottom -
        // r).
        panel.stroke((0..24).map { 55f + r - r * cos(it * Math.PI / 12).toFloat() to bottom - r - r * sin(it * Math.PI / 12).toFloat() })
        // 600 ms passes the wait after the last stroke, so recognition runs and the first
        // candidate is typed.
        later(600)
        // the recognizer's first candidate is typed, the others are chips
        val candidates = ReflectionHelpers.getField<List<String>>(panel, "results")
        val typed = host.field.text.toString()
        assertEquals(candidates.first(), typed)
        host.touch(panel, 12f, 18f) // the first chip
        val chosen = host.field.text.toString()
        assertNotEquals(typed, chosen)
        assertTrue(chosen in candidates)
        panel.stroke(listOf(40f to top, 40f to bottom))
        // The bottom-right corner is the panel's delete control; after the wait the field is
        // unchanged, so the cleared stroke was never recognized.
        host.touch(panel, panel.width - 28f, panel.height - 28f) // delete clears the ink
        later(600)
        assertEquals(chosen, host.field.text.toString())
    }

    @Test fun styleMarkStaysUnderThePanel() {
        // The chosen style is static, so it is reset to null at the end for the tests that follow.
        FancyStyleState.style = FancyStyle.BOLD
        val fancy = host.inputView.findViewById<FancyStyleView>(R.id.fancy_styles)!!
        fancy.refresh()
        host.idle()
        // Drawing into a bitmap places the mark, and markTouchRect is read below.
        fancy.draw(Canvas(Bitmap.createBitmap(fancy.width, fancy.height, Bitmap.Config.ARGB_8888))) // places the mark
        handwritingKey()
        // a tap where the mark's × lies goes to the panel over it, the style stays
        val frame = fancy.parent as View
        // The mark's rectangle is relative to its frame, so the frame's offset turns it into input
        // view coordinates; 1 pixel inside the right edge still lies on the ×.
        host.touch(host.inputView, frame.left + fancy.markTouchRect.right - 1, frame.top + fancy.markTouchRect.centerY())
        assertEquals(FancyStyle.BOLD, FancyStyleState.style)
        FancyStyleState.style = null
    }

    @Test fun staleModelAnswersAreIgnored() {
        // English, which no other test writes: closed before the check answered, no download
        val en = DigitalInkRecognitionModel.builder(DigitalInkRecognitionModelIdentifier.fromLanguageTag("en-US")).build()
        // Subtype 1 is English; the two presses open the panel and close it again at once.
        host.ime.onCurrentInputMethodSubtypeChanged(SubtypeSettings.getAllResourceSubtypes()[1])
        host.ime.onCodeInput(ToolbarKey.HANDWRITING.code, -1, -1, false)
        handwritingKey()
        later(RemoteModelManager.TRANSFER_MILLIS)
        assertEquals(false, RemoteModelManager.getInstance().isModelDownloaded(en).result)
        // a download for the language left before it finished does not make the recognizer
        handwritingKey()
        // The panel now shows the Czech message for a model being downloaded.
        assertEquals("Stahuji model písma…", panel.status)
        handwritingKey()
        // Switching back to subtype 0 before the English transfer ends leaves only the Czech
        // recognizer to be built.
        host.ime.onCurrentInputMethodSubtypeChanged(SubtypeSettings.getAllResourceSubtypes()[0])
        handwritingKey()
        later(RemoteModelManager.TRANSFER_MILLIS)
        assertEquals("cs", panel.recognizerTag)
    }
}
