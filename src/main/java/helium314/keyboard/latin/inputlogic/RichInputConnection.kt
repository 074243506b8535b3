package helium314.keyboard.latin.inputlogic

import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection

/** The current field's InputConnection, with the reads and edits the keyboard makes. */
class RichInputConnection(private val ime: InputMethodService) {
    val ic: InputConnection? get() = ime.currentInputConnection

    fun getTextBeforeCursor(n: Int): CharSequence? = ic?.getTextBeforeCursor(n, 0)
    fun getTextAfterCursor(n: Int): CharSequence? = ic?.getTextAfterCursor(n, 0)
    fun getSelectedText(): CharSequence? = ic?.getSelectedText(0)
    fun hasSelection() = !getSelectedText().isNullOrEmpty()
    fun commitText(text: CharSequence) { ic?.commitText(text, 1) }
    fun setComposingText(text: CharSequence) { ic?.setComposingText(text, 1) }
    fun finishComposingText() { ic?.finishComposingText() }
    fun deleteTextBeforeCursor(n: Int) { ic?.deleteSurroundingText(n, 0) }
    fun performEditorAction(action: Int) { ic?.performEditorAction(action) }
    fun setSelection(start: Int, end: Int) { ic?.setSelection(start, end) }
    fun performContextMenuAction(id: Int) { ic?.performContextMenuAction(id) }

    /** Cursor and selection end in the field, -1 each where the field doesn't say. */
    fun selection(): Pair<Int, Int> {
        val text = ic?.getExtractedText(ExtractedTextRequest(), 0) ?: return -1 to -1
        return text.startOffset + text.selectionStart to text.startOffset + text.selectionEnd
    }

    fun sendKey(keyCode: Int, metaState: Int = 0) {
        val ic = ic ?: return
        ic.sendKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, metaState))
        ic.sendKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, metaState))
    }
}
