package helium314.keyboard.latin.inputlogic

import android.view.inputmethod.EditorInfo
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.common.Constants
import helium314.keyboard.latin.settings.SettingsValues

/** Turns codes into edits of the field: the word being typed is kept as composing text until it ends. */
class InputLogic(private val latinIME: LatinIME) {
    @JvmField val mConnection = RichInputConnection(latinIME)
    private val typed = StringBuilder()
    val typedWord: String get() = typed.toString()

    fun startInput() {
        typed.setLength(0)
    }

    fun onCodeInput(settingsValues: SettingsValues, code: Int) {
        when {
            code == Constants.CODE_DELETE -> handleBackspace()
            code == Constants.CODE_ENTER -> handleEnter()
            Character.isLetterOrDigit(code) -> {
                typed.appendCodePoint(code)
                mConnection.setComposingText(typed)
            }
            code > 0 -> commitTyped(settingsValues, String(Character.toChars(code)))
        }
    }

    fun onTextInput(settingsValues: SettingsValues, text: String) {
        commitTyped(settingsValues, "")
        mConnection.commitText(text)
    }

    /** Commits the word being typed, then [separator]. */
    fun commitTyped(settingsValues: SettingsValues, separator: String) {
        if (typed.isNotEmpty()) {
            mConnection.commitText(typed)
            typed.setLength(0)
        }
        if (separator.isNotEmpty()) mConnection.commitText(separator)
    }

    /** Replaces the word being typed with [word]. */
    fun replaceTyped(word: String) {
        typed.setLength(0)
        mConnection.commitText(word)
    }

    private fun handleBackspace() {
        if (typed.isNotEmpty()) {
            typed.setLength(typed.offsetByCodePoints(typed.length, -1))
            mConnection.setComposingText(typed)
            return
        }
        if (mConnection.hasSelection()) {
            mConnection.commitText("")
            return
        }
        val before = mConnection.getTextBeforeCursor(2) ?: return
        if (before.isEmpty()) return
        // a surrogate pair goes as one character
        mConnection.deleteTextBeforeCursor(if (before.length == 2 && Character.isSurrogatePair(before[0], before[1])) 2 else 1)
    }

    private fun handleEnter() {
        commitTyped(latinIME.settingsValues, "")
        val options = latinIME.currentInputEditorInfo?.imeOptions ?: 0
        val action = options and EditorInfo.IME_MASK_ACTION
        if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED
                && options and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0)
            mConnection.performEditorAction(action)
        else mConnection.commitText("\n")
    }
}
