/*
 * Shared dialog building blocks for the settings screens: a three-button alert dialog, a radio row
 * and a colour theme picker built from both. The picker reads its value through observedPrefs and
 * writes on each tap, so the marked row follows the saved theme while the dialog stays open.
 */
package helium314.keyboard.settings.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.edit
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.latin.common.Colors
import helium314.keyboard.latin.utils.getStringResourceOrName
import helium314.keyboard.settings.Setting
import helium314.keyboard.settings.observedPrefs

/**
 * A dialog with up to three buttons: confirm (runs [onConfirmed], allowed while [checkOk]; none without a text),
 * cancel and neutral (runs [onNeutral] only). Confirm and cancel close it through [onDismissRequest].
 */
@Composable
fun ThreeButtonAlertDialog(
    onDismissRequest: () -> Unit,
    onConfirmed: () -> Unit,
    title: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
    checkOk: () -> Boolean = { true },
    confirmButtonText: String? = stringResource(R.string.dialog_ok),
    cancelButtonText: String = stringResource(R.string.dialog_cancel),
    neutralButtonText: String? = null,
    onNeutral: () -> Unit = {},
) {
    // All buttons sit in one Row in the confirm slot, in the order neutral, cancel, confirm. A tap
    // outside the dialog or back also calls onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Row {
                // Neutral does not dismiss, so its caller must close the dialog itself where
                // needed.
                neutralButtonText?.let { TextButton(onNeutral) { Text(it) } }
                TextButton(onDismissRequest) { Text(cancelButtonText) }
                // onConfirmed runs before the dismiss. checkOk is evaluated on every
                // recomposition, so the button follows any state the content changes.
                confirmButtonText?.let { TextButton({ onConfirmed(); onDismissRequest() }, enabled = checkOk()) { Text(it) } }
            }
        },
        title = title,
        text = content,
    )
}

/** One choice of a list, marked while [selected]. */
@Composable
fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        // The button has no click handler of its own, so the row's clickable receives each tap
        // exactly once.
        RadioButton(selected, null)
        Text(label)
    }
}

/** The themes [Colors] knows; the one picked is saved under the setting's key ([default] while none is). */
@Composable
fun ColorThemePickerDialog(onDismissRequest: () -> Unit, setting: Setting<*>, closeOnPick: Boolean, default: String) {
    val context = LocalContext.current
    val prefs = observedPrefs()
    val current = prefs.getString(setting.key, default)
    // With no confirm button and an empty onConfirmed, choices take effect on tap, and the cancel
    // button reads as close.
    ThreeButtonAlertDialog(onDismissRequest, {}, title = { Text(setting.title) }, confirmButtonText = null,
        cancelButtonText = stringResource(R.string.dialog_close), content = {
            Column {
                // Each label comes from a "theme_name_" string where one exists, else from the
                // theme's own name.
                for (theme in Colors.themes) RadioRow(getStringResourceOrName(theme, "theme_name_", context), theme == current) {
                    prefs.edit { putString(setting.key, theme) }
                    // Without closeOnPick the dialog stays open, and the mark moves to the new
                    // theme on the next recomposition.
                    if (closeOnPick) onDismissRequest()
                }
            }
        })
}
