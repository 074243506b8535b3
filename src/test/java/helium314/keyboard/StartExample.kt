/*
 * Runs the keyboard service under Robolectric from start to finish. An ImeHost attaches the
 * service to a text field, the text in the text system property is typed by touches, and the
 * field's content is printed. Each panel is then opened and saved as a PNG. Panels are switched by
 * sending toolbar key codes through onCodeInput, and the main looper is advanced after each switch
 * so the views are laid out before they are drawn. Order matters: the clips exist before the
 * history opens, a toggling key is pressed again before the next panel opens, and the dictionary
 * word, key store and vault import are all added before the settings screens that show them.
 */
package helium314.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.UserDictionary
import android.view.View
import com.google.mlkit.common.model.RemoteModelManager
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.latin.HandwritingView
import helium314.keyboard.latin.heard
import helium314.keyboard.latin.registerSpeechService
import helium314.keyboard.latin.suggestions.MorePanelView
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.settings.SettingsActivity
import helium314.keyboard.settings.screens.importCsv
import helium314.keyboard.stubs.AndroidKeyStoreStandIn
import helium314.keyboard.stubs.UserDictionaryStandIn
import helium314.keyboard.vault.VaultStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration

/**
 * The start: the keyboard service started by Android (Robolectric) for a text field of a host app; the text of
 * -Dtext is typed by touches on the keyboard view, the field's text printed and pictures written to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen
class StartExample {
    @Test fun start() {
        // The provider is registered before the host is built, so every UserDictionary query in
        // this run reaches it, including the addWord call further down.
        Robolectric.setupContentProvider(UserDictionaryStandIn::class.java, UserDictionary.AUTHORITY)
        val host = ImeHost()
        // Without -Dtext, this Czech sentence is typed.
        host.type(System.getProperty("text") ?: "Ahoj svete.")
        println("Text in the field: " + host.field.text)
        host.png(host.inputView, "input_view.png")
        // the clipboard history in selection mode, the emoji palette and the media
        val clipboard = host.activity.getSystemService(ClipboardManager::class.java)!!
        // Two clips are set one after the other, so the typed field text is the newest clip and
        // heads the history list; the long click on child 0 below therefore starts selection mode
        // with that clip selected.
        for (text in listOf("Schůzka v 10:00", host.field.text.toString())) clipboard.setPrimaryClip(ClipData.newPlainText("", text))
        host.ime.onCodeInput(ToolbarKey.CLIPBOARD.code, -1, -1, false)
        KeyboardSwitcher.getInstance().mClipboardHistoryView!!.list.getChildAt(0).performLongClick()
        // This advances the main looper by 100 ms so that the selection bar's layout pass runs
        // before the view is drawn.
        host.layout()
        host.png(host.inputView, "clipboard_history.png")
        host.ime.onCodeInput(ToolbarKey.EMOJI.code, -1, -1, false)
        host.layout()
        host.png(host.inputView, "emoji_palette.png")
        // Tab 1 of the emoji palette is the one saved as media.
        KeyboardSwitcher.getInstance().mEmojiPalettesView!!.showTab(1)
        host.layout()
        host.png(host.inputView, "media.png")
        // The emoji key toggles, so a second press closes the palette and the next panel opens
        // over the letters.
        host.ime.onCodeInput(ToolbarKey.EMOJI.code, -1, -1, false) // back to the keyboard
        // the voice panel while the (system's) recognizer hears, and the handwriting panel once its model is there
        registerSpeechService(host.ime)
        host.ime.onCodeInput(ToolbarKey.VOICE.code, -1, -1, false)
        host.idle()
        // The shadow of the most recently created recognizer fakes the system: it reports
        // readiness, then a partial result whose words the voice panel shows.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).apply {
            triggerOnReadyForSpeech(Bundle())
            triggerOnPartialResults(heard("dobrý den"))
        }
        host.png(host.inputView.findViewById<View>(R.id.voice_panel)!!, "voice_panel.png")
        // Pressing voice again closes its panel before handwriting opens.
        host.ime.onCodeInput(ToolbarKey.VOICE.code, -1, -1, false)
        host.ime.onCodeInput(ToolbarKey.HANDWRITING.code, -1, -1, false)
        // Twice the model transfer time leaves room for the handwriting model download to finish,
        // so the panel is drawn ready rather than while downloading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * RemoteModelManager.TRANSFER_MILLIS))
        host.png(HandwritingView.instance!!, "handwriting_panel.png")
        // the more panel, the font-style chips and the text editing panel, each opened by its key
        fun shot(name: String) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // a frame: laid out anew
            host.png(host.inputView, name)
        }
        val more = host.inputView.findViewById<MorePanelView>(R.id.more_panel)!!
        // The anchor toggles the more panel: this click opens it, and the click after the
        // screenshot closes it again.
        more.anchor!!.performClick()
        shot("more_panel.png")
        more.anchor!!.performClick()
        host.ime.onCodeInput(ToolbarKey.FONT_STYLES.code, -1, -1, false)
        shot("font_styles.png")
        host.ime.onCodeInput(ToolbarKey.TEXT_EDITING.code, -1, -1, false)
        shot("text_edit_panel.png")
        // the settings app: its main screen, the screens of rows, the typo list, the text shortcuts and the vault
        UserDictionary.Words.addWord(host.activity, "Dlouhá 5, Praha", 250, "adr", null)
        // The key store is installed before VaultStore.get is called, so that the vault the import
        // fills has one to work with.
        AndroidKeyStoreStandIn.install()
        // The CSV has a header row and three logins; the last one has an empty name column.
        importCsv(VaultStore.get(host.activity), "name,url,username,password\nBanka,android://x@cz.example.banka,jana,h1\n" +
            "Example,https://www.example.com/login,eva,h2\n,https://shop.cz,ivo,h3\n")
        // Each screen key starts a new SettingsActivity through EXTRA_SCREEN, so each PNG shows
        // exactly one screen.
        for (screen in listOf(SettingsActivity.MAIN, "appearance", "typing", "typo_list", "text_shortcuts", "vault")) {
            val intent = Intent(host.activity, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_SCREEN, screen)
            // setup() takes the activity through create, start and resume, so it has a window with
            // a decor view to draw.
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
            host.idle()
            host.png(settings.window.decorView, "settings_$screen.png")
        }
    }
}

/** Runs the frames that lay out the views changed. */
private fun ImeHost.layout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
