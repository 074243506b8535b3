package helium314.keyboard.latin.inputlogic

import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.inputmethod.InputConnection

/** The current field's InputConnection, with the reads and edits the keyboard makes. */
class RichInputConnection(private val ime: InputMethodService) {
    val ic: InputConnection? get() = ime.currentInputConnection

    fun getTextBeforeCursor(n: Int): CharSequence? = ic?.getTextBeforeCursor(n, 0)
    fun getSelectedText(): CharSequence? = ic?.getSelectedText(0)
    fun hasSelection() = !getSelectedText().isNullOrEmpty()
    fun commitText(text: CharSequence) { ic?.commitText(text, 1) }
    fun setComposingText(text: CharSequence) { ic?.setComposingText(text, 1) }
    fun finishComposingText() { ic?.finishComposingText() }
    fun deleteTextBeforeCursor(n: Int) { ic?.deleteSurroundingText(n, 0) }
    fun performEditorAction(action: Int) { ic?.performEditorAction(action) }
    fun setSelection(start: Int, end: Int) { ic?.setSelection(start, end) }
    fun performContextMenuAction(id: Int) { ic?.performContextMenuAction(id) }

    fun sendKey(keyCode: Int, metaState: Int = 0) {
        val ic = ic ?: return
        ic.sendKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState))
        ic.sendKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaState))
    }
}
