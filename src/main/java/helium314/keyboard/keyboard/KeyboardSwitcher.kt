package helium314.keyboard.keyboard

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.HorizontalScrollView
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.utils.SubtypeSettings

/** Which keyboard shows, and in which shift state. */
class KeyboardSwitcher private constructor() {
    @JvmField var mKeyboardView: MainKeyboardView? = null
    @JvmField var mClipboardStripScrollView: HorizontalScrollView? = null
    lateinit var latinIME: LatinIME
        private set
    private var manualShift = false

    fun init(ime: LatinIME) {
        latinIME = ime
    }

    fun setKeyboardView(view: MainKeyboardView) {
        mKeyboardView = view
        view.listener = latinIME
    }

    fun getKeyboard(): Keyboard? = mKeyboardView?.keyboard

    fun isShowingEmojiPalettes() = false

    fun isShowingClipboardHistory() = false

    /** Letters of the current subtype's layout, or the numpad for number and phone fields. */
    fun loadKeyboard(editorInfo: EditorInfo?) {
        val view = mKeyboardView ?: return
        manualShift = false
        view.layout = when (editorInfo?.inputType?.and(InputType.TYPE_MASK_CLASS)) {
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE -> Keyboard.LAYOUT_NUMPAD
            else -> alphabetLayout()
        }
        updateShiftState()
    }

    private fun alphabetLayout() = SubtypeSettings.layoutOf(RichInputMethodManager.getInstance().currentSubtype.rawSubtype)

    /** Between the letters and the numpad. */
    fun toggleNumpad() {
        val view = mKeyboardView ?: return
        view.layout = if (view.layout == Keyboard.LAYOUT_NUMPAD) alphabetLayout() else Keyboard.LAYOUT_NUMPAD
        updateShiftState()
    }

    fun toggleShift() {
        manualShift = !(mKeyboardView?.shifted ?: true)
        updateShiftState()
    }

    /** Shifted while the user shifted, or where auto-caps asks for a capital. */
    fun updateShiftState() {
        val view = mKeyboardView ?: return
        // no shift on the numpad, nor on the text editing keyboard (a rebuild would drop its selection lock)
        view.shifted = view.layout != Keyboard.LAYOUT_NUMPAD && view.layout != Keyboard.LAYOUT_TEXT_EDIT && (manualShift || latinIME.currentAutoCapsState != 0)
    }

    /** A letter was typed: a one-letter shift ends. */
    fun onLetterTyped() {
        manualShift = false
    }

    companion object {
        @JvmField val sInstance = KeyboardSwitcher()
        @JvmStatic fun getInstance() = sInstance
    }
}
