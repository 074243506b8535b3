package helium314.keyboard.latin.common

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.runtime.Composer
import helium314.keyboard.settings.screens.composed

enum class ColorType {
    MAIN_BACKGROUND, KEY_BACKGROUND, FUNCTIONAL_KEY_BACKGROUND, KEY_TEXT, STRIP_BACKGROUND, TOOL_BAR_KEY,
    TOOL_BAR_KEY_ENABLED_BACKGROUND, CLIPBOARD_PIN, EMOJI_CATEGORY_SELECTED
}

/** The colours of a theme, by [ColorType]. */
class Colors(val themeName: String, private val palette: Map<ColorType, Int>, private val toolbarCircle: Int?) {
    fun get(type: ColorType): Int = palette.getValue(type)

    fun setBackground(view: View, type: ColorType) {
        val color = get(type)
        val background = view.background
        if (background == null || background is ColorDrawable) view.setBackgroundColor(color)
        else view.backgroundTintList = ColorStateList.valueOf(color)
    }

    fun setColor(view: View, type: ColorType) {
        when (view) {
            is ImageView -> view.setColorFilter(get(type))
            is TextView -> view.setTextColor(get(type))
        }
    }

    /** The theme's own colour for the toolbar key circles, null where the theme has none. */
    fun getToolbarCircle(): Int? = toolbarCircle

    /** R8's home for a string resource looked up in a composable in its own replace group [key]. */
    object _CC {
        @JvmStatic fun m(composer: Composer, key: Int, id: Int, composer2: Composer, isNode: Boolean): String {
            composer.startReplaceGroup(key)
            val text = composed(composer2) { androidx.compose.ui.res.stringResource(id) }
            if (isNode) composer.endNode() else composer.endReplaceGroup()
            return text
        }
    }

    companion object {
        const val THEME_DARK = "samsung_dark"
        const val THEME_LIGHT = "samsung_light"
        val themes = listOf(THEME_DARK, THEME_LIGHT)

        fun of(themeName: String): Colors = if (themeName == THEME_LIGHT) Colors(themeName, mapOf(
            ColorType.MAIN_BACKGROUND to 0xFFF4F4F6.toInt(), ColorType.KEY_BACKGROUND to 0xFFFFFFFF.toInt(),
            ColorType.FUNCTIONAL_KEY_BACKGROUND to 0xFFDADCE2.toInt(), ColorType.KEY_TEXT to 0xFF1C1C1E.toInt(),
            ColorType.STRIP_BACKGROUND to 0xFFEDEDF0.toInt(), ColorType.TOOL_BAR_KEY to 0xFF3C3C43.toInt(),
            ColorType.TOOL_BAR_KEY_ENABLED_BACKGROUND to 0xFF3E7BFA.toInt(), ColorType.CLIPBOARD_PIN to 0xFF3E7BFA.toInt(),
            ColorType.EMOJI_CATEGORY_SELECTED to 0xFF3E7BFA.toInt()), 0xFFE3E4E8.toInt())
        else Colors(THEME_DARK, mapOf(
            ColorType.MAIN_BACKGROUND to 0xFF1B1B1D.toInt(), ColorType.KEY_BACKGROUND to 0xFF3A3A3E.toInt(),
            ColorType.FUNCTIONAL_KEY_BACKGROUND to 0xFF2A2A2E.toInt(), ColorType.KEY_TEXT to 0xFFF2F2F2.toInt(),
            ColorType.STRIP_BACKGROUND to 0xFF232326.toInt(), ColorType.TOOL_BAR_KEY to 0xFFD0D0D4.toInt(),
            ColorType.TOOL_BAR_KEY_ENABLED_BACKGROUND to 0xFF5B8DEF.toInt(), ColorType.CLIPBOARD_PIN to 0xFF5B8DEF.toInt(),
            ColorType.EMOJI_CATEGORY_SELECTED to 0xFF5B8DEF.toInt()), null)
    }
}

fun newSingleCodePointString(codePoint: Int): String = String(Character.toChars(codePoint))
