/*
 * Keeps one shared switcher that ties the keyboard view to the clipboard and emoji panels and
 * decides the layout and shift state. init must hand it the LatinIME before setKeyboardView is
 * called, because setKeyboardView makes that IME the view's listener and auto-caps is read from
 * it. loadKeyboard resets shift and picks the letters or the numpad from the field's input class.
 * Every layout or shift change ends in updateShiftState, which writes the result to the view.
 */
package helium314.keyboard.keyboard

import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.HorizontalScrollView
import helium314.keyboard.keyboard.clipboard.ClipboardHistoryView
import helium314.keyboard.keyboard.emoji.EmojiPalettesView
import helium314.keyboard.latin.LatinIME
import helium314.keyboard.latin.RichInputMethodManager
import helium314.keyboard.latin.utils.SubtypeSettings

/** Which keyboard shows, and in which shift state. */
class KeyboardSwitcher private constructor() {
    /**
     * ClipboardHistoryView and ClipboardStrip fill these fields from their own constructors.
     */
    @JvmField var mKeyboardView: MainKeyboardView? = null
    @JvmField var mClipboardStripScrollView: HorizontalScrollView? = null
    @JvmField var mClipboardHistoryView: ClipboardHistoryView? = null
    @JvmField var mEmojiPalettesView: EmojiPalettesView? = null
    /**
     * This field is lateinit: reading it before init throws, so setKeyboardView and
     * updateShiftState need init to have run first.
     */
    lateinit var latinIME: LatinIME
        private set
    /**
     * Shift turned on by the user; it stays on until a letter is typed or the keyboard reloads.
     */
    private var manualShift = false
    private var autoShiftOff = false // shift tapped on an auto-shifted keyboard: small letters until the next key

    fun init(ime: LatinIME) {
        latinIME = ime
    }

    fun setKeyboardView(view: MainKeyboardView) {
        mKeyboardView = view
        view.listener = latinIME
    }

    fun getKeyboard(): Keyboard? = mKeyboardView?.keyboard

    fun isShowingEmojiPalettes() = mEmojiPalettesView?.visibility == View.VISIBLE

    fun isShowingClipboardHistory() = mClipboardHistoryView?.visibility == View.VISIBLE

    /** Shows [panel] (the clipboard history or the emoji palette) in place of the keyboard, at its height; null shows the keyboard. */
    fun showPanel(panel: View?) {
        val keyboard = mKeyboardView ?: return
        // The panel takes the keyboard's measured height; before the first layout, when that
        // height is 0, the panel keeps its own height.
        if (panel != null && keyboard.height > 0) panel.layoutParams.height = keyboard.height
        // At most one panel is visible; every other panel is set to GONE.
        for (p in listOfNotNull(mClipboardHistoryView, mEmojiPalettesView)) p.visibility = if (p === panel) View.VISIBLE else View.GONE
        // INVISIBLE keeps the keyboard laid out, so its height is still there for the next panel.
        keyboard.visibility = if (panel == null) View.VISIBLE else View.INVISIBLE
    }

    fun toggleClipboardHistory() = showPanel(if (isShowingClipboardHistory()) null else mClipboardHistoryView)

    fun toggleEmojiPalettes() = showPanel(if (isShowingEmojiPalettes()) null else mEmojiPalettesView)

    /** Letters of the current subtype's layout, or the numpad for number and phone fields. */
    fun loadKeyboard(editorInfo: EditorInfo?) {
        val view = mKeyboardView ?: return
        showPanel(null)
        manualShift = false
        autoShiftOff = false
        // Only the class bits of inputType count; a null editorInfo falls through to the letters.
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
        // Running updateShiftState afterwards drops shift on the numpad and brings auto-caps back
        // on the letters.
        view.layout = if (view.layout == Keyboard.LAYOUT_NUMPAD) alphabetLayout() else Keyboard.LAYOUT_NUMPAD
        updateShiftState()
    }

    fun toggleShift() {
        // Tapping while shifted clears manualShift and sets autoShiftOff, so the tap also cancels
        // an auto capital. Tapping while unshifted turns manualShift on. Without a view, nothing
        // happens.
        val shifted = mKeyboardView?.shifted ?: return
        manualShift = !shifted
        autoShiftOff = shifted
        updateShiftState()
    }

    /** Shifted while the user shifted, or where auto-caps asks for a capital. */
    fun updateShiftState() {
        val view = mKeyboardView ?: return
        // no shift on the numpad, nor on the text editing keyboard (a rebuild would drop its selection lock)
        view.shifted = view.layout != Keyboard.LAYOUT_NUMPAD && view.layout != Keyboard.LAYOUT_TEXT_EDIT && (manualShift || !autoShiftOff && latinIME.currentAutoCapsState != 0)
    }

    /** A key other than shift was typed: a one-letter shift ends with a letter. */
    fun onCodeTyped(code: Int) {
        // Any typed key lets auto-caps decide again.
        autoShiftOff = false
        if (Character.isLetter(code)) manualShift = false
    }

    companion object {
        @JvmField val sInstance = KeyboardSwitcher()
        @JvmStatic fun getInstance() = sInstance
    }
}
