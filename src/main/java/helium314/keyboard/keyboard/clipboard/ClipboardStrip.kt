/*
 * Shows up to ten of the newest clips in a horizontal scroll row, and beside it one pill for each
 * distinct QR offer among them. update rebuilds both from ClipboardHistory.clips. It is called
 * from the constructor, and also by ClipboardHistory.changed, which finds the strip as the parent
 * of the scroll view registered with KeyboardSwitcher. Tapping a clip pastes it, and tapping a
 * pill types its offer through the IME.
 */
package helium314.keyboard.keyboard.clipboard

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.keyboard.KeyboardSwitcher
import helium314.keyboard.latin.ForkMedia
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Colors
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.`ForkUserWords$$ExternalSyntheticLambda0`
import helium314.keyboard.latin.utils.brightenOrDarken
import helium314.keyboard.latin.utils.dpToPx
import kotlin.time.Duration

/**
 * The strip of recent clips in the toolbar area, oldest to newest so the newest is at the right end; a tap pastes.
 * The action pills (what QR codes in image clips offer for typing) keep to a share of the width.
 */
class ClipboardStrip(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val scroll = HorizontalScrollView(context)
    private val row = LinearLayout(context)
    private val pills = PillLayout(context, 0.5f)

    init {
        orientation = HORIZONTAL
        scroll.isHorizontalScrollBarEnabled = false
        row.gravity = Gravity.CENTER_VERTICAL
        scroll.addView(row, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The scroll row takes whatever width the pills leave.
        addView(scroll, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        pills.gravity = Gravity.CENTER_VERTICAL
        addView(pills, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        // ClipboardHistory reaches this strip through the parent of this registered scroll view.
        KeyboardSwitcher.getInstance().mClipboardStripScrollView = scroll
        // The strip is filled once at construction, without scrolling.
        update(false)
    }

    /** Shows the recent clips; when a clip was [added], scrolls to it at the right end. */
    fun update(added: Boolean) {
        // Colors are read on every update, so a theme change shows at the next update.
        val colors = Settings.getValues().mColors
        colors.setBackground(this, ColorType.STRIP_BACKGROUND)
        // The list is newest first, so these are the ten newest clips.
        val clips = ClipboardHistory.clips.take(MAX_CLIPS)
        // With no clips, the strip takes no space.
        visibility = if (clips.isEmpty()) GONE else VISIBLE
        row.removeAllViews()
        pills.removeAllViews()
        val dp = 1.dpToPx(resources).toFloat()
        // Reversed, so the oldest clip is at the left and the newest at the right.
        for (clip in clips.asReversed()) {
            val view: View = if (clip.image != null) ThumbnailView(context, 6 * dp, dp, colors.get(ColorType.TOOL_BAR_KEY)).apply {
                ForkMedia.decodeBitmap(clip.image, (32 * dp).toInt())?.let { setImageDrawable(it) }
                layoutParams = LayoutParams((32 * dp).toInt(), (32 * dp).toInt())
            } else TextView(context).apply {
                text = clip.text
                setSingleLine(true)
                ellipsize = TextUtils.TruncateAt.END
                maxWidth = (140 * dp).toInt()
                gravity = Gravity.CENTER_VERTICAL
                setPadding((10 * dp).toInt(), 0, (10 * dp).toInt(), 0)
                setTextColor(colors.get(ColorType.KEY_TEXT))
                colors.setBackground(this, ColorType.KEY_BACKGROUND)
                layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, (32 * dp).toInt())
            }
            (view.layoutParams as LayoutParams).marginStart = (6 * dp).toInt()
            view.setOnClickListener { ClipboardHistory.paste(clip) }
            row.addView(view)
        }
        // Only the shown clips give pills, and an offer found in several images shows once.
        for (offer in clips.mapNotNull { it.qr }.distinct()) pills.addView(pill(offer, colors, dp))
        // the newest clip comes into view at the right end
        if (added) scroll.post(`ForkUserWords$$ExternalSyntheticLambda0`(Duration.Companion))
    }

    /** An action pill that types [offer]. */
    private fun pill(offer: String, colors: Colors, dp: Float) = TextView(context).apply {
        val accent = colors.get(ColorType.CLIPBOARD_PIN)
        text = context.getString(R.string.fork_clip_qr_offer, offer)
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        setTextColor(Color.WHITE)
        setPadding((12 * dp).toInt(), 0, (12 * dp).toInt(), 0)
        // The pill's background colours all come from the clipboard pin colour, brightened or
        // darkened.
        background = ClipboardPillDrawable(intArrayOf(accent, brightenOrDarken(accent, true)),
            intArrayOf(brightenOrDarken(accent, false), accent), dp, 0x33000000)
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, (32 * dp).toInt()).apply { marginStart = (6 * dp).toInt(); marginEnd = (6 * dp).toInt() }
        // Types the offer itself; the string resource only frames it in the label.
        setOnClickListener { KeyboardSwitcher.getInstance().latinIME.onTextInput(offer) }
    }

    companion object {
        private const val MAX_CLIPS = 10
    }
}
