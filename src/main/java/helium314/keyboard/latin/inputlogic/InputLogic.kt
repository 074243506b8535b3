package helium314.keyboard.latin.inputlogic

import android.content.Context
import android.view.inputmethod.EditorInfo
import helium314.keyboard.latin.ForkTypoCorrections
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.Suggest
import helium314.keyboard.latin.common.Constants
import helium314.keyboard.latin.settings.SettingsValues
import helium314.keyboard.latin.utils.ForkUserWords
import helium314.keyboard.latin.utils.TextShortcuts
import helium314.keyboard.latin.utils.prefs

/** Turns codes into edits of the field: the word being typed is kept as composing text until it ends. */
class InputLogic(private val latinIME: LatinIME) {
    @JvmField val mConnection = RichInputConnection(latinIME)
    private val typed = StringBuilder()
    val typedWord: String get() = typed.toString()

    fun startInput() {
        typed.setLength(0)
    }

    fun onCodeInput(settingsValues: SettingsValues, code: Int) {
        val fix = ForkTypoCorrections.lastFix
        ForkTypoCorrections.lastFix = null
        when {
            code == Constants.CODE_DELETE -> if (fix == null || !revertFix(fix)) handleBackspace()
            code == Constants.CODE_ENTER -> handleEnter()
            Character.isLetterOrDigit(code) -> {
                typed.appendCodePoint(code)
                mConnection.setComposingText(typed)
            }
            code > 0 -> commitTyped(settingsValues, String(Character.toChars(code)))
        }
    }

    fun onTextInput(settingsValues: SettingsValues, text: String) {
        ForkTypoCorrections.lastFix = null
        commitTyped(settingsValues, "")
        mConnection.commitText(text)
    }

    /** The text before the word being typed. */
    fun textBeforeTyped(): String = mConnection.getTextBeforeCursor(200)?.toString()?.removeSuffix(typedWord) ?: ""

    /** Commits the word being typed, fixed where a space or punctuation ends it, and learns it (not in a password field); then [separator]. */
    fun commitTyped(settingsValues: SettingsValues, separator: String) {
        if (typed.isNotEmpty()) {
            var word = typedWord
            val before = textBeforeTyped()
            val password = latinIME.inPasswordField
            if (!password && separator.isNotEmpty() && (separator[0].isWhitespace() || separator[0] in ".,!?:;")
                    && !TextShortcuts.startsShortcut(latinIME, word, before))
                ForkTypoCorrections.fixFor(latinIME, word, before)?.let { fix ->
                    ForkTypoCorrections.lastTyped = word
                    ForkTypoCorrections.lastFix = fix
                    word = fix
                    latinIME.prefs().let { it.edit().putInt("fork_typo_fixed_count", it.getInt("fork_typo_fixed_count", 0) + 1).apply() }
                }
            mConnection.commitText(word)
            if (!password) ForkUserWords.learn(word)
            typed.setLength(0)
        }
        if (separator.isNotEmpty()) mConnection.commitText(separator)
    }

    /** Replaces the word being typed with [word]. */
    fun replaceTyped(word: String) {
        typed.setLength(0)
        mConnection.commitText(word)
        if (word.isNotBlank()) ForkUserWords.learn(word.trim())
    }

    /**
     * Replaces the typed word with [phrase], and what came before it of the phrase: the words its shortcut takes in,
     * or for a phone number the digit groups typed before.
     */
    fun pickPhrase(phrase: String) {
        val before = textBeforeTyped()
        val drop = if (TextShortcuts.isNumberWord(phrase.replace(" ", "")) && typedWord.all { it.isDigit() }) TextShortcuts.numberRun(before, typedWord).length
            else Regex("(?:\\S+\\s+){${Suggest.shortcutWordsBefore(latinIME, phrase, typedWord, before)}}$").find(before)?.value?.length ?: 0
        replaceTyped("")
        if (drop > 0) mConnection.deleteTextBeforeCursor(drop)
        mConnection.commitText("$phrase ")
        latinIME.getSharedPreferences("fork_phrase_uses", Context.MODE_PRIVATE)
            .let { it.edit().putInt(phrase, it.getInt(phrase, 0) + 1).apply() }
    }

    /** A delete right after a typo fix puts the typed word back, and the fix is reverted (not made again). */
    private fun revertFix(fix: String): Boolean {
        val before = mConnection.getTextBeforeCursor(fix.length + 1) ?: return false
        val word = ForkTypoCorrections.lastTyped
        if (word == null || before.length != fix.length + 1 || !before.startsWith(fix)) return false
        mConnection.deleteTextBeforeCursor(before.length)
        typed.append(word)
        mConnection.setComposingText(typed)
        ForkTypoCorrections.remove(latinIME, if (word in ForkTypoCorrections.ownTable(latinIME)) word else word.lowercase())
        return true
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
