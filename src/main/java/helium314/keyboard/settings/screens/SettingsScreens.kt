/*
 * Builds the settings model and the screens that list it. createSettings maps each key to a
 * Setting whose content draws its row. Screen rows open SettingsActivity at their own key, and the
 * others draw through DebugScreenLambda4 or ToolbarScreenLambda by row number. MainScreen and
 * RowsScreen look rows up by key in settingsContainer, so a key absent there is dropped without
 * error. Each screen gives SearchScreen a title, a filter from the search term to items, and a
 * drawer for one item; LanguagesScreen lists every resource subtype with a switch that adds it to
 * or removes it from the enabled set.
 */
package helium314.keyboard.settings.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.SubtypeLocaleUtils
import helium314.keyboard.latin.utils.SubtypeSettings
import helium314.keyboard.latin.utils.getActivity
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.settings.SearchScreen
import helium314.keyboard.settings.Setting
import helium314.keyboard.settings.SettingsActivity
import helium314.keyboard.settings.SettingsActivity.Companion.settingsContainer
import helium314.keyboard.settings.observedPrefs
import helium314.keyboard.settings.preferences.Preference

// the rows of DebugScreenLambda4 and ToolbarScreenLambda whose key no code reads
private val DEBUG_OPTIONS = listOf(0, 2, 16, 17, 18, 19, 20, 22, 23, 24, 25, 26, 27, 28)
/**
 * 3..28 has 26 rows, and removing four leaves 22, from typing_3 to typing_28. Rows 0 to 2 and 13
 * are named settings below, and 25 and 26 label the buttons of TextShortcutsScreen. Likewise
 * DEBUG_OPTIONS leaves out the debug rows used by the named settings, KeyboardScalePreference and
 * MainScreen.
 */
private val TOOLBAR_OPTIONS = (3..28) - listOf(13, 18, 25, 26)

/** The screens of rows: title and the keys of their settings. */
private val rowScreens = mapOf(
    "appearance" to (R.string.screen_appearance to listOf(Settings.PREF_THEME, Settings.PREF_THEME_DAY_NIGHT, Settings.PREF_NAVBAR_COLOR,
        Settings.PREF_BACKGROUND_IMAGE, Settings.PREF_SPLIT_KEYBOARD, Settings.PREF_SPLIT_SPACER_SCALE, Settings.PREF_KEY_GAP_SCALE,
        Settings.PREF_KEYBOARD_HEIGHT_SCALE, Settings.PREF_BOTTOM_ROW_SCALE, Settings.PREF_BOTTOM_PADDING_SCALE, Settings.PREF_SIDE_PADDING_SCALE) +
        DEBUG_OPTIONS.map { "appearance_$it" }),
    "typing" to (R.string.screen_typing to listOf(Settings.PREF_TOOLBAR_MODE, Settings.PREF_AUTO_CAP, "use_contacts", "auto_correction_threshold") +
        TOOLBAR_OPTIONS.map { "typing_$it" }),
)

/** Every setting of the screens, by key; rows whose key no code reads are "<screen>_<row>" titled "Volba <row>". */
fun createSettings(context: Context): Map<String, Setting<*>> {
    // Titles are resolved through context once, when the map is built, so they stay in the
    // language of that context.
    fun s(key: String, title: Int, content: @Composable (Setting<Any?>) -> Unit, description: String? = null) =
        key to Setting(key, context.getString(title), description, content)
    fun debug(row: Int): @Composable (Setting<Any?>) -> Unit = { DebugScreenLambda4(row)(it) }
    @Suppress("UNCHECKED_CAST")
    fun toolbar(row: Int) = ToolbarScreenLambda(row) as @Composable (Setting<Any?>) -> Unit
    fun option(key: String, row: Int, content: @Composable (Setting<Any?>) -> Unit) =
        key to Setting(key, context.getString(R.string.option_title, row.toString()), null, content)
    // A screen row's key is also its route: tapping passes it to SettingsActivity.open, and
    // outside a SettingsActivity the tap does nothing.
    val link: @Composable (Setting<Any?>) -> Unit = { setting ->
        val activity = LocalContext.current.getActivity() as? SettingsActivity
        Preference(setting.title, { activity?.open(setting.key) }, setting.description)
    }
    // The generated keys appearance_N and typing_N never equal a named key, so the entries added
    // afterwards override none of the named ones.
    return mapOf(
        s("appearance", R.string.screen_appearance, link), s("typing", R.string.screen_typing, link),
        s("languages", R.string.screen_languages, link), s("text_shortcuts", R.string.screen_text_shortcuts, link),
        s("typo_list", R.string.fork_typos_title, link), s("vault", R.string.fork_vault_title, link),
        s("fork_typo_fixed_count", R.string.fork_typos_fixed, debug(29), context.getString(R.string.fork_typos_fixed_summary)),
        s(Settings.PREF_THEME, R.string.theme, debug(1)), s(Settings.PREF_THEME_DAY_NIGHT, R.string.theme_day_night, debug(3)),
        s(Settings.PREF_NAVBAR_COLOR, R.string.navbar_color, debug(4)), s(Settings.PREF_BACKGROUND_IMAGE, R.string.background_image, debug(5)),
        s(Settings.PREF_SPLIT_KEYBOARD, R.string.enable_split_keyboard, debug(7)),
        s(Settings.PREF_SPLIT_SPACER_SCALE, R.string.split_spacer_scale, debug(8)), s(Settings.PREF_KEY_GAP_SCALE, R.string.key_gap_scale, debug(9)),
        s(Settings.PREF_KEYBOARD_HEIGHT_SCALE, R.string.keyboard_height_scale, debug(12)),
        s(Settings.PREF_BOTTOM_ROW_SCALE, R.string.bottom_row_scale, debug(13)),
        s(Settings.PREF_BOTTOM_PADDING_SCALE, R.string.bottom_padding_scale, debug(14)),
        s(Settings.PREF_SIDE_PADDING_SCALE, R.string.side_padding_scale, debug(15)),
        s(Settings.PREF_TOOLBAR_MODE, R.string.toolbar_mode, toolbar(0)), s(Settings.PREF_AUTO_CAP, R.string.auto_cap, toolbar(1)),
        s("use_contacts", R.string.use_contacts, toolbar(2)), s("auto_correction_threshold", R.string.auto_correction_threshold, toolbar(13)),
    ) + DEBUG_OPTIONS.map { option("appearance_$it", it, debug(it)) } + TOOLBAR_OPTIONS.map { option("typing_$it", it, toolbar(it)) }
}

/** The main screen: the other screens, the text shortcut and typo rows, and the typo count. */
@Composable
fun MainScreen(onClickBack: () -> Unit) {
    SearchScreen(onClickBack, { Text(stringResource(R.string.settings_title)) }, { term ->
        fun matching(vararg keys: String) = keys.mapNotNull { settingsContainer[it] }.filter { it.title.contains(term, true) }
        // the text shortcut and typo rows together as DebugScreenLambda4 draws them, else the one that matches
        val shortcutAndTypos = matching("text_shortcuts", "typo_list")
        // Example: with term "" all rows match, so the two become one Unit item, drawn by
        // DebugScreenLambda4(21) between the screen links and the typo count. With a term that
        // only the typo row's title contains, that Setting is drawn on its own.
        matching("appearance", "typing", "languages", "vault") + (if (shortcutAndTypos.size == 2) listOf(Unit) else shortcutAndTypos) +
            matching("fork_typo_fixed_count")
    }) { item ->
        if (item is Setting<*>) item.Preference() else Column { DebugScreenLambda4(21)(this) }
    }
}

/** A screen of the rows [rowScreens] lists under [key]. */
@Composable
fun RowsScreen(key: String, onClickBack: () -> Unit) {
    // An unknown key leaves the screen at once through onClickBack instead of drawing an empty
    // list.
    val (title, keys) = rowScreens[key] ?: return onClickBack()
    SearchScreen(onClickBack, { Text(stringResource(title)) }, { term ->
        keys.mapNotNull { settingsContainer[it] }.filter { it.title.contains(term, true) }
    }) { it.Preference() }
}

/** The keyboard's languages (subtypes), each enabled or disabled by its switch. */
@Composable
fun LanguagesScreen(onClickBack: () -> Unit) {
    val context = LocalContext.current
    SearchScreen(onClickBack, { Text(stringResource(R.string.screen_languages)) }, { term ->
        SubtypeSettings.getAllResourceSubtypes().filter { SubtypeLocaleUtils.displayName(it).contains(term, true) }
    }) { subtype ->
        observedPrefs()
        // The enabled flag is read from SubtypeSettings each time the item composes, and both the
        // row tap and the switch go through change with the new value.
        val enabled = SubtypeSettings.isEnabled(subtype)
        val change = { on: Boolean ->
            if (on) SubtypeSettings.addEnabledSubtype(context.prefs(), subtype) else SubtypeSettings.removeEnabledSubtype(context.prefs(), subtype)
        }
        Preference(SubtypeLocaleUtils.displayName(subtype), { change(!enabled) }) { Switch(enabled, change) }
    }
}
