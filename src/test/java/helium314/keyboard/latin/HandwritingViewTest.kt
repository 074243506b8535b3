package helium314.keyboard.latin

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import helium314.keyboard.ImeHost
import helium314.keyboard.latin.utils.SubtypeSettings
import helium314.keyboard.latin.utils.ToolbarKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

/** The model for [tag] as ML Kit names it, not downloaded yet. */
fun freshModel(tag: String) = DigitalInkRecognitionModel.builder(DigitalInkRecognitionModelIdentifier.fromLanguageTag(tag)).build()
    .also { ReflectionHelpers.getField<MutableSet<String>>(RemoteModelManager.getInstance(), "downloaded").remove(it.modelName) }

/** Draws one stroke through [points] with a finger on the panel. */
fun HandwritingView.stroke(points: List<Pair<Float, Float>>) {
    val time = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, action, x, y, 0))
    }
}

@RunWith(RobolectricTestRunner::class)
class HandwritingViewTest {
    private val host = ImeHost()
    private val panel get() = HandwritingView.instance!!

    private fun handwritingKey() {
        host.ime.onCodeInput(ToolbarKey.HANDWRITING.code, -1, -1, false)
        host.idle()
    }

    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test fun strokesAreTypedAndAChipReplacesTheWord() {
        freshModel("cs")
        handwritingKey()
        assertEquals("Stahuji model písma…", panel.status)
        later(RemoteModelManager.TRANSFER_MILLIS)
        assertEquals("", panel.status)
        handwritingKey()
        handwritingKey() // downloaded once: opening again finds the model
        assertEquals("", panel.status)
        later(50)
        val top = 50f
        val bottom = panel.height - 70f
        panel.stroke((0..8).map { 40f to top + (bottom - top) * it / 8 })
        val r = (bottom - top) / 3
        panel.stroke((0..24).map { 55f + r - r * cos(it * Math.PI / 12).toFloat() to bottom - r - r * sin(it * Math.PI / 12).toFloat() })
        later(600)
        assertEquals("lo", host.field.text.toString())
        host.touch(panel, 12f, 18f) // the first chip
        val chosen = host.field.text.toString()
        assertNotEquals("lo", chosen)
        assertEquals(2, chosen.length)
        panel.stroke(listOf(40f to top, 40f to bottom))
        host.touch(panel, panel.width - 28f, panel.height - 28f) // delete clears the ink
        later(600)
        assertEquals(chosen, host.field.text.toString())
    }

    @Test fun staleModelAnswersAreIgnored() {
        val cs = freshModel("cs")
        freshModel("en-US")
        // closed before the check answered: no download
        host.ime.onCodeInput(ToolbarKey.HANDWRITING.code, -1, -1, false)
        handwritingKey()
        later(RemoteModelManager.TRANSFER_MILLIS)
        assertEquals(false, RemoteModelManager.getInstance().isModelDownloaded(cs).result)
        // a download for the language left before it finished does not make the recognizer
        handwritingKey()
        handwritingKey()
        host.ime.onCurrentInputMethodSubtypeChanged(SubtypeSettings.getAllResourceSubtypes()[1])
        handwritingKey()
        later(RemoteModelManager.TRANSFER_MILLIS)
        assertEquals("en-US", panel.recognizerTag)
    }
}
