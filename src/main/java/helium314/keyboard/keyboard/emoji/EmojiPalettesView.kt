/*
 * Builds the emoji panel that takes the keyboard's place: a top strip with a button back to the
 * keyboard and two tabs, above a frame that holds the scrolling emoji grid or the media view.
 * showTab decides which of the two is visible and refreshes it, and each time the panel becomes
 * visible it starts again on tab 0. Tapping an emoji types it, moves it to the front of
 * RecentEmojis and rebuilds the grid. The grid puts the recents above the section of all emojis,
 * which is built only once. The grid and heading helpers at the end are shared with the media
 * view.
 */
package helium314.keyboard.keyboard.emoji

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import cz.adamhorak.klavesnice.verejna.R
import androidx.core.view.children
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.latin.ForkMediaView
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Colors
import helium314.keyboard.latin.common.newSingleCodePointString
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.dpToPx

/** The emoji palette in place of the keyboard: recent emojis first, then all; a second tab offers media. */
class EmojiPalettesView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val colors: Colors = Settings.getValues().mColors
    /**
     * One dp in pixels, so sizes such as 44 * dp follow the screen density.
     */
    private val dp = 1.dpToPx(resources)
    @JvmField val emojiGrid = LinearLayout(context)
    private val emojiScroll = ScrollView(context).apply { addView(emojiGrid) }
    @JvmField val media = ForkMediaView(context, colors)
    /**
     * The position of a tab in this list is the index that its click listener passes to showTab.
     */
    private val tabs = listOf(R.string.fork_emoji_tab, R.string.fork_media_tab).map { tab(it) }

    init {
        orientation = VERTICAL
        colors.setBackground(this, ColorType.MAIN_BACKGROUND)
        emojiGrid.orientation = VERTICAL
        val top = LinearLayout(context)
        top.gravity = Gravity.CENTER_VERTICAL
        colors.setBackground(top, ColorType.STRIP_BACKGROUND)
        // The keyboard button has a fixed width of 44 dp. The tabs share the rest of the strip
        // equally, each with weight 1.
        top.addView(keyboardButton(context, colors), LayoutParams(44 * dp, LayoutParams.MATCH_PARENT))
        tabs.forEachIndexed { i, tab ->
            tab.setOnClickListener { showTab(i) }
            top.addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        addView(top, LayoutParams(LayoutParams.MATCH_PARENT, 44 * dp))
        val content = FrameLayout(context)
        content.addView(emojiScroll)
        content.addView(media)
        // Height 0 with weight 1 gives the content all the height that the 44 dp strip leaves.
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // The view registers itself with the switcher from its constructor, so the switcher holds
        // the palette that was built last.
        KeyboardSwitcher.getInstance().mEmojiPalettesView = this
    }

    private fun tab(text: Int) = TextView(context).apply {
        setText(text)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Ancestors' visibility changes also arrive here, with changedView set to the ancestor,
        // and they are skipped. Only this view becoming visible resets it to the emoji tab.
        if (changedView === this && visibility == VISIBLE) showTab(0)
    }

    /** Tab 0 is the emoji, tab 1 the media. */
    fun showTab(index: Int) {
        tabs.forEachIndexed { i, tab ->
            tab.setTextColor(colors.get(if (i == index) ColorType.EMOJI_CATEGORY_SELECTED else ColorType.KEY_TEXT))
        }
        emojiScroll.visibility = if (index == 0) VISIBLE else GONE
        media.visibility = if (index == 1) VISIBLE else GONE
        // Every switch rebuilds the tab being shown. Index 0 refills the emoji grid so the recents
        // are current. Any other index reloads the media view.
        if (index == 0) fillEmojis() else media.reload()
    }

    // the fixed section, built once: a tap changes only the recents
    private val allEmojis: List<View> by lazy {
        LinearLayout(context).run {
            addView(sectionTitle(this, R.string.fork_emoji_all, colors))
            // EMOJIS holds 195 code points in five inclusive ranges of 80, 32, 11, 13 and 59. In
            // rows of 8 that makes 25 rows, and the last row has 3 cells and 5 blank fillers.
            addGrid(this, EMOJIS, COLUMNS, 44 * dp) { cell(it) }
            // The heading and rows are built in a scratch layout and then detached from it. A view
            // that still has a parent cannot be added to emojiGrid.
            children.toList().also { removeAllViews() }
        }
    }

    private fun fillEmojis() {
        // Clearing the grid also detaches the allEmojis views, so they can be added again below
        // without already having a parent.
        emojiGrid.removeAllViews()
        val recents = RecentEmojis.get()
        // With no recents there is neither a heading nor an empty grid, and the list starts with
        // all emojis.
        if (recents.isNotEmpty()) {
            emojiGrid.addView(sectionTitle(emojiGrid, R.string.fork_emoji_recents, colors))
            addGrid(emojiGrid, recents, COLUMNS, 44 * dp) { cell(it) }
        }
        allEmojis.forEach { emojiGrid.addView(it) }
    }

    private fun cell(emoji: String) = TextView(context).apply {
        text = emoji
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        setTextColor(colors.get(ColorType.KEY_TEXT))
        setOnClickListener { type(emoji) }
    }

    /** Types [emoji] and moves it to the front of the recents. */
    private fun type(emoji: String) {
        KeyboardSwitcher.getInstance().latinIME.onTextInput(emoji)
        // The emoji is put in front and then distinct keeps only the first occurrence of each, so
        // a repeat moves to the front instead of appearing twice. For example, with recents [A, B,
        // C], typing B gives [B, A, B, C] and then [B, A, C]. take caps the result at MAX_RECENTS.
        RecentEmojis.set((listOf(emoji) + RecentEmojis.get()).distinct().take(MAX_RECENTS))
        // The grid is rebuilt so the recents section shows the new order at once.
        fillEmojis()
    }

    companion object {
        private const val COLUMNS = 8
        /**
         * The stored list is capped at 120, and the grid shows all of it: at most 15 rows of 8.
         */
        private const val MAX_RECENTS = 120
        /** Faces, hands and hearts, and food. */
        val EMOJIS = ((0x1F600..0x1F64F) + (0x1F910..0x1F92F) + (0x1F446..0x1F450) + (0x1F493..0x1F49F) + (0x1F345..0x1F37F))
            .map { newSingleCodePointString(it) }
    }
}

/** A small heading above a section of a grid. */
fun sectionTitle(parent: View, text: Int, colors: Colors) = TextView(parent.context).apply {
    setText(text)
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
    setTextColor(colors.get(ColorType.TOOL_BAR_KEY))
    val dp = 1.dpToPx(resources)
    setPadding(12 * dp, 8 * dp, 12 * dp, 4 * dp)
}

/** Adds [items] to [parent] in rows of [columns] cells of [height] px. */
fun <T> addGrid(parent: LinearLayout, items: List<T>, columns: Int, height: Int, cell: (T) -> View) {
    // chunked leaves the last chunk shorter when the items do not fill a row. An empty list adds
    // no rows.
    for (chunk in items.chunked(columns)) {
        val row = LinearLayout(parent.context)
        for (i in 0 until columns)
            // Every row gets exactly `columns` children of equal weight, and blank Views fill a
            // short row, so cells keep the same width as in full rows. For example, with 5 columns
            // and 7 items the second row has 2 cells and 3 blanks.
            row.addView(if (i < chunk.size) cell(chunk[i]) else View(parent.context), LinearLayout.LayoutParams(0, height, 1f))
        parent.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }
}

/** The button that brings the keyboard back in place of a panel. */
internal fun keyboardButton(context: Context, colors: Colors) = ImageButton(context, null, R.attr.suggestionWordStyle).apply {
    setImageResource(R.drawable.sam_emoji_keyboard)
    contentDescription = context.getString(R.string.fork_emoji_keyboard)
    colors.setColor(this, ColorType.TOOL_BAR_KEY)
    colors.setBackground(this, ColorType.STRIP_BACKGROUND)
    setOnClickListener { KeyboardSwitcher.getInstance().showPanel(null) }
}
