package helium314.keyboard.latin

import android.content.Intent
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.ExtractedTextRequest
import android.widget.FrameLayout
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.keyboard.Keyboard
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.suggestions.MorePanelView
import helium314.keyboard.settings.SettingsActivity

/**
 * What the toolbar keys, the more panel and the text editing panel do with their codes: cursor and word moves,
 * the selection lock, cut/copy/paste, undo/redo, one-handed mode, the settings screens, the panels, and letters
 * typed in the active font style.
 */
class ToolbarActions(private val ime: LatinIME) {
    private val switcher get() = KeyboardSwitcher.getInstance()
    private val connection get() = ime.mInputLogic.mConnection
    private var anchor = 0 // where selection mode was locked

    /** Handles [code] if it is one of these; false for any other code. */
    fun onCodeInput(code: Int): Boolean {
        when (code) {
            -21, -22, -10015, -10016, -27, -28, -25, -26, -34, -35 -> moveOrSelect(code)
            -23, -24 -> { // up, down: the field knows its lines
                finishWord()
                connection.sendKey(if (code == -23) KeyEvent.KEYCODE_DPAD_UP else KeyEvent.KEYCODE_DPAD_DOWN,
                    if (selecting()) KeyEvent.META_SHIFT_ON else 0)
            }
            -10200 -> switcher.getKeyboard()?.getKey(-10200)?.let {
                it.mLocked = !it.mLocked
                anchor = connection.ic?.getExtractedText(ExtractedTextRequest(), 0)?.selectionStart ?: 0
                panel(R.id.text_edit_panel)?.invalidate()
            }
            -32, -31, -33 -> contextAction(when (code) { -32 -> android.R.id.cut; -31 -> android.R.id.copy; else -> android.R.id.paste })
            -131, -132 -> contextAction(if (code == -131) android.R.id.undo else android.R.id.redo)
            -10010 -> showTextEditing(true)
            -201 -> showTextEditing(false)
            -10011 -> toggleOneHanded()
            -202 -> openSettings(null)
            -221 -> openSettings("languages")
            -10212 -> openSettings("text_shortcuts")
            -10014 -> FancyStyleState.view?.run { if (chipsOpen) closeChips() else { chipsOpen = true; layoutChips(); refresh() } }
            -10012 -> morePanel()?.run { visibility = View.VISIBLE; openLanguages() }
            // with no phrases at all, the phrase settings
            -10017 -> morePanel()?.run { visibility = View.VISIBLE; if (!openPhrases()) { visibility = View.GONE; openSettings("text_shortcuts") } }
            else -> return typeStyled(code)
        }
        return true
    }

    private fun panel(id: Int): View? = switcher.mKeyboardView?.rootView?.findViewById(id)
    private fun morePanel() = panel(R.id.more_panel) as MorePanelView?
    private fun selecting() = switcher.getKeyboard()?.getKey(-10200)?.mLocked == true
    private fun finishWord() = ime.mInputLogic.commitTyped(ime.settingsValues, "")

    private fun contextAction(id: Int) {
        finishWord()
        // with no selection, cut and copy leave the clipboard as it was
        if ((id == android.R.id.cut || id == android.R.id.copy) && !connection.hasSelection()) return
        connection.performContextMenuAction(id)
    }

    /** Moves the cursor (the selection's moving end while selecting), or selects the word or all. */
    private fun moveOrSelect(code: Int) {
        finishWord()
        val extracted = connection.ic?.getExtractedText(ExtractedTextRequest(), 0) ?: return
        val text = extracted.text ?: return
        // while selecting, the moving end is the one away from the anchor (a copy reports the selection in order)
        val anchor = if (selecting()) this.anchor else extracted.selectionStart
        val cursor = if (selecting() && extracted.selectionEnd == anchor) extracted.selectionStart else extracted.selectionEnd
        fun wordAt(i: Int) = i in text.indices && Character.isLetterOrDigit(text[i])
        fun wordLeft(from: Int): Int {
            var i = from
            while (i > 0 && !wordAt(i - 1)) i--
            while (i > 0 && wordAt(i - 1)) i--
            return i
        }
        fun wordRight(from: Int): Int {
            var i = from
            while (i < text.length && !wordAt(i)) i++
            while (i < text.length && wordAt(i)) i++
            return i
        }
        val to = when (code) {
            -21 -> if (cursor > 1 && Character.isSurrogatePair(text[cursor - 2], text[cursor - 1])) cursor - 2 else maxOf(0, cursor - 1)
            -22 -> if (cursor + 1 < text.length && Character.isSurrogatePair(text[cursor], text[cursor + 1])) cursor + 2
                else minOf(text.length, cursor + 1)
            -10015 -> wordLeft(cursor)
            -10016 -> wordRight(cursor)
            -27 -> text.lastIndexOf('\n', cursor - 1) + 1 // line start
            -28 -> text.indexOf('\n', cursor).let { if (it < 0) text.length else it } // line end
            -25 -> 0 // text start
            -26 -> text.length // text end
            -35 -> return connection.setSelection(0, text.length) // select all
            // select the word at the cursor
            else -> return connection.setSelection(if (wordAt(cursor - 1)) wordLeft(cursor) else cursor,
                if (wordAt(cursor)) wordRight(cursor) else cursor)
        }
        connection.setSelection(if (selecting()) anchor else to, to)
    }

    /** The text editing panel and its header in place of the keyboard and the strip, or back. */
    private fun showTextEditing(show: Boolean) {
        finishWord()
        val view = switcher.mKeyboardView ?: return
        morePanel()?.visibility = View.GONE
        panel(R.id.text_edit_panel)?.visibility = if (show) View.VISIBLE else View.GONE
        panel(R.id.text_edit_header)?.visibility = if (show) View.VISIBLE else View.GONE
        panel(R.id.suggestion_strip)?.visibility = if (show) View.GONE else View.VISIBLE
        // the text editing keyboard holds the selection lock on its -10200 key
        if (show) view.layout = Keyboard.LAYOUT_TEXT_EDIT else switcher.loadKeyboard(ime.currentInputEditorInfo)
    }

    /** A keyboard four fifths wide at the right side, or full width again. */
    private fun toggleOneHanded() {
        val view = switcher.mKeyboardView ?: return
        val params = view.layoutParams as FrameLayout.LayoutParams
        params.width = if (params.width == ViewGroup.LayoutParams.MATCH_PARENT)
            ime.resources.displayMetrics.widthPixels * 4 / 5 else ViewGroup.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.END
        view.layoutParams = params
        (view.parent as View).setBackgroundColor(ime.settingsValues.mColors.get(ColorType.MAIN_BACKGROUND))
    }

    /** The settings app, on [screen] where one is named. */
    private fun openSettings(screen: String?) {
        val intent = Intent(ime, SettingsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (screen != null) intent.putExtra(SettingsActivity.EXTRA_SCREEN, screen)
        ime.startActivity(intent)
    }

    /** A letter in the active font style; false where no style is active or the style can't map it. */
    private fun typeStyled(code: Int): Boolean {
        val styled = (if (code > 0) FancyStyleState.style?.convert(code) else null) ?: return false
        if (FancyStyleState.finishWordFirst) {
            finishWord()
            FancyStyleState.finishWordFirst = false
        }
        styled.codePoints().forEach { ime.mInputLogic.onCodeInput(ime.settingsValues, it) }
        return true
    }
}
