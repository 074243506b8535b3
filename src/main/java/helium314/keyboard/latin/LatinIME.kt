/*
 * Runs the input method service. onCreate sets up the shared singletons, onCreateInputView wires
 * up the keyboard, strip and panel views, and onStartInputView reloads settings and the keyboard
 * for each field. Key codes reach onCodeInput and text reaches onTextInput. Panel keys are handled
 * here, other codes go to ToolbarActions and then to InputLogic, and every path ends in
 * afterInput, which updates the shift state and the suggestions. Suggestions come from Suggest
 * except in password fields, and a fixed punctuation row shows when there are none. Closing the
 * input view hides the side panels and commits the typed word.
 */
package helium314.keyboard.latin

import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodSubtype
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.event.HapticEvent
import helium314.keyboard.keyboard.KeyboardActionListener
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.keyboard.MainKeyboardView
import helium314.keyboard.keyboard.clipboard.ClipboardHistory
import helium314.keyboard.keyboard.emoji.RecentEmojis
import helium314.keyboard.latin.SuggestedWords.SuggestedWordInfo
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Constants
import helium314.keyboard.latin.dictionary.AppsBinaryDictionary
import helium314.keyboard.latin.dictionary.Dictionary
import helium314.keyboard.latin.inputlogic.InputLogic
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.settings.SettingsValues
import helium314.keyboard.latin.suggestions.MorePanelView
import helium314.keyboard.latin.suggestions.SuggestionStripView
import helium314.keyboard.latin.utils.ForkUserWords
import helium314.keyboard.latin.utils.SubtypeSettings
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.latin.suggestions.TextEditHeaderView
import helium314.keyboard.latin.suggestions.TextEditPanelView

/** The input method: hosts the keyboard, the strip and the panels, and types into the focused field. */
class LatinIME : InputMethodService(), KeyboardActionListener, SuggestionStripView.Listener {
    @JvmField val mInputLogic = InputLogic(this)
    private val switcher = KeyboardSwitcher.getInstance()
    private lateinit var appsDictionary: AppsBinaryDictionary
    private var strip: SuggestionStripView? = null
    private val toolbarActions = ToolbarActions(this)

    /**
     * Read from Settings on every access, so it reflects the latest loadSettings.
     */
    val settingsValues: SettingsValues get() = Settings.getValues()
    /**
     * Looked up through the keyboard view's root on every access. It is null before the input view
     * exists or when the layout has no voice panel.
     */
    private val voicePanel get() = switcher.mKeyboardView?.rootView?.findViewById<VoiceInputView>(R.id.voice_panel)

    override fun onCreate() {
        super.onCreate()
        // Settings are loaded here without editor info, and onStartInputView loads them again for
        // each field.
        Settings.getInstance().loadSettings(this, null)
        RichInputMethodManager.getInstance().init(this)
        switcher.init(this)
        // Must be initialised before any emoji grid calls RecentEmojis.get or set.
        RecentEmojis.init(this)
        ForkUserWords.init(this)
        ClipboardHistory.init(this)
        appsDictionary = AppsBinaryDictionary(this)
    }

    override fun onDestroy() {
        appsDictionary.close(this)
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        // Inflated without a parent, and the service takes the returned view as its input view.
        val view = layoutInflater.inflate(R.layout.input_view, null)
        // The !! calls make a layout that lacks any of these views fail right here, when the input
        // view is created.
        switcher.setKeyboardView(view.findViewById<MainKeyboardView>(R.id.keyboard_view)!!)
        // The strip, the text edit panel and its header all report to this service as their
        // listener.
        strip = view.findViewById<SuggestionStripView>(R.id.suggestion_strip)!!.also { it.listener = this }
        strip?.setMorePanel(view.findViewById<MorePanelView>(R.id.more_panel)!!)
        view.findViewById<TextEditPanelView>(R.id.text_edit_panel)!!.listener = this
        view.findViewById<TextEditHeaderView>(R.id.text_edit_header)!!.listener = this
        return view
    }

    override fun onStartInputView(editorInfo: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(editorInfo, restarting)
        // Reloaded with the field's EditorInfo, so the input type and target package are current
        // for inPasswordField, auto-caps and suggestions.
        Settings.getInstance().loadSettings(this, editorInfo)
        // a language switched off in the settings gives way to the first enabled one
        if (!SubtypeSettings.isEnabled(RichInputMethodManager.getInstance().currentSubtype.rawSubtype))
            RichInputMethodManager.getInstance().setCurrentSubtype(SubtypeSettings.getSelectedSubtype())
        // InputLogic starts over for the new field before the keyboard and suggestions are built
        // for it.
        mInputLogic.startInput()
        switcher.loadKeyboard(editorInfo)
        if (settingsValues.mNavBarColor)
            // Only when the setting is on. Otherwise the navigation bar keeps its own colour.
            window.window?.navigationBarColor = settingsValues.mColors.get(ColorType.MAIN_BACKGROUND)
        // The strip is expanded again at every start, whatever state it had in the previous field.
        strip?.expanded = true
        updateSuggestions()
        // A one-shot flag: it is cleared before the toggle, so the voice panel opens only on the
        // first start after the flag was set.
        if (VoiceInputView.openWhenShown) {
            VoiceInputView.openWhenShown = false
            voicePanel?.toggle()
        }
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
            candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // the cursor left the word being typed: the word stays as it is
        if (mInputLogic.typedWord.isNotEmpty() && (newSelStart != newSelEnd || newSelEnd != candidatesEnd)) {
            // The composed text stays in the field, and InputLogic then starts over as it does for
            // a new field.
            mInputLogic.mConnection.finishComposingText()
            mInputLogic.startInput()
            afterInput()
        }
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        hideSidePanels() // their sessions end with the input view
        mInputLogic.commitTyped(settingsValues, "")
        ForkUserWords.scheduleFlush(true)
        super.onFinishInputView(finishingInput)
    }

    /** A password field: no typo fixes, no learned words, nothing in the strip but the punctuation. */
    val inPasswordField: Boolean get() = settingsValues.mInputAttributes.mInputType.let {
        // Both the class and the variation must match. A numeric password has class
        // TYPE_CLASS_NUMBER, so it does not count here.
        it and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT && it and InputType.TYPE_MASK_VARIATION in listOf(InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
    }

    /** The caps mode at the cursor (0 for none): sentence starts in text fields, where auto-caps is on. */
    val currentAutoCapsState: Int get() {
        val values = settingsValues
        val inputType = values.mInputAttributes.mInputType
        // The auto-caps setting being off, a class other than text, or a password field each give
        // 0.
        if (!values.mAutoCap || inputType and InputType.TYPE_MASK_CLASS != InputType.TYPE_CLASS_TEXT || inPasswordField) return 0
        when (inputType and InputType.TYPE_MASK_VARIATION) {
            // Email addresses and URIs are never capitalised.
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_URI -> return 0
        }
        // Only the last 100 characters are looked at. With CAP_MODE_SENTENCES, text such as "Hi. "
        // gives the sentence flag and "Hi " gives 0. Null text gives 0.
        val before = mInputLogic.mConnection.getTextBeforeCursor(100) ?: return 0
        return TextUtils.getCapsMode(before, before.length, TextUtils.CAP_MODE_SENTENCES)
    }

    override fun onPressKey(primaryCode: Int, repeatCount: Int, isSinglePointer: Boolean, hapticEvent: HapticEvent) {
        // There is no feedback before the keyboard view exists, because the vibration goes through
        // that view.
        switcher.mKeyboardView?.let { AudioAndHapticFeedbackManager.getInstance().performHapticAndAudioFeedback(primaryCode, it, hapticEvent) }
    }

    override fun onReleaseKey(primaryCode: Int, withSliding: Boolean) {}

    override fun onCodeInput(primaryCode: Int, x: Int, y: Int, isKeyRepeat: Boolean) {
        when (primaryCode) {
            Constants.CODE_SHIFT -> switcher.toggleShift()
            Constants.CODE_SYMBOL_ALPHA -> switcher.toggleNumpad()
            // The side panels close before the clipboard or emoji panel toggles, so they are not
            // left open under it.
            ToolbarKey.CLIPBOARD.code -> { hideSidePanels(); switcher.toggleClipboardHistory() }
            ToolbarKey.EMOJI.code -> { hideSidePanels(); switcher.toggleEmojiPalettes() }
            // where the system has no speech recognition, another input method's voice input
            ToolbarKey.VOICE.code -> if (voicePanel?.toggle() == false) RichInputMethodManager.getInstance().switchToShortcutIme(this)
            // Hides the panel when it is visible and otherwise opens it with a model check.
            // Without a HandwritingView instance, the key does nothing.
            ToolbarKey.HANDWRITING.code -> HandwritingView.instance?.let { if (it.visibility == View.VISIBLE) it.hide() else openHandwriting(it) }
            else -> {
                // ToolbarActions gets the first claim on each code, and only the codes it declines
                // go to InputLogic. The switcher hears about every code in this branch.
                if (!toolbarActions.onCodeInput(primaryCode)) mInputLogic.onCodeInput(settingsValues, primaryCode)
                switcher.onCodeTyped(primaryCode)
            }
        }
        // afterInput runs for every code, the panel toggles included.
        afterInput()
    }

    override fun onTextInput(rawText: String) {
        mInputLogic.onTextInput(settingsValues, rawText)
        afterInput()
    }

    override fun pickSuggestionManually(word: SuggestedWordInfo) {
        // There are three cases. Punctuation is typed as text, a shortcut goes to pickPhrase, and
        // any other word replaces the typed one, followed by a space.
        if (word.isPunctuation) {
            // punctuation closes up to the word before it
            if (mInputLogic.typedWord.isEmpty() && word.mWord in ".,;:!?)]}…%" && mInputLogic.mConnection.getTextBeforeCursor(1) == " ")
                // This applies only with no word being typed, a closing mark from the list, and a
                // single space before the cursor. For example, "word " followed by "," gives
                // "word,", while "(" is not in the list and keeps the space.
                mInputLogic.mConnection.deleteTextBeforeCursor(1)
            mInputLogic.onTextInput(settingsValues, word.mWord)
        } else if (word.mKindAndFlags == SuggestedWordInfo.KIND_SHORTCUT) mInputLogic.pickPhrase(word.mWord)
        else mInputLogic.replaceTyped(word.mWord + " ")
        afterInput()
    }

    public override fun onCurrentInputMethodSubtypeChanged(subtype: InputMethodSubtype) {
        // Stores the new subtype and reloads the keyboard for the same field, without a new
        // onStartInputView.
        RichInputMethodManager.getInstance().setCurrentSubtype(subtype)
        switcher.loadKeyboard(currentInputEditorInfo)
    }

    private fun hideSidePanels() {
        voicePanel?.hide()
        HandwritingView.instance?.hide()
        // ToolbarActions receives its code only while the text edit panel is showing, so hiding
        // the panels sends nothing otherwise.
        if (switcher.mKeyboardView?.rootView?.findViewById<View>(R.id.text_edit_panel)?.visibility == View.VISIBLE)
            toolbarActions.onCodeInput(-201) // back from text editing
    }

    /** Shows the handwriting panel and checks for the recognition model of the current language. */
    private fun openHandwriting(view: HandwritingView) {
        // The current subtype's language tag chooses both the recogniser that is kept and the
        // model that is checked.
        val tag = RichInputMethodManager.getInstance().currentSubtype.locale.toLanguageTag()
        view.dropRecognizerUnless(tag)
        view.visibility = View.VISIBLE
        val model = DigitalInkRecognitionModel.builder(DigitalInkRecognitionModelIdentifier.fromLanguageTag(tag)).build()
        // The download check is asynchronous. Both listeners run on the main thread and receive
        // the view's modelSession as it was at this call.
        RemoteModelManager.getInstance().isModelDownloaded(model)
            .addOnSuccessListener(TaskExecutors.MAIN_THREAD, HandwritingModelCheck(view.modelSession, view, model, tag))
            .addOnFailureListener(TaskExecutors.MAIN_THREAD, HandwritingModelFailureListener(view.modelSession, view))
    }

    private fun afterInput() {
        switcher.updateShiftState()
        updateSuggestions()
    }

    /** What [Suggest] offers for the typed word or the text before the cursor, else the punctuation. */
    private fun updateSuggestions() {
        // A password field gets SuggestedWords.EMPTY, which the size check below turns into the
        // punctuation row.
        val suggested = if (inPasswordField) SuggestedWords.EMPTY else Suggest.getSuggestedWords(this, mInputLogic.typedWord,
            mInputLogic.textBeforeTyped(), settingsValues.mInputAttributes.mTargetApplicationPackageName, appsDictionary)
        // Any empty result, in a password field or not, shows PUNCTUATION.
        strip?.setSuggestions(if (suggested.size() == 0) PUNCTUATION else suggested)
    }

    companion object {
        /**
         * Twelve fixed marks, each with the top score Int.MAX_VALUE, the punctuation kind and the
         * hardcoded dictionary.
         */
        private val PUNCTUATION = PunctuationSuggestions(ArrayList(listOf("!", "?", ",", ":", ";", "\"", "(", ")", "'", "-", "/", "@").map {
            SuggestedWordInfo(it, "", Int.MAX_VALUE, SuggestedWordInfo.KIND_PUNCTUATION, Dictionary.DICTIONARY_HARDCODED, -1, -1)
        }))
    }
}
