package helium314.keyboard

import android.content.Intent
import android.provider.UserDictionary
import helium314.keyboard.settings.SettingsActivity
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
        // the settings app: its main screen, the screens of rows and the text shortcuts
        UserDictionary.Words.addWord(host.activity, "Dlouhá 5, Praha", 250, "adr", null)
        for (screen in listOf(SettingsActivity.MAIN, "appearance", "typing", "text_shortcuts")) {
            val intent = Intent(host.activity, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_SCREEN, screen)
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
            host.idle()
            host.png(settings.window.decorView, "settings_$screen.png")
        }
    }
}
