/*
 * Builds the clipboard history panel: a 44 dp top area, where the selection bar lies over the
 * title header, and a scrolling list with one row per clip. refresh rebuilds every row from
 * ClipboardHistory.clips and the selected set, so every selection change and every history change
 * ends in it. ClipboardHistory.changed calls refresh while the panel shows. A tap pastes a clip or
 * toggles its selection, depending on selecting. The bar's callbacks pin, delete or select all,
 * then leave or redraw selection mode.
 */
package helium314.keyboard.keyboard.clipboard

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.keyboard.emoji.keyboardButton
import helium314.keyboard.latin.ForkMedia
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Colors
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.dpToPx

/**
 * The clipboard history in place of the keyboard: a tap pastes a clip, a long press starts selection mode, where the
 * [ClipboardSelectionBar] selects all, pins and deletes the selected clips.
 */
class ClipboardHistoryView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Colors are read once, at construction.
     */
    private val colors: Colors = Settings.getValues().mColors
    /**
     * One dp in whole pixels; the sizes below are multiples of it.
     */
    private val dp = 1.dpToPx(resources)
    private val header = LinearLayout(context)
    @JvmField val bar = ClipboardSelectionBar(context, colors)
    @JvmField val list = LinearLayout(context)
    /**
     * Keeps insertion order and never holds a clip twice.
     */
    @JvmField val selected = LinkedHashSet<ClipboardHistory.Clip>()
    var selecting = false
        private set

    init {
        orientation = VERTICAL
        colors.setBackground(this, ColorType.MAIN_BACKGROUND)
        val top = FrameLayout(context)
        header.gravity = Gravity.CENTER_VERTICAL
        colors.setBackground(header, ColorType.STRIP_BACKGROUND)
        header.addView(keyboardButton(context, colors), LayoutParams(44 * dp, LayoutParams.MATCH_PARENT))
        header.addView(TextView(context).apply {
            setText(R.string.fork_clip_title)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(colors.get(ColorType.KEY_TEXT))
        })
        // Header and bar share the same frame at full size, so a visible bar covers the header.
        top.addView(header, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        bar.setTextColor(colors.get(ColorType.KEY_TEXT))
        bar.visibility = GONE
        bar.onClose = { endSelection() }
        bar.onSelectAll = {
            if (selected.size == ClipboardHistory.clips.size) selected.clear() else selected.addAll(ClipboardHistory.clips)
            refresh()
        }
        bar.onPin = {
            ClipboardHistory.setPinned(selected.toList(), !selected.all { it.pinned })
            endSelection()
        }
        bar.onDelete = {
            if (selected.isNotEmpty()) bar.showQuestion(context.getString(R.string.fork_clip_delete_question, selected.size), listOf(
                ClipboardSelectionBar.Choice(context.getString(R.string.fork_clip_cancel), false) { showSelectionRow() },
                ClipboardSelectionBar.Choice(context.getString(R.string.fork_clip_delete), true) {
                    ClipboardHistory.delete(selected.toList())
                    endSelection()
                }))
        }
        top.addView(bar, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(top, LayoutParams(LayoutParams.MATCH_PARENT, 44 * dp))
        // The list takes all the height left under the top area.
        addView(ScrollView(context).apply { addView(list) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        list.orientation = VERTICAL
        // Registers with the switcher, through which ClipboardHistory finds this view and
        // showPanel toggles it.
        KeyboardSwitcher.getInstance().mClipboardHistoryView = this
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Each time the panel appears, it starts outside selection mode with nothing selected.
        if (changedView === this && visibility == VISIBLE) endSelection()
    }

    /** Selection mode, with [clip] selected. */
    fun startSelection(clip: ClipboardHistory.Clip) {
        selecting = true
        selected.add(clip)
        showSelectionRow()
        refresh()
    }

    private fun showSelectionRow() {
        bar.questionRow.visibility = GONE
        bar.selectionRow.visibility = VISIBLE
        bar.visibility = VISIBLE
    }

    fun endSelection() {
        selecting = false
        selected.clear()
        bar.visibility = GONE
        refresh()
    }

    /** Rebuilds the rows from the history. */
    fun refresh() {
        // First drops clips that are no longer in the history, e.g. after a delete, so the count
        // is correct.
        selected.retainAll(ClipboardHistory.clips.toSet())
        bar.titleView.text = context.getString(R.string.fork_clip_selected, selected.size)
        // The select-all box is checked only when the selection is non-empty and covers every
        // clip.
        bar.allCheck.checked = selected.isNotEmpty() && selected.size == ClipboardHistory.clips.size
        // Forces the check drawable to redraw after its flag changes.
        bar.allCheck.invalidateSelf()
        list.removeAllViews()
        // With no clips, a message shows and the loop below adds nothing.
        if (ClipboardHistory.clips.isEmpty()) list.addView(TextView(context).apply {
            setText(R.string.fork_clip_empty)
            gravity = Gravity.CENTER
            setPadding(0, 24 * dp, 0, 0)
            setTextColor(colors.get(ColorType.KEY_TEXT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        for (clip in ClipboardHistory.clips) list.addView(row(clip))
    }

    private fun row(clip: ClipboardHistory.Clip): View = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(12 * dp, 6 * dp, 12 * dp, 6 * dp)
        colors.setBackground(this, ColorType.KEY_BACKGROUND)
        // pinned clips are hatched
        if (clip.pinned) foreground = HatchDrawable(context, colors.themeName == Colors.THEME_DARK)
        if (selecting) addView(ImageView(context).apply {
            // Check marks appear only in selection mode, and are checked for the selected clips.
            setImageDrawable(ClipCheckDrawable(colors.get(ColorType.EMOJI_CATEGORY_SELECTED), colors.get(ColorType.KEY_TEXT), 0)
                .apply { checked = clip in selected })
        }, LayoutParams(20 * dp, 20 * dp).apply { marginEnd = 10 * dp })
        if (clip.image != null) addView(ThumbnailView(context, 8f * dp, 1f * dp, colors.get(ColorType.TOOL_BAR_KEY)).apply {
            // Without a decodable bitmap, the thumbnail stays empty.
            ForkMedia.decodeBitmap(clip.image, 200 * dp)?.let { setImageDrawable(it) }
        }, LayoutParams(96 * dp, 64 * dp))
        else addView(TextView(context).apply {
            text = clip.text
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTextColor(colors.get(ColorType.KEY_TEXT))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        setOnClickListener {
            if (!selecting) ClipboardHistory.paste(clip)
            else {
                // Toggles the clip: it is removed if it was selected and added otherwise.
                if (!selected.remove(clip)) selected.add(clip)
                refresh()
            }
        }
        // Returning true consumes the long press, so no click follows; in selection mode the long
        // press does nothing else.
        setOnLongClickListener { if (!selecting) startSelection(clip); true }
        // A 1 dp bottom margin separates the rows.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp }
    }
}
