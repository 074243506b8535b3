package helium314.keyboard

import android.provider.UserDictionary
import helium314.keyboard.stubs.UserDictionaryStandIn
import android.content.ClipData
import android.content.ClipboardManager
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.latin.utils.ToolbarKey
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        Robolectric.setupContentProvider(UserDictionaryStandIn::class.java, UserDictionary.AUTHORITY)
        val host = ImeHost()
        host.type(System.getProperty("text") ?: "Ahoj svete.")
        println("Text in the field: " + host.field.text)
        host.png(host.inputView, "input_view.png")
        // the clipboard history in selection mode, the emoji palette and the media
        val clipboard = host.activity.getSystemService(ClipboardManager::class.java)!!
        for (text in listOf("Schůzka v 10:00", host.field.text.toString())) clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        host.ime.onCodeInput(ToolbarKey.CLIPBOARD.code, -1, -1, false)
        KeyboardSwitcher.getInstance().mClipboardHistoryView!!.list.getChildAt(0).performLongClick()
        host.layout()
        host.png(host.inputView, "clipboard_history.png")
        host.ime.onCodeInput(ToolbarKey.EMOJI.code, -1, -1, false)
        host.layout()
        host.png(host.inputView, "emoji_palette.png")
        KeyboardSwitcher.getInstance().mEmojiPalettesView!!.showTab(1)
        host.layout()
        host.png(host.inputView, "media.png")
    }
}

/** Runs the frames that lay out the views changed. */
private fun ImeHost.layout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
