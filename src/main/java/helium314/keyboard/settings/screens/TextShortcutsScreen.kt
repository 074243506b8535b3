/*
 * Lists the text shortcut groups read from TextShortcuts and the app's own phrases, each with
 * delete buttons, and adds new entries through one dialog. Both lists are remembered against the
 * reload counter, and each write bumps it so they are read again. The adding state picks the
 * dialog's mode: a group's shortcut adds a phrase to that group, an empty string asks for a new
 * shortcut as well, and APP adds an app phrase; null keeps the dialog closed.
 */
package helium314.keyboard.settings.screens

import android.provider.UserDictionary
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.latin.utils.TextShortcuts
import helium314.keyboard.settings.SearchScreen
import helium314.keyboard.settings.dialogs.ThreeButtonAlertDialog

/**
 * The value of adding that selects the app phrase path in the dialog's confirm and title.
 */
private const val APP = "\u0000app"

/** The text shortcuts (user dictionary words with a shortcut) by group, and the app's own phrases. */
@Composable
fun TextShortcutsScreen(onClickBack: () -> Unit) {
    val context = LocalContext.current
    var reload by remember { mutableIntStateOf(0) }
    val groups = remember(reload) { TextShortcuts.all(context) }
    val appPhrases = remember(reload) { TextShortcuts.appPhrases(context) }
    // the shortcut a phrase is added to: "" for a new shortcut, APP for an app phrase, null while not adding
    var adding by remember { mutableStateOf<String?>(null) }
    @Suppress("UNCHECKED_CAST")
    fun label(row: Int) = ToolbarScreenLambda(row) as @Composable RowScope.() -> Unit

    // A blank term prepends the Unit item that is drawn as the add buttons, so they show only
    // while not searching; a group matches by its title or by any of its phrases.
    SearchScreen(onClickBack, { Text(stringResource(R.string.screen_text_shortcuts)) }, { term ->
        (if (term.isBlank()) listOf<Any>(Unit) else emptyList()) +
            groups.filter { g -> g.title.contains(term, true) || g.phrases.any { it.text.contains(term, true) } } +
            appPhrases.filter { it.contains(term, true) }
    }) { item ->
        when (item) {
            is TextShortcuts.Group -> Column(Modifier.padding(16.dp, 8.dp)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                for (phrase in item.phrases) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(phrase.text, Modifier.weight(1f))
                    TextButton({ TextShortcuts.deletePhrase(context, phrase.id); reload++ }) { Text(stringResource(R.string.delete)) }
                }
                // Only a group with a shortcut offers this; its shortcut goes into adding, so the
                // dialog asks for the phrase alone.
                if (item.hasShortcut) TextButton({ adding = item.shortcut }, content = label(26))
            }
            is String -> Row(Modifier.padding(16.dp, 0.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.fork_app_phrases) + ": " + item, Modifier.weight(1f))
                // List minus drops only the first equal entry, so a phrase saved twice needs two
                // deletes; the rest is saved as a new list.
                TextButton({ TextShortcuts.saveAppPhrases(context, ArrayList(appPhrases - item)); reload++ }) { Text(stringResource(R.string.delete)) }
            }
            else -> Row(Modifier.padding(8.dp)) {
                Button({ adding = "" }, content = label(25))
                Button({ adding = APP }, Modifier.padding(start = 8.dp)) { Text(stringResource(R.string.fork_app_phrase_add)) }
            }
        }
    }

    // The remembered fields below come after this return, so they leave composition while the
    // dialog is closed and start empty each time it opens.
    val shortcut = adding ?: return
    var typed by remember { mutableStateOf("") }
    var phrase by remember { mutableStateOf("") }
    ThreeButtonAlertDialog(
        onDismissRequest = { adding = null; reload++ },
        onConfirmed = {
            if (shortcut == APP) TextShortcuts.saveAppPhrases(context, ArrayList(appPhrases + phrase.trim()))
            else {
                // The word is the phrase and the shortcut is the group's or the typed one, both
                // trimmed; a null locale files the word under all locales. Example: adding to
                // group "brb" with phrase " be right back " stores "be right back" under "brb".
                UserDictionary.Words.addWord(context, phrase.trim(), 250, shortcut.ifEmpty { typed.trim() }, null)
                TextShortcuts.cache = null
            }
        },
        title = { Text(if (shortcut == APP) stringResource(R.string.fork_app_phrase_add) else shortcut.ifEmpty { stringResource(R.string.fork_shortcuts_add) }) },
        content = {
            Column {
                // The shortcut field appears only for a new shortcut; checkOk then also requires
                // it to be non-blank, along with a non-blank phrase in every mode.
                if (shortcut.isEmpty()) TextField(typed, { typed = it }, label = { Text(stringResource(R.string.fork_shortcut)) }, singleLine = true)
                TextField(phrase, { phrase = it }, label = { Text(stringResource(R.string.fork_phrase)) })
            }
        },
        checkOk = { phrase.isNotBlank() && (shortcut.isNotEmpty() || typed.isNotBlank()) },
        confirmButtonText = stringResource(R.string.save),
    )
}
