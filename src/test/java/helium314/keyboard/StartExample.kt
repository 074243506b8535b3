package helium314.keyboard

import android.provider.UserDictionary
import helium314.keyboard.stubs.UserDictionaryStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the keyboard service started by Android (Robolectric) for a text field of a host app; the text of
 * -Dtext is typed by touches on the keyboard view, the field's text printed and pictures written to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test fun start() {
        Robolectric.setupContentProvider(UserDictionaryStandIn::class.java, UserDictionary.AUTHORITY)
        val host = ImeHost()
        host.type(System.getProperty("text") ?: "Ahoj svete.")
        println("Text in the field: " + host.field.text)
        host.png(host.inputView, "input_view.png")
    }
}
