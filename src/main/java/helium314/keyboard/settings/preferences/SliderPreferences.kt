/*
 * Two settings rows that each open a dialog of sliders over float preferences. A row shows the
 * saved value, or the default, as its summary. Tapping the row sets a remembered flag, and that
 * flag composes a ThreeButtonAlertDialog whose sliders change only local state. The values reach
 * the preferences only through the dialog's confirm callback. The overload that takes a Composer
 * forwards to the plain SliderPreference through composed, and KeyboardScalePreference keeps one
 * slider per key (the base key plus one suffixed key per variant) and writes them all together.
 */
package helium314.keyboard.settings.preferences

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.core.content.edit
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.settings.dialogs.ThreeButtonAlertDialog
import helium314.keyboard.settings.observedPrefs
import helium314.keyboard.settings.screens.DebugScreenLambda4
import helium314.keyboard.settings.screens.composed

/** A number in [range] saved under [key]; [description] turns a value into the text shown for it. */
@Composable
fun SliderPreference(name: String, key: String, description: @Composable (Float) -> String, default: Float, range: ClosedFloatingPointRange<Float>) {
    val prefs = observedPrefs()
    var shown by remember { mutableStateOf(false) }
    val value = prefs.getFloat(key, default)
    Preference(name, { shown = true }, description(value))
    if (shown) {
        // Remembered inside the shown branch, so it is forgotten when the dialog closes and starts
        // again from the saved value on the next opening; a cancelled change is never kept.
        var picked by remember { mutableFloatStateOf(value) }
        ThreeButtonAlertDialog({ shown = false }, { prefs.edit { putFloat(key, picked) } }, title = { Text(name) }, content = {
            Column {
                Text(description(picked))
                Slider(picked, { picked = it }, valueRange = range)
            }
        })
    }
}

@Suppress("UNCHECKED_CAST")
@JvmName("SliderPreferenceCompiled")
fun SliderPreference(name: String, modifier: Any?, key: String, description: kotlin.jvm.functions.Function3<*, *, *, *>, default: Float, range: ClosedFloatingPointRange<Float>,
                     steps: Any?, onValueChanged: Any?, onConfirmed: Any?, composer: Composer, changed: Int, defaults: Int) =
    composed(composer) { SliderPreference(name, key, description as @Composable (Float) -> String, default, range) }

/**
 * A keyboard scale in [range] saved under [key], with one more slider for each of the [variants] (landscape, split,
 * folded), saved under the key with the variant's suffix; the values show as percent.
 */
@Composable
fun KeyboardScalePreference(title: String, key: String, variants: List<String>, default: Float, range: ClosedFloatingPointRange<Float>,
                            onValueChanged: (Float) -> Unit = {}, onConfirmed: (Float) -> Unit = {}) {
    val prefs = observedPrefs()
    var shown by remember { mutableStateOf(false) }
    val percent = DebugScreenLambda4(6)
    Preference(title, { shown = true }, percent(prefs.getFloat(key, default)) as String)
    // Returning here keeps the string lookups and the remembered slider values below out of
    // composition while the dialog is closed, so each opening reads the saved values afresh.
    if (!shown) return
    // Variants are matched by their shown label. Example: key "scale" with variants [the landscape
    // label] gives keys ["scale", "scale_landscape"] and labels [default label, landscape label],
    // index for index.
    val suffixes = mapOf(stringResource(R.string.landscape) to "_landscape", stringResource(R.string.split) to "_split",
        stringResource(R.string.folded) to "_folded")
    val keys = listOf(key) + variants.map { key + suffixes[it] }
    val labels = listOf(stringResource(R.string.button_default)) + variants
    // A variant with no saved value starts from the base key's value, then from the default.
    // Example: base saved at 1.2 and landscape unset, so both sliders start at 1.2.
    val values = remember { keys.map { mutableFloatStateOf(prefs.getFloat(it, prefs.getFloat(key, default))) } }
    ThreeButtonAlertDialog({ shown = false }, {
        // Every key is written, including untouched ones, so a variant that only showed the base
        // value is saved as its own value from then on.
        prefs.edit { keys.forEachIndexed { i, k -> putFloat(k, values[i].floatValue) } }
        onConfirmed(values[0].floatValue)
    }, title = { Text(title) }, content = {
        Column {
            labels.forEachIndexed { i, label ->
                Text("$label: " + percent(values[i].floatValue))
                // onValueChanged fires on every move of any slider, the variants' included, while
                // onConfirmed gets only the base value.
                Slider(values[i].floatValue, { values[i].floatValue = it; onValueChanged(it) }, valueRange = range)
            }
        }
    })
}
