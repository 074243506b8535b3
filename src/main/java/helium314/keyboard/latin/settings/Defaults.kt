package helium314.keyboard.latin.settings

/** Default values of the preferences that more than one place reads. */
object Defaults {
    const val PREF_THEME = "samsung_dark"
    const val PREF_THEME_DAY_NIGHT = false
    const val PREF_NAVBAR_COLOR = true
    const val PREF_AUTO_CAP = true
    const val PREF_KEYBOARD_HEIGHT_SCALE = 1f
    const val PREF_BOTTOM_ROW_SCALE = 1f
    const val PREF_KEY_GAP_SCALE = 1f
    const val PREF_BOTTOM_PADDING_SCALE = 1f
    const val PREF_SIDE_PADDING_SCALE = 0f
    const val PREF_SPLIT_SPACER_SCALE = 1f
}
