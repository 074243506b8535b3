/*
 * Renders one settings entry, or formats one value, for a settings screen, with the branch chosen
 * by the classId given to the constructor. Each call to invoke casts arg to the type its branch
 * expects (Setting, Float or ColumnScope), so passing the wrong type for a classId throws
 * ClassCastException. Most branches emit a preference composable and return Unit, while the Float
 * branches return a percent string instead. Stored values are read from and written to
 * context.prefs() under the setting's key, or under the fixed keys listed in the split keyboard
 * branch.
 */
package helium314.keyboard.settings.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.edit
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.latin.settings.Defaults
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.FoldableUtils
import helium314.keyboard.latin.utils.Log
import helium314.keyboard.latin.utils.getActivity
import helium314.keyboard.latin.utils.getStringResourceOrName
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.settings.Setting
import helium314.keyboard.settings.SettingsActivity
import helium314.keyboard.settings.dialogs.ColorThemePickerDialog
import helium314.keyboard.settings.dialogs.ThreeButtonAlertDialog
import helium314.keyboard.settings.preferences.BackgroundImagePref
import helium314.keyboard.settings.preferences.KeyboardScalePreference
import helium314.keyboard.settings.preferences.Preference
import helium314.keyboard.settings.preferences.SwitchPreference
import helium314.keyboard.settings.preferences.TextInputPreference

/**
 * Composable content of single setting entries; [classId] selects the entry.
 * Entries 6, 10 and 11 format a scale value as percent text, entry 21 is column content.
 */
internal class DebugScreenLambda4(private val classId: Int) {

    /**
     * Must be called during composition, because the branches read LocalContext and stringResource
     * and use remember. The single dispatch keeps one instance per classId.
     */
    @Composable
    operator fun invoke(arg: Any?): Any? {
        // The when is a statement, so only the early returns in the Float branches give a non-Unit
        // result. Every other branch falls through to the final return.
        when (classId) {
            0 -> {
                val setting = arg as Setting<*>
                val context = LocalContext.current
                val prefs = context.prefs()
                // Besides rendering the switch with default false, the callback writes the new
                // checked state to prefs under setting.key.
                SwitchPreference(setting, false) { checked -> prefs.edit { putBoolean(setting.key, checked) } }
            }

            1 -> {
                val setting = arg as Setting<*>
                val context = LocalContext.current
                // The safe cast yields null outside a SettingsActivity, and then neither the flow
                // nor its state exists.
                val activity = context.getActivity() as? SettingsActivity
                val prefChangedFlow = activity?.prefChanged
                val prefChangedState = prefChangedFlow?.collectAsState()
                val prefs = context.prefs()
                // Reading the collected state's value subscribes this composition to prefChanged.
                // Every emission then recomposes this branch, which re-reads the stored theme
                // below.
                if (prefChangedState?.value ?: 0 < 0) {
                    Log.v("irrelevant", "stupid way to trigger recomposition on preference change")
                }
                // rememberSaveable keeps the dialog open across configuration changes such as
                // rotation.
                val dialogShown = rememberSaveable { mutableStateOf(false) }
                // Defaults.PREF_THEME is used when the key is unset, and it must match the default
                // passed to the dialog below.
                val prefValue = prefs.getString(setting.key, Defaults.PREF_THEME)!!
                // The description is looked up from the stored theme value with the "theme_name_"
                // prefix. Clicking the entry only sets the flag that shows the picker.
                Preference(setting.title, { dialogShown.value = true }, description = getStringResourceOrName(prefValue, "theme_name_", context))
                if (dialogShown.value) {
                    // Dismissing the picker clears the flag, which removes the dialog on the next
                    // recomposition.
                    ColorThemePickerDialog(
                        { dialogShown.value = false },
                        setting,
                        true,
                        Defaults.PREF_THEME)
                }
            }

            2 -> {
                val setting = arg as Setting<*>
                // Default true and no explicit change callback, unlike branch 0.
                SwitchPreference(setting, true)
            }

            3 -> {
                val setting = arg as Setting<*>
                SwitchPreference(setting, Defaults.PREF_THEME_DAY_NIGHT)
            }

            4 -> {
                val setting = arg as Setting<*>
                SwitchPreference(setting, Defaults.PREF_NAVBAR_COLOR)
            }

            5 -> {
                val setting = arg as Setting<*>
                BackgroundImagePref(setting, false)
            }

            6 -> {
                // Multiplies by 100 and truncates toward zero, so 1.25f becomes "125%" and 1.257f
                // becomes "125%".
                val scale = arg as Float
                return "${(scale * 100).toInt()}%"
            }

            // The cast only checks the argument type. The title text comes from a string resource,
            // not from the setting.
            7 -> {
                arg as Setting<*>
                // Plain remember, so unlike branch 1 the dialog closes after a configuration
                // change.
                val showDialog = remember {
                    mutableStateOf(false)
                }
                val split1 = Pair(
                    Settings.PREF_SPLIT_KEYBOARD,
                    stringResource(R.string.button_default))
                val split2 = Pair(
                    Settings.PREF_SPLIT_KEYBOARD_LANDSCAPE,
                    stringResource(R.string.landscape))
                // The two folded variants exist only on foldable devices, so filterNotNull leaves
                // four entries there and two elsewhere.
                val split3 = if (!FoldableUtils.isFoldable) null else Pair(
                    "split_keyboard_folded",
                    stringResource(R.string.folded))
                val split4 = if (!FoldableUtils.isFoldable) null else Pair(
                    "split_keyboard_folded_landscape",
                    "${stringResource(R.string.folded)} / ${stringResource(R.string.landscape)}")
                val splitSettings = listOf(split1, split2, split3, split4).filterNotNull()

                val preferenceTitle = stringResource(R.string.enable_split_keyboard)
                val onPreferenceClicked = { showDialog.value = true }
                // The summary joins the names of every variant whose pref is true, reading with
                // default false. With only the first two enabled it reads "name1, name2". With
                // none enabled, ifEmpty turns it into null, so no description is shown.
                val summaryText = splitSettings.filter { setting ->
                    LocalContext.current.prefs().getBoolean(setting.first, false)
                }
                    .joinToString(", ") { setting -> setting.second }
                    .ifEmpty { null }
                Preference(
                    preferenceTitle,
                    onPreferenceClicked,
                    description = summaryText)

                if (showDialog.value) {
                    // With a null confirm text and an empty onConfirmed, the dialog offers only
                    // the close button, which dismisses it.
                    ThreeButtonAlertDialog(
                        onDismissRequest = { showDialog.value = false },
                        onConfirmed = {},
                        confirmButtonText = null,
                        cancelButtonText = stringResource(R.string.dialog_close),
                        content = {
                            Column {
                                // Each switch is bound to its variant key with default false. This
                                // matches the default used by the summary, so both agree on unset
                                // keys.
                                splitSettings.forEach { (key, name) ->
                                    SwitchPreference(name, key = key, default = false)
                                }
                            }
                        }
                    )
                }
            }

            8 -> {
                val setting = arg as Setting<*>
                // The labels name the variants the scale can be set for. The default comes from
                // Defaults and the range limits the value to 0.5 to 2. Both trailing callbacks are
                // empty.
                KeyboardScalePreference(
                    setting.title,
                    setting.key,
                    listOf(stringResource(R.string.landscape), stringResource(R.string.folded)),
                    Defaults.PREF_SPLIT_SPACER_SCALE,
                    0.5f..2f,
                    { },
                    { })
            }

            9 -> {
                val setting = arg as Setting<*>
                // Same layout as branch 8, with the key gap default and a range of 0.5 to 2.5.
                KeyboardScalePreference(
                    setting.title,
                    setting.key,
                    listOf(stringResource(R.string.landscape), stringResource(R.string.folded)),
                    Defaults.PREF_KEY_GAP_SCALE,
                    0.5f..2.5f,
                    { },
                    { })
            }

            10 -> {
                val scale = arg as Float
                return "${(scale * 100).toInt()}%"
            }

            11 -> {
                val scale = arg as Float
                return "${(scale * 100).toInt()}%"
            }

            12 -> {
                val setting = arg as Setting<*>
                // Keyboard height allows the widest lower bound here, 0.3 up to 1.5.
                KeyboardScalePreference(
                    setting.title,
                    setting.key,
                    listOf(stringResource(R.string.landscape), stringResource(R.string.folded)),
                    Defaults.PREF_KEYBOARD_HEIGHT_SCALE,
                    0.3f..1.5f,
                    { },
                    { })
            }

            13 -> {
                val setting = arg as Setting<*>
                KeyboardScalePreference(
                    setting.title,
                    setting.key,
                    listOf(stringResource(R.string.landscape), stringResource(R.string.folded)),
                    Defaults.PREF_BOTTOM_ROW_SCALE,
                    0.5f..2f,
                    { },
                    { })
            }

            14 -> {
                val setting = arg as Setting<*>
                // Bottom padding may go down to 0, so the padding can be removed entirely. The
                // upper limit is 5.
                KeyboardScalePreference(
                    setting.title,
                    setting.key,
                    listOf(stringResource(R.string.landscape), stringResource(R.string.folded)),
                    Defaults.PREF_BOTTOM_PADDING_SCALE,
                    0f..5f,
                    { },
                    { })
            }

            15 -> {
                val setting = arg as Setting<*>
                // Side padding adds a split variant between the landscape and folded ones, giving
                // three labels. Its range is 0 to 3.
                KeyboardScalePreference(
                    setting.title,
                    setting.key,
                    listOf(stringResource(R.string.landscape), stringResource(R.string.split), stringResource(R.string.folded)),
                    Defaults.PREF_SIDE_PADDING_SCALE,
                    0f..3f,
                    { },
                    { })
            }

            16 -> {
                val setting = arg as Setting<*>
                // A text input whose default is the empty string.
                TextInputPreference(setting, "")
            }

            17 -> {
                val setting = arg as Setting<*>
                val prefs = LocalContext.current.prefs()
                // The description fills the version_text resource with a literal version string.
                // The callback writes the checked state under setting.key, as in branch 0.
                SwitchPreference(
                    setting.title,
                    key = setting.key,
                    default = false,
                    description = stringResource(R.string.version_text, "4.2-karel.1"),
                    onCheckedChange = { checked -> prefs.edit { putBoolean(setting.key, checked) } })
            }

            18 -> {
                val setting = arg as Setting<*>
                SwitchPreference(setting, false)
            }

            19 -> {
                val setting = arg as Setting<*>
                SwitchPreference(setting, false)
            }

            20 -> {
                val setting = arg as Setting<*>
                SwitchPreference(setting, true)
            }

            21 -> {
                // The cast requires a ColumnScope receiver. The two entries are looked up by key
                // in the shared settingsContainer and emitted in this order. A key missing from
                // the container is skipped by the safe call.
                arg as ColumnScope
                SettingsActivity.settingsContainer["text_shortcuts"]?.Preference()
                SettingsActivity.settingsContainer["typo_list"]?.Preference()
            }

            22 -> {
                val setting = arg as Setting<*>
                SwitchPreference(setting, false)
            }

            23 -> {
                val setting = arg as Setting<*>
                SwitchPreference(setting, false)
            }

            24 -> {
                val setting = arg as Setting<*>
                SwitchPreference(setting, true)
            }

            25 -> {
                val setting = arg as Setting<*>
                SwitchPreference(setting, true)
            }

            26 -> {
                val setting = arg as Setting<*>
                SwitchPreference(setting, true)
            }

            27 -> {
                val setting = arg as Setting<*>
                SwitchPreference(setting, false)
            }

            28 -> {
                val setting = arg as Setting<*>
                // An informational row whose click handler does nothing.
                Preference(setting.title, {}, description = setting.description)
            }

            else -> {
                val setting = arg as Setting<*>
                val context = LocalContext.current
                // Classids 29 and above all land here, along with any negative value. The
                // description puts the count stored under "fork_typo_fixed_count" (0 when unset)
                // into the fork_typos_count string, then a newline, then the setting's own
                // description.
                Preference(
                    setting.title,
                    {},
                    description = stringResource(R.string.fork_typos_count, context.prefs().getInt("fork_typo_fixed_count", 0)) + "\n" + setting.description)
            }
        }
        // All composable branches end here, so invoke returns Unit for them.
        return Unit
    }
}
