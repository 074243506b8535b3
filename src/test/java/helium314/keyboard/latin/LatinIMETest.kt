/*
 * Checks typing through LatinIME by touches on the key view, as ImeHost performs them. The tests
 * look at auto-caps and shift, a cursor moved during a word, punctuation chips from the suggestion
 * strip, and app names added to suggestions after a package broadcast. They also check that the
 * subtype falls back when its language is disabled, and that KeyboardPickerActivity finishes after
 * the picker. ImeHost builds the field, optionally with an input type set in its block, and
 * exposes the service, key view and input view the assertions read.
 */
package helium314.keyboard.latin

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.text.InputType
import android.widget.TextView
import helium314.keyboard.ImeHost
import helium314.keyboard.latin.common.Constants
import helium314.keyboard.latin.suggestions.SuggestionStripView
import helium314.keyboard.latin.utils.SubtypeSettings
import helium314.keyboard.latin.utils.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl

@RunWith(RobolectricTestRunner::class)
class LatinIMETest {
    @Test fun touchesTypeIntoTheField() {
        // A multi-line field is used so that the typed newline goes into the text.
        val host = ImeHost { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE }
        // auto-caps shifts at the field's start and after a sentence; shift gives the other capitals
        assertTrue(host.keyboardView.shifted)
        host.type("Ahoj svete. ")
        // After the period and the space, auto-caps shifts again for J.
        assertTrue(host.keyboardView.shifted)
        host.type("Jak sex")
        // Delete removes the x just typed, leaving se.
        host.tapKey(host.key(Constants.CODE_DELETE)!!)
        host.type(" Max\n12")
        assertEquals("Ahoj svete. Jak se Max\n12", host.field.text.toString())
        // After the digits the keyboard is no longer shifted.
        assertFalse(host.keyboardView.shifted)
    }

    @Test fun movingTheCursorEndsTheWordBeingTyped() {
        val host = ImeHost()
        host.type("ahoj svete")
        host.field.setSelection(2)
        // The system reports the cursor moving from 10 to 2, with the composing span 5..10 over
        // svete; the word in progress ends, and x is inserted at 2.
        host.ime.onUpdateSelection(10, 10, 2, 2, 5, 10) // as the system reports the move
        host.type("x")
        assertEquals("ahxoj svete", host.field.text.toString())
    }

    @Test fun punctuationFromTheStripClosesUpToTheWord() {
        val host = ImeHost()
        host.type("ahoj ")
        val strip = host.inputView.findViewById<SuggestionStripView>(cz.adamhorak.klavesnice.verejna.R.id.suggestion_strip)!!
        assertTrue(strip.suggestedWords is PunctuationSuggestions)
        // the typed word folded the toolbar: the punctuation shows
        strip.touchables.filterIsInstance<TextView>().first { it.isShown && it.text == "!" }.performClick()
        assertEquals("ahoj!", host.field.text.toString())
        host.type(" x ")
        strip.touchables.filterIsInstance<TextView>().first { it.isShown && it.text == ")" }.performClick()
        assertEquals("ahoj! x)", host.field.text.toString())
    }

    @Test fun installedAppNamesAreOfferedAfterAPackageBroadcast() {
        val host = ImeHost()
        val strip = host.inputView.findViewById<SuggestionStripView>(cz.adamhorak.klavesnice.verejna.R.id.suggestion_strip)!!
        // This lists the strip's words by index, in the order shown.
        fun offered() = (0 until strip.suggestedWords.size()).map { strip.suggestedWords.getWord(it) }
        host.type("ma") // the first word reads the names
        val app = ComponentName("cz.example.mapy", "cz.example.mapy.Main")
        // The package gets a launcher activity labelled Mapy, which is what the broadcast later
        // offers.
        shadowOf(host.ime.packageManager).run {
            installPackage(PackageInfo().apply { packageName = app.packageName; applicationInfo = ApplicationInfo().apply { packageName = app.packageName } })
            addActivityIfNotPresent(app).nonLocalizedLabel = "Mapy"
            addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        fun broadcast(intent: Intent) {
            host.ime.sendBroadcast(intent)
            // Idling delivers the broadcast to receivers on the main looper before the next key is
            // typed.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // With EXTRA_REPLACING set, the broadcast counts as an update, and the name is not added.
        broadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:cz.example.mapy")).putExtra(Intent.EXTRA_REPLACING, true))
        host.type("p")
        assertEquals(listOf("map"), offered()) // an update marks nothing
        broadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:cz.example.mapy")))
        host.type("y")
        // Once added, the app name is offered after the typed word, and index 1 holds it.
        assertEquals(listOf("mapy", "Mapy"), offered())
        host.ime.pickSuggestionManually(strip.suggestedWords.getInfo(1))
        assertEquals("Mapy ", host.field.text.toString())
    }

    @Test fun aLanguageSwitchedOffGivesWayAtTheNextField() {
        val host = ImeHost()
        val (czech, english) = SubtypeSettings.getAllResourceSubtypes()
        SubtypeSettings.addEnabledSubtype(host.ime.prefs(), english)
        // The Czech subtype is disabled while it is still current; the next startInput moves to
        // the enabled English one.
        SubtypeSettings.removeEnabledSubtype(host.ime.prefs(), czech) // as the languages screen does
        host.startInput()
        assertEquals("en-US", RichInputMethodManager.getInstance().currentSubtype.rawSubtype.languageTag)
    }

    @Test fun pickerActivityAsksForThePickerAndFinishes() {
        val activity = Robolectric.buildActivity(KeyboardPickerActivity::class.java).setup().get()
        // The decor view's parent is the ViewRootImpl, and its shadow fakes window focus changes.
        val window = Shadow.extract<ShadowViewRootImpl>(activity.window.decorView.parent)
        window.callWindowFocusChanged(true)
        // 200 ms after gaining focus, the activity has made exactly one request.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertEquals(1, activity.requests)
        window.callWindowFocusChanged(false) // the picker took the focus
        shadowOf(android.os.Looper.getMainLooper()).idle()
        window.callWindowFocusChanged(true) // and gave it back
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Regaining focus after losing it finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
