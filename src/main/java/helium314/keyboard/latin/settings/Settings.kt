package helium314.keyboard.latin.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.inputmethod.EditorInfo
import helium314.keyboard.latin.common.Colors
import helium314.keyboard.latin.utils.FoldableUtils
import helium314.keyboard.latin.utils.prefs

/** The target field's attributes that the keyboard acts on. */
class InputAttributes(editorInfo: EditorInfo?) {
    @JvmField val mTargetApplicationPackageName: String = editorInfo?.packageName ?: ""
    @JvmField val mInputType: Int = editorInfo?.inputType ?: 0
}

/** The preferences as the keyboard reads them, fixed until the next [Settings.loadSettings]. */
class SettingsValues(context: Context, prefs: SharedPreferences, editorInfo: EditorInfo?) {
    @JvmField val mInputAttributes = InputAttributes(editorInfo)
    @JvmField val mColors: Colors
    @JvmField val mAutoCap = prefs.getBoolean(Settings.PREF_AUTO_CAP, Defaults.PREF_AUTO_CAP)
    @JvmField val mNavBarColor = prefs.getBoolean(Settings.PREF_NAVBAR_COLOR, Defaults.PREF_NAVBAR_COLOR)
    private val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    @JvmField val mSplitKeyboard = prefs.getBoolean(if (landscape) Settings.PREF_SPLIT_KEYBOARD_LANDSCAPE else Settings.PREF_SPLIT_KEYBOARD, false)
    // the scales' variant for this screen, as the scale settings save it; each falls back to the base key
    private val variant = if (FoldableUtils.isFolded(context)) "_folded" else if (landscape) "_landscape" else ""
    @JvmField val mKeyboardHeightScale = scale(prefs, Settings.PREF_KEYBOARD_HEIGHT_SCALE, Defaults.PREF_KEYBOARD_HEIGHT_SCALE)
    @JvmField val mBottomRowScale = scale(prefs, Settings.PREF_BOTTOM_ROW_SCALE, Defaults.PREF_BOTTOM_ROW_SCALE)
    @JvmField val mKeyGapScale = scale(prefs, Settings.PREF_KEY_GAP_SCALE, Defaults.PREF_KEY_GAP_SCALE)
    @JvmField val mBottomPaddingScale = scale(prefs, Settings.PREF_BOTTOM_PADDING_SCALE, Defaults.PREF_BOTTOM_PADDING_SCALE)
    @JvmField val mSidePaddingScale = scale(prefs, Settings.PREF_SIDE_PADDING_SCALE, Defaults.PREF_SIDE_PADDING_SCALE,
        if (mSplitKeyboard) "_split" else variant)
    @JvmField val mSplitSpacerScale = scale(prefs, Settings.PREF_SPLIT_SPACER_SCALE, Defaults.PREF_SPLIT_SPACER_SCALE)
    @JvmField val mBackgroundImage = Settings.backgroundImage(context)

    init {
        val theme = prefs.getString(Settings.PREF_THEME, Defaults.PREF_THEME)!!
        val night = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // with day/night on, the light theme serves by day and the dark one by night
        mColors = Colors.of(if (!prefs.getBoolean(Settings.PREF_THEME_DAY_NIGHT, Defaults.PREF_THEME_DAY_NIGHT)) theme
            else if (night) Colors.THEME_DARK else Colors.THEME_LIGHT)
    }

    private fun scale(prefs: SharedPreferences, key: String, default: Float, variant: String = this.variant) =
        prefs.getFloat(key + variant, prefs.getFloat(key, default))
}

class Settings private constructor() {
    @JvmField var mSettingsValues: SettingsValues? = null

    val current: SettingsValues get() = mSettingsValues!!

    fun loadSettings(context: Context, editorInfo: EditorInfo?) {
        mSettingsValues = SettingsValues(context, context.prefs(), editorInfo)
    }

    companion object {
        const val PREF_THEME = "theme"
        const val PREF_THEME_DAY_NIGHT = "theme_day_night"
        const val PREF_NAVBAR_COLOR = "navbar_color"
        const val PREF_AUTO_CAP = "auto_cap"
        const val PREF_KEYBOARD_HEIGHT_SCALE = "keyboard_height_scale"
        const val PREF_BOTTOM_ROW_SCALE = "bottom_row_scale"
        const val PREF_KEY_GAP_SCALE = "key_gap_scale"
        const val PREF_BOTTOM_PADDING_SCALE = "bottom_padding_scale"
        const val PREF_SIDE_PADDING_SCALE = "side_padding_scale"
        const val PREF_SPLIT_SPACER_SCALE = "split_spacer_scale"
        const val PREF_SPLIT_KEYBOARD = "split_keyboard"
        const val PREF_SPLIT_KEYBOARD_LANDSCAPE = "split_keyboard_landscape"
        const val PREF_BACKGROUND_IMAGE = "custom_background_image"
        const val PREF_TOOLBAR_MODE = "toolbar_mode"

        // the picture chosen in the settings, kept as a file under the preference's key; decoded again only when
        // the file changes, not at every start of input
        private var background: Pair<Pair<Long, Long>, Bitmap?> = (0L to 0L) to null

        fun backgroundImage(context: Context): Bitmap? {
            val file = context.filesDir.resolve(PREF_BACKGROUND_IMAGE)
            val stamp = if (file.exists()) file.lastModified() to file.length() else 0L to 0L
            if (stamp != background.first)
                background = stamp to if (file.exists()) file.inputStream().use { BitmapFactory.decodeStream(it) } else null
            return background.second
        }

        @JvmField val sInstance = Settings()
        @JvmStatic fun getInstance() = sInstance
        @JvmStatic fun getValues() = sInstance.current
    }
}
