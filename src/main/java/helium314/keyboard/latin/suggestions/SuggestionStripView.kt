/*
 * Builds the strip above the keys: a fixed expand key, then either the toolbar keys or the
 * suggestion words, then a fixed "more" key. setSuggestions is the hub. It stores the words,
 * decides from [expanded] and the kind of words which middle row is visible, and rebuilds the word
 * views. rebuildToolbar builds the toolbar from the saved keys. setMorePanel links a
 * MorePanelView, which toggles with the more key and takes over a toolbar key's touches after a
 * long press. Taps end in [listener], which must be set before setMorePanel, because the panel
 * receives the value it holds at that moment.
 */
package helium314.keyboard.latin.suggestions

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import helium314.keyboard.keyboard.internal.KeyboardIconsSet
import helium314.keyboard.latin.PunctuationSuggestions
import helium314.keyboard.latin.SuggestedWords
import helium314.keyboard.latin.SuggestedWords.SuggestedWordInfo
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.dpToPx
import helium314.keyboard.latin.utils.getCodeForToolbarKey
import helium314.keyboard.latin.utils.getEnabledToolbarKeys
import helium314.keyboard.latin.utils.prefs

/**
 * The row above the keyboard: the toolbar keys and the "more" key that opens the more panel; while a word is
 * typed, the suggestions for it in place of the toolbar keys. The toolbar is expandable: its key at the start
 * switches between the toolbar keys and the punctuation; typing a word folds it.
 */
class SuggestionStripView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Receives what the strip produces: a tapped suggestion, or a toolbar key's code sent as a key
     * press with -1 for both coordinates and no repeat.
     */
    interface Listener {
        fun pickSuggestionManually(word: SuggestedWordInfo)
        fun onCodeInput(primaryCode: Int, x: Int, y: Int, isKeyRepeat: Boolean)
    }

    /**
     * The key and word views read this at tap time, but setMorePanel copies it into the more panel
     * only once.
     */
    var listener: Listener? = null
    /**
     * After setSuggestions only one of this row and [toolbar] is visible, so the visible one takes
     * the whole weighted middle.
     */
    private val words = LinearLayout(context)
    private val toolbar = LinearLayout(context) // the toolbar key views, tagged with their ToolbarKey
    private val moreKey = ImageView(context)
    private val expandKey = ImageView(context)
    var expanded = true // the toolbar keys show in place of the punctuation
    /**
     * Null until setMorePanel; while it is null, the more key and long presses do nothing.
     */
    private var morePanel: MorePanelView? = null
    private var dragging = false // a toolbar key was lifted: its touches go to the more panel
    /**
     * Kept so the expand key can redraw the same words with a different fold state.
     */
    var suggestedWords: SuggestedWords = SuggestedWords.EMPTY
        private set

    init {
        orientation = HORIZONTAL
        // The child order fixes the layout: expand key (40dp), toolbar and words sharing the
        // weighted middle, then the more key (48dp).
        addView(expandKey, LayoutParams(40.dpToPx(resources), LayoutParams.MATCH_PARENT))
        // Passes fold = false, so a tap during typing can show the toolbar without the present
        // words folding it straight back. The next setSuggestions with the default fold collapses
        // it again.
        expandKey.setOnClickListener { expanded = !expanded; setSuggestions(suggestedWords, false) }
        addView(toolbar, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(words, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(moreKey, LayoutParams(48.dpToPx(resources), LayoutParams.MATCH_PARENT))
        // Toggles the panel between VISIBLE and GONE.
        moreKey.setOnClickListener { morePanel?.let { it.visibility = if (it.visibility == VISIBLE) GONE else VISIBLE } }
    }

    /** Joins the more panel: the "more" key is its anchor, the toolbar its drag target; a drag rebuilds the row. */
    fun setMorePanel(panel: MorePanelView) {
        morePanel = panel
        panel.anchor = moreKey
        panel.toolbar = toolbar
        panel.listener = listener
        panel.onToolbarChanged = { rebuildToolbar() }
        // The fixed keys get their icons and circles only here, so they stay blank until a panel
        // is set. They draw the circle only while pressed or activated.
        styleKey(moreKey, "more", true)
        styleKey(expandKey, "expand", true)
        rebuildToolbar()
    }

    /** The toolbar keys as the prefs hold them. */
    fun rebuildToolbar() {
        // Clears and rebuilds on every call, so a change from the panel replaces all key views
        // rather than adding to them.
        toolbar.removeAllViews()
        for (key in getEnabledToolbarKeys(context.prefs())) toolbar.addView(ImageView(context).apply {
            tag = key
            styleKey(this, key.name, false)
            setOnClickListener { listener?.onCodeInput(getCodeForToolbarKey(key), -1, -1, false) }
            // A long press marks the drag and opens the panel. It returns true even without a
            // panel, so the lift after it fires no click as well.
            setOnLongClickListener {
                morePanel?.let { panel ->
                    dragging = true
                    panel.visibility = VISIBLE
                    panel.startDrag(key, this)
                }
                true
            }
            // Before a long press this returns false, so the view handles the touch itself and can
            // detect taps and long presses. After one, every event of the same gesture goes to the
            // panel and is consumed until the finger lifts or the gesture is cancelled.
            setOnTouchListener { _, event ->
                if (!dragging) return@setOnTouchListener false
                morePanel?.onDragEvent(event)
                // the view itself sees only the lift, which lets go of its pressed state
                dragging = event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL
                dragging
            }
        }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    // the key's icon on a circle; [onlyWhenActive]: the circle shows while pressed or activated only
    private fun styleKey(view: ImageView, name: String, onlyWhenActive: Boolean) {
        val colors = Settings.getValues().mColors
        // mutate() gives this view its own drawable state, so tinting here cannot reach other
        // users of the same icon. A missing icon leaves the view without an image.
        view.setImageDrawable(KeyboardIconsSet.instance.getNewDrawable(context, name)?.mutate())
        view.setColorFilter(colors.get(ColorType.TOOL_BAR_KEY))
        view.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // With CENTER_INSIDE, the 11dp top and bottom padding shrinks the icon inside the
        // full-height key.
        val padding = 11.dpToPx(resources)
        view.setPadding(0, padding, 0, padding)
        // Without a set toolbar circle colour, the circle is blended 78% of the way from the main
        // background to the key background.
        val circle = colors.getToolbarCircle()
            ?: ColorUtils.blendARGB(colors.get(ColorType.MAIN_BACKGROUND), colors.get(ColorType.KEY_BACKGROUND), 0.78f)
        view.background = ToolbarCircleDrawable(16.dpToPx(resources).toFloat(), circle, onlyWhenActive)
    }

    /** [fold]: a typed word folds the toolbar (not on the expand key's own tap). */
    fun setSuggestions(suggestions: SuggestedWords, fold: Boolean = true) {
        suggestedWords = suggestions
        val colors = Settings.getValues().mColors
        colors.setBackground(this, ColorType.STRIP_BACKGROUND)
        // the toolbar keys while no word is typed and the toolbar is expanded, the suggestions otherwise
        val typing = suggestions !is PunctuationSuggestions && suggestions.size() > 0
        if (typing && fold) expanded = false
        val showToolbar = expanded
        toolbar.visibility = if (showToolbar) VISIBLE else GONE
        words.visibility = if (showToolbar) GONE else VISIBLE
        // Activating the expand key shows its circle while the toolbar is out.
        expandKey.isActivated = showToolbar
        // The word views are rebuilt on every call, even while hidden, as one equal-width text per
        // suggestion.
        words.removeAllViews()
        for (i in 0 until suggestions.size()) {
            val info = suggestions.getInfo(i)
            words.addView(TextView(context).apply {
                text = suggestions.getLabel(i)
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                setTextColor(colors.get(ColorType.KEY_TEXT))
                // Each view captures the info of its own index.
                setOnClickListener { listener?.pickSuggestionManually(info) }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }
}
