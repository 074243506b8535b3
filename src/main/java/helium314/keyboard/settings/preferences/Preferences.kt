/*
 * Draws the settings rows: a base clickable row, and switch, list, text and background image
 * preferences built on it with the dialogs. Each reads its value through observedPrefs, so it
 * redraws when any preference changes, and writes straight to the preferences. The unchecked casts
 * suppressed file-wide belong to the plain forms named with @JvmName. Those forms take a Composer
 * and flags, replace missing callbacks and pass the call to composed.
 */
@file:Suppress("UNCHECKED_CAST")

package helium314.keyboard.settings.preferences

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.settings.Setting
import helium314.keyboard.settings.dialogs.RadioRow
import helium314.keyboard.settings.dialogs.ThreeButtonAlertDialog
import helium314.keyboard.settings.observedPrefs
import helium314.keyboard.settings.screens.composed
import java.io.File

/** A row: [name], the [description] below it and [value] at its end; a tap runs [onClick]. */
@Composable
fun Preference(name: String, onClick: () -> Unit, description: String? = null, value: @Composable RowScope.() -> Unit = {}) {
    // The whole row is the click target, padded 16dp at the sides and 12dp at top and bottom.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes the free width, leaving [value] its own size at the end.
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyLarge)
            description?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
        value()
    }
}

/**
 * Takes the title, key and description from the setting.
 */
@Composable
fun SwitchPreference(setting: Setting<*>, default: Boolean, allowCheckedChange: (Boolean) -> Boolean = { true }, onCheckedChange: (Boolean) -> Unit = {}) =
    SwitchPreference(setting.title, key = setting.key, default = default, description = setting.description,
        allowCheckedChange = allowCheckedChange, onCheckedChange = onCheckedChange)

/** A switch saved under [key]; a change goes through only where [allowCheckedChange] lets it. */
@Composable
fun SwitchPreference(name: String, key: String, default: Boolean, description: String? = null,
                     allowCheckedChange: (Boolean) -> Boolean = { true }, onCheckedChange: (Boolean) -> Unit = {}) {
    val prefs = observedPrefs()
    // Read on each composition, so the switch always shows the saved value.
    val checked = prefs.getBoolean(key, default)
    val change = { value: Boolean ->
        if (allowCheckedChange(value)) {
            prefs.edit { putBoolean(key, value) }
            // Runs only after the save.
            onCheckedChange(value)
        }
    }
    // A tap on the row flips the saved value, just as the switch does.
    Preference(name, { change(!checked) }, description) { Switch(checked, change) }
}

@JvmName("SwitchPreferenceCompiled")
fun SwitchPreference(setting: Setting<Boolean>, default: Boolean, allowCheckedChange: kotlin.jvm.functions.Function1<*, *>?, onCheckedChange: kotlin.jvm.functions.Function1<*, *>?,
                     composer: Composer, changed: Int, defaults: Int) = composed(composer) {
    // Null callbacks become the defaults: allow every change, and do nothing after it.
    SwitchPreference(setting, default, (allowCheckedChange ?: { _: Boolean -> true }) as (Boolean) -> Boolean,
        (onCheckedChange ?: { _: Boolean -> }) as (Boolean) -> Unit)
}

/** A switch for suggestions with emoji, which warns when turned on: there is no emoji dictionary to draw them from. */
@Composable
fun SwitchPreferenceWithEmojiDictWarning(setting: Setting<Boolean>) {
    var warn by remember { mutableStateOf(false) }
    // The lambda is the onCheckedChange callback, so the warning opens after the switch has been
    // turned on and saved; turning it off shows nothing.
    SwitchPreference(setting, false) { if (it) warn = true }
    // The dialog has only a close button, which just hides the warning.
    if (warn) ThreeButtonAlertDialog({ warn = false }, {}, content = { Text(stringResource(R.string.emoji_dictionary_warning)) },
        confirmButtonText = null, cancelButtonText = stringResource(R.string.dialog_close))
}

/**
 * Runs the composable through composed with the given composer.
 */
@JvmName("SwitchPreferenceWithEmojiDictWarningCompiled")
fun SwitchPreferenceWithEmojiDictWarning(setting: Setting<Boolean>, composer: Composer, changed: Int) =
    composed(composer) { SwitchPreferenceWithEmojiDictWarning(setting) }

/** One of [items] (label to value), saved under the setting's key; the row shows the label of the saved one. */
@Composable
fun ListPreference(setting: Setting<*>, items: List<Pair<String, String>>, default: String, description: String? = null, onChanged: (String) -> Unit = {}) {
    val prefs = observedPrefs()
    var shown by remember { mutableStateOf(false) }
    // A saved value not among [items] shows no label below the title.
    val selected = prefs.getString(setting.key, default)
    // A given description replaces the label of the saved choice.
    Preference(setting.title, { shown = true }, description ?: items.firstOrNull { it.second == selected }?.first)
    if (shown) ThreeButtonAlertDialog({ shown = false }, {}, title = { Text(setting.title) }, confirmButtonText = null, content = {
        Column {
            // A pick saves the value, calls onChanged with it and closes the dialog at once.
            for ((label, value) in items) RadioRow(label, value == selected) {
                prefs.edit { putString(setting.key, value) }
                onChanged(value)
                shown = false
            }
        }
    })
}

/**
 * onChanged is cast to a String callback before the call is passed on.
 */
@JvmName("ListPreferenceCompiled")
fun ListPreference(setting: Setting<*>, items: List<Pair<String, String>>, default: String, description: String?, onChanged: kotlin.jvm.functions.Function1<*, *>,
                   composer: Composer, changed: Int, defaults: Int) =
    composed(composer) { ListPreference(setting, items, default, description, onChanged as (String) -> Unit) }

/** A text saved under the setting's key. */
@Composable
fun TextInputPreference(setting: Setting<*>, default: String) {
    val prefs = observedPrefs()
    var shown by remember { mutableStateOf(false) }
    // An empty saved text shows no line below the title.
    Preference(setting.title, { shown = true }, prefs.getString(setting.key, default)!!.ifEmpty { null })
    if (shown) {
        // Remembered inside the if, so the field restarts from the saved text each time the dialog
        // opens, and edits are dropped on cancel.
        var text by remember { mutableStateOf(prefs.getString(setting.key, default)!!) }
        // Only the confirm button saves.
        ThreeButtonAlertDialog({ shown = false }, { prefs.edit { putString(setting.key, text) } }, title = { Text(setting.title) },
            content = { TextField(text, { text = it }, singleLine = true) })
    }
}

/** A picture from the system picker, kept as a file named after the setting's key (and "_landscape"); it can be deleted. */
@Composable
fun BackgroundImagePref(setting: Setting<*>, isLandscape: Boolean) {
    val context = LocalContext.current
    // Portrait and landscape keep separate files: the key alone, or the key plus "_landscape".
    val file = File(context.filesDir, setting.key + if (isLandscape) "_landscape" else "")
    // Starts from whether the file exists at the first composition.
    var set by remember { mutableStateOf(file.exists()) }
    var shown by remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val input = uri?.let { context.contentResolver.openInputStream(it) } ?: return@rememberLauncherForActivityResult
        // Overwrites any earlier picture; both streams close after the copy.
        input.use { file.outputStream().use { out -> it.copyTo(out) } }
        set = true
    }
    Preference(setting.title, { shown = true }, stringResource(if (set) R.string.background_image_set else R.string.background_image_none))
    // Confirm launches the picker and closes the dialog through ThreeButtonAlertDialog; the
    // picture arrives later in the picker callback. Delete appears only while a picture is set,
    // and it closes the dialog itself, since neutral does not.
    if (shown) ThreeButtonAlertDialog({ shown = false }, { picker.launch("image/*") }, title = { Text(setting.title) },
        confirmButtonText = stringResource(R.string.background_image_pick),
        neutralButtonText = if (set) stringResource(R.string.delete) else null,
        onNeutral = { file.delete(); set = false; shown = false })
}
