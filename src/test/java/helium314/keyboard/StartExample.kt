package helium314.keyboard

import android.os.Looper
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.latin.suggestions.MorePanelView
import helium314.keyboard.latin.utils.ToolbarKey
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * The start: the keyboard service started by Android (Robolectric) for a text field of a host app; the text of
 * -Dtext is typed by touches on the keyboard view, the field's text printed and pictures written to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test fun start() {
        val host = ImeHost()
        host.type(System.getProperty("text") ?: "Ahoj svete.")
        println("Text in the field: " + host.field.text)
        host.png(host.inputView, "input_view.png")
        // the more panel, the font-style chips and the text editing panel, each opened by its key
        fun shot(name: String) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // a frame: laid out anew
            host.png(host.inputView, name)
        }
        val more = host.inputView.findViewById<MorePanelView>(R.id.more_panel)!!
        more.anchor!!.performClick()
        shot("more_panel.png")
        more.anchor!!.performClick()
        host.ime.onCodeInput(ToolbarKey.FONT_STYLES.code, -1, -1, false)
        shot("font_styles.png")
        host.ime.onCodeInput(ToolbarKey.TEXT_EDITING.code, -1, -1, false)
        shot("text_edit_panel.png")
    }
}
