package helium314.keyboard.latin.suggestions

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import helium314.keyboard.latin.SuggestedWords
import helium314.keyboard.latin.SuggestedWords.SuggestedWordInfo
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.settings.Settings

/** The row above the keyboard: the suggestions for the word being typed, or punctuation. */
class SuggestionStripView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    interface Listener {
        fun pickSuggestionManually(word: SuggestedWordInfo)
    }

    var listener: Listener? = null
    private val words = LinearLayout(context)
    var suggestedWords: SuggestedWords = SuggestedWords.EMPTY
        private set

    init {
        orientation = HORIZONTAL
        addView(words, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    fun setSuggestions(suggestions: SuggestedWords) {
        suggestedWords = suggestions
        val colors = Settings.getValues().mColors
        colors.setBackground(this, ColorType.STRIP_BACKGROUND)
        words.removeAllViews()
        for (i in 0 until suggestions.size()) {
            val info = suggestions.getInfo(i)
            words.addView(TextView(context).apply {
                text = suggestions.getLabel(i)
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                setTextColor(colors.get(ColorType.KEY_TEXT))
                setOnClickListener { listener?.pickSuggestionManually(info) }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }
}
