/*
 * Tests the suggestion strip's toolbar and the more panel through the real input view. Touches are
 * sent at the window's root so hit testing routes them, and panel cells and list rows are found
 * with the same geometry the panel uses. The main looper's clock is advanced for long presses and
 * opening delays. Results are read back from the field's cursor and text, the visible views, the
 * clipboard, the started activity and the toolbar preferences. FancyStyleState.style is static and
 * shared, so it is cleared after every test.
 */
package helium314.keyboard.latin.suggestions

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.ImeHost
import helium314.keyboard.keyboard.Keyboard
import helium314.keyboard.latin.FancyStyle
import helium314.keyboard.latin.FancyStyleState
import helium314.keyboard.latin.FancyStyleView
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.PREF_TOOLBAR_KEYS
import helium314.keyboard.latin.utils.SubtypeSettings
import helium314.keyboard.latin.utils.TextShortcuts
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.latin.utils.ToolbarKey.*
import helium314.keyboard.latin.utils.getEnabledToolbarKeys
import helium314.keyboard.latin.utils.getPanelToolbarKeys
import helium314.keyboard.latin.utils.normalizePanelKeys
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.latin.utils.setToolbarAndPanelKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToolbarTest {
    /**
     * Runs even when a test fails, so a picked style never leaks into the next test's typing.
     */
    @After fun noStyleLeft() { FancyStyleState.style = null }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due: 600 passes a long press,
     * and 100 gives a panel time to open.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun ImeHost.view(id: Int) = inputView.findViewById<View>(id)!!
    private fun ImeHost.more() = inputView.findViewById<MorePanelView>(R.id.more_panel)!!
    private fun ImeHost.strip() = inputView.findViewById<SuggestionStripView>(R.id.suggestion_strip)!!
    private fun ImeHost.barKey(key: ToolbarKey) = strip().findViewWithTag<View>(key)!!
    /**
     * Clicks the panel's anchor and waits 100 ms before the panel is used.
     */
    private fun ImeHost.openMore() = more().also { it.anchor!!.performClick(); later(100) }
    private val ImeHost.cursor get() = field.selectionStart to field.selectionEnd

    /** A touch at ([x], [y]) of [view], sent through the window as the system sends it. */
    private fun ImeHost.send(action: Int, view: View, x: Float, y: Float) {
        // View-local coordinates are shifted by the view's position in the window, because the
        // event goes to the root view and is routed from there by position.
        val at = IntArray(2)
        view.getLocationInWindow(at)
        val time = SystemClock.uptimeMillis()
        inputView.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0))
    }

    private fun ImeHost.tapAt(view: View, xy: Pair<Float, Float>) {
        send(MotionEvent.ACTION_DOWN, view, xy.first, xy.second)
        send(MotionEvent.ACTION_UP, view, xy.first, xy.second)
        // Idling after the up lets any work the tap posted run before the test checks its effect.
        idle()
    }

    /** Centre of grid cell [index] of the more panel: four columns, rows squeezed as the panel lays them out. */
    private fun cell(panel: MorePanelView, index: Int): Pair<Float, Float> {
        val dp = panel.resources.displayMetrics.density
        // Rows round up over four columns: the default 11 panel keys give (11 + 3) / 4 = 3 rows.
        val rows = (getPanelToolbarKeys(panel.context.prefs()).size + 3) / 4
        // Rows are 96 dp apart unless they don't fit; with 3 rows the pitch is min(96 dp, (height
        // - 108 dp) / 2).
        val pitch = if (rows < 2) 96 * dp else minOf(96 * dp, (panel.height - 108 * dp) / (rows - 1))
        // Columns are centred at 14.6, 38.2, 61.8 and 85.4 percent of the width. Index 5 is column
        // 1, row 1, so its centre is (0.382 × width, 44 dp + pitch).
        return (0.146f + index % 4 * 0.236f) * panel.width to 44 * dp + index / 4 * pitch
    }

    // a row of the phrase or language list
    private fun row(panel: MorePanelView, index: Int) = panel.width / 2f to (73 + 52 * index) * panel.resources.displayMetrics.density

    // the default panel: SETTINGS, ONE_HANDED, EMOJI, LEFT / RIGHT, WORD_LEFT, WORD_RIGHT, LANGUAGE / HANDWRITING,
    // FONT_STYLES, PHRASES
    @Test fun toolbarKeysDoTheirActionFromTheStripAndFromTheMorePanel() {
        val host = ImeHost()
        host.type("ahoj")
        assertFalse(host.barKey(TEXT_EDITING).isShown) // while a word is typed the row shows suggestions
        host.strip().getChildAt(0).performClick() // its expand key shows the toolbar keys
        assertTrue(host.barKey(TEXT_EDITING).isShown)
        host.type(" svete ")
        assertFalse(host.barKey(TEXT_EDITING).isShown) // the next letter folded the toolbar: the punctuation shows
        host.strip().getChildAt(0).performClick() // its expand key
        val editing = host.barKey(TEXT_EDITING)
        // Tapped through touch dispatch rather than performClick, so the key's own touch handling
        // runs.
        host.tapAt(editing, editing.width / 2f to editing.height / 2f)
        assertTrue(host.view(R.id.text_edit_panel).isShown)
        assertFalse(host.strip().isShown)
        assertEquals(Keyboard.LAYOUT_TEXT_EDIT, host.keyboardView.layout)
        host.tapAt(host.view(R.id.text_edit_header), 5f to 10f) // back
        assertTrue(host.strip().isShown)
        // Leaving the panel restores the QWERTZ layout that was in use before.
        assertEquals(Keyboard.LAYOUT_QWERTZ, host.keyboardView.layout)

        var panel = host.openMore()
        host.tapAt(panel, cell(panel, 5)) // word left
        assertFalse(panel.isShown)
        // "ahoj svete " leaves the cursor at 11; word left moves it to 5, the start of "svete".
        assertEquals(5 to 5, host.cursor)
        panel = host.openMore()
        host.tapAt(panel, cell(panel, 0)) // settings
        assertEquals("helium314.keyboard.settings.SettingsActivity",
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test fun keyDraggedFromThePanelToAFullToolbarLandsThereAndTheLastKeyGoesToThePanel() {
        val host = ImeHost()
        val panel = host.openMore()
        // Index 10 is PHRASES, the last key of the default panel.
        val (x, y) = cell(panel, 10) // phrases
        host.send(MotionEvent.ACTION_DOWN, panel, x, y)
        later(600) // a long press lifts it
        // VOICE is the bar's first key before the drop.
        val first = host.barKey(VOICE)
        host.send(MotionEvent.ACTION_MOVE, first, first.width / 2f, first.height / 2f)
        host.send(MotionEvent.ACTION_UP, first, first.width / 2f, first.height / 2f)
        host.idle()
        val prefs = host.ime.prefs()
        val bar = listOf(PHRASES, VOICE, CLIPBOARD, NUMPAD, TEXT_EDITING, UNDO)
        // PHRASES lands in front of VOICE, and the full six-key bar shifts right, pushing its last
        // key out.
        assertEquals(bar, getEnabledToolbarKeys(prefs))
        // The pushed-out REDO takes slot 10, the one PHRASES left.
        assertEquals(REDO, getPanelToolbarKeys(prefs)[10]) // at the lifted key's slot
        // Sorting the key views by their left edge checks that the rebuilt row shows them in the
        // stored order.
        assertEquals(bar, bar.map { host.barKey(it) }.sortedBy { it.left }.map { it.tag }) // the row rebuilt
    }

    @Test fun phraseTappedInTheListIsTyped() {
        val host = ImeHost()
        TextShortcuts.saveAppPhrases(host.ime, arrayListOf("Dobrý den", "S pozdravem"))
        Settings.getInstance().loadSettings(host.ime, EditorInfo()) // a field that names no app: app phrases show
        val panel = host.openMore()
        // Cell 10 opens the phrase list; row 1 is the second phrase.
        host.tapAt(panel, cell(panel, 10))
        host.tapAt(panel, row(panel, 1))
        assertEquals("S pozdravem", host.field.text.toString())
        assertFalse(panel.isShown)
    }

    @Test fun languagePickedInTheListSwitchesAndEnablesIt() {
        val host = ImeHost()
        val panel = host.openMore()
        // Cell 7 is LANGUAGE.
        host.tapAt(panel, cell(panel, 7))
        host.tapAt(panel, row(panel, 1)) // after the enabled Czech: English from the dictionaries
        val subtype = RichInputMethodManager.getInstance().currentSubtype.rawSubtype
        assertEquals("en-US", subtype.languageTag)
        assertTrue(SubtypeSettings.isEnabled(subtype))
        assertEquals(Keyboard.LAYOUT_QWERTY, host.keyboardView.layout)
    }

    @Test fun textEditingPanelMovesSelectsCutsAndPastes() {
        val host = ImeHost()
        host.type("Ahoj svete ")
        host.barKey(TEXT_EDITING).performClick()
        host.idle()
        val edit = host.view(R.id.text_edit_panel)
        // Taps at fractions of the panel's size, so the positions hold at whatever size the panel
        // is laid out.
        fun tap(fx: Float, fy: Float) = host.touch(edit, fx * edit.width, fy * edit.height)
        tap(0.1f, 0.88f) // line start
        assertEquals(0 to 0, host.cursor)
        tap(0.35f, 0.415f) // the "Vybrat" pill locks the selection
        assertTrue(host.key(-10200)!!.mLocked)
        tap(0.6f, 0.69f) // word right
        // With the selection locked at 0, word right extends it over "Ahoj" to 4 instead of moving
        // the cursor.
        assertEquals(0 to 4, host.cursor)
        tap(0.825f, 0.15f) // cut
        assertEquals(" svete ", host.field.text.toString())
        val clipboard = host.ime.getSystemService(ClipboardManager::class.java)!!
        assertEquals("Ahoj", clipboard.primaryClip!!.getItemAt(0).text.toString())
        tap(0.35f, 0.415f) // unlocked
        tap(0.6f, 0.88f) // line end
        // Line end of " svete " is 7, its length.
        assertEquals(7 to 7, host.cursor)
        tap(0.825f, 0.32f) // copy with nothing selected keeps the clip
        tap(0.825f, 0.48f) // paste
        // The paste inserts the kept "Ahoj" at 7, giving 11 characters.
        assertEquals(" svete Ahoj", host.field.text.toString())
        // locked at the end: two words to the left, a copy, one more word; the selection grows from where it was locked
        tap(0.35f, 0.415f)
        tap(0.1f, 0.69f)
        tap(0.1f, 0.69f)
        tap(0.825f, 0.32f)
        tap(0.1f, 0.69f)
        // From 11, word left goes to 7 and then 1, and after the copy to 0, so the selection spans
        // 0 to 11. It is compared as a set because either end may be reported as the start.
        assertEquals(setOf(0, 11), host.cursor.toList().toSet())
    }

    @Test fun pickedStyleStylesTypedLettersUntilItsCrossTurnsItOff() {
        val host = ImeHost()
        val panel = host.openMore()
        host.tapAt(panel, cell(panel, 9)) // font styles: the chips open
        later(100)
        val fancy = host.inputView.findViewById<FancyStyleView>(R.id.fancy_styles)!!
        // Touches the centre of the BOLD chip's rect, in the view's own coordinates.
        val bold = fancy.chips.first { it.style == FancyStyle.BOLD }.rect
        host.touch(fancy, bold.centerX(), bold.centerY())
        host.type("Ahoj 1 ")
        // Letters and digits both come out in the bold style, and the spaces stay as they are.
        assertEquals("𝐀𝐡𝐨𝐣 𝟏 ", host.field.text.toString())
        later(100)
        fancy.draw(Canvas(Bitmap.createBitmap(fancy.width, fancy.height, Bitmap.Config.ARGB_8888))) // places the mark
        // The mark's touch rect is known only after drawing; one pixel in from its right edge is
        // inside it.
        host.touch(fancy, fancy.markTouchRect.right - 1, fancy.markTouchRect.centerY()) // its ×
        assertNull(FancyStyleState.style)
        host.type("a")
        // Typing after the cross is plain again, while the text already styled stays as it was.
        assertEquals("𝐀𝐡𝐨𝐣 𝟏 a", host.field.text.toString())
    }

    @Test fun panelRules() {
        // undo stays before redo: redo follows undo while both are in the panel
        assertEquals(listOf(NUMPAD, UNDO, REDO, LEFT), normalizePanelKeys(listOf(REDO, NUMPAD, UNDO, LEFT)))
        // Without UNDO in the panel, REDO keeps its place.
        assertEquals(listOf(REDO, NUMPAD), normalizePanelKeys(listOf(REDO, NUMPAD)))
        // every key in the toolbar (at most six, never settings) or in the panel
        val prefs = RuntimeEnvironment.getApplication().prefs()
        // Eight toolbar keys are asked for; the result holds the panel keys.
        val panelKeys = setToolbarAndPanelKeys(prefs, listOf(SETTINGS, LEFT, RIGHT, REDO, UNDO, NUMPAD, VOICE, EMOJI), listOf(PHRASES))
        val bar = getEnabledToolbarKeys(prefs)
        // SETTINGS is dropped from the bar and only the next six stay, LEFT to VOICE; EMOJI is
        // left over.
        assertEquals(listOf(LEFT, RIGHT, REDO, UNDO, NUMPAD, VOICE), bar)
        // The requested panel key PHRASES stays first in the panel.
        assertEquals(PHRASES, panelKeys.first())
        assertEquals(ToolbarKey.entries.toSet(), (bar + panelKeys).toSet())
        // Equal sizes, on top of equal sets, mean that no key appears twice.
        assertEquals(ToolbarKey.entries.size, bar.size + panelKeys.size)
    }

    @Test fun gridAndToolbarTargetBoundaries() {
        val host = ImeHost()
        // "ahoj " leaves the cursor at 5.
        host.type("ahoj ")
        var panel = host.openMore()
        // Half a pixel from the right edge on row 0 still hits column 3, LEFT, which moves the
        // cursor from 5 to 4.
        host.tapAt(panel, panel.width - 0.5f to cell(panel, 0).second) // the right edge is column 3: left
        assertEquals(4 to 4, host.cursor)
        panel = host.openMore()
        // x = 0 on row 1 hits column 0, index 4, RIGHT, which moves the cursor back to 5.
        host.tapAt(panel, 0f to cell(panel, 4).second) // the left edge is column 0: right
        assertEquals(5 to 5, host.cursor)
        panel = host.openMore()
        // Index 11 is past the 11 keys, 0 to 10: the panel stays open and the cursor does not
        // move.
        host.tapAt(panel, cell(panel, 11)) // the empty cell after the last key: nothing
        assertTrue(panel.isShown)
        assertEquals(5 to 5, host.cursor)

        val strip = host.strip()
        fun drag(toX: Float, toY: Float) {
            val (x, y) = cell(panel, 10)
            host.send(MotionEvent.ACTION_DOWN, panel, x, y)
            later(600)
            // The move and the up are placed relative to the strip, so the drop point can lie
            // above it.
            host.send(MotionEvent.ACTION_MOVE, strip, toX, toY)
            host.send(MotionEvent.ACTION_UP, strip, toX, toY)
            host.idle()
        }
        drag(strip.width / 2f, -0.6f * strip.height) // more than half a toolbar height above it: no target
        // The toolbar keys preference is never written, so the bar keeps its defaults.
        assertNull(host.ime.prefs().getString(PREF_TOOLBAR_KEYS, null))
    }
}
