/*
 * Shows the typo corrections in a searchable settings list and lets the user add, edit, delete or
 * restore them. TypoScreen builds an Overview from the own table, the built-in fixes and the set
 * of reverted typos, then hands it to SearchScreen, which draws each item with TypoRow. The
 * dialogs write their changes straight to storage. Each dismissal bumps a counter, which makes the
 * remembered Overview and count be read again. The lists are sorted case-insensitively by
 * typoOrder.
 */
package helium314.keyboard.settings.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.latin.ForkTypoCorrections
import helium314.keyboard.latin.ForkTypoCorrections.Entry
import helium314.keyboard.latin.ForkTypoCorrections.Overview
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.settings.SearchScreen
import helium314.keyboard.settings.dialogs.ThreeButtonAlertDialog

@Composable
fun TypoScreen(onClickBack: () -> Unit) {
    val context = LocalContext.current
    // Bumped when a dialog closes. As the key of the remember blocks below, it makes them read
    // preferences and tables again, since those values are only read inside those blocks.
    var reloadCounter by remember { mutableIntStateOf(0) }

    val overview = remember(reloadCounter) {
        val reverted = context.prefs().getStringSet("fork_typo_fix_reverted", emptySet())!!
        val own = ForkTypoCorrections.ownTable(context)
        val builtIn = ForkTypoCorrections.builtInFixes(context)
        // Reverted typos are left out of both active lists and listed once in the third. Each
        // takes its own fix if present, else the built-in one, else an empty string. For example,
        // reverted "teh" with own "the" and built-in "tea" gives Entry(teh, the).
        Overview(
            overviewRows(own.filterKeys { it !in reverted }),
            // built-in fixes that also have an own fix are listed as own only
            overviewRows(builtIn.filterKeys { it !in reverted && it !in own }),
            reverted.map { Entry(it, own[it] ?: builtIn[it] ?: "") }.sortedWith(typoOrder)
        )
    }
    // Shown as the header row, and 0 when nothing is stored yet.
    val fixedCount = remember(reloadCounter) {
        context.prefs().getInt("fork_typo_fixed_count", 0)
    }
    // editEntry opens the edit dialog for a tapped active row, and addOpen opens it empty.
    // deleteShown holds the tapped reverted row, whose dialog offers to fix it again.
    var editEntry: Entry? by remember { mutableStateOf(null) }
    var addOpen by remember { mutableStateOf(false) }
    var deleteShown by remember { mutableStateOf<Entry?>(null) }

    SearchScreen(
        onClickBack = onClickBack,
        title = { Text(stringResource(R.string.fork_typos_title)) },
        filteredItems = { term ->
            fun found(entries: List<Entry>) =
                entries.filter { it.typo.contains(term, true) || it.fix.contains(term, true) }
            // the count header, then own and built-in fixes, then reverted fixes marked by a pair
            buildList<Any> {
                // The count header appears only while the search term is blank, so a search shows
                // only matching rows.
                if (term.isBlank()) add(fixedCount)
                addAll(found(overview.own))
                addAll(found(overview.builtIn))
                // Reverted rows are wrapped in a Pair so that itemContent can tell them apart from
                // active rows, which are also Entry.
                found(overview.reverted).forEach { add(it to true) }
            }
        },
        itemContent = { item ->
            when (item) {
                is Int -> Text(stringResource(R.string.fork_typos_liked, item), Modifier.padding(16.dp))
                is Entry -> TypoRow(item) { editEntry = item }
                is Pair<*, *> -> {
                    // Only reverted entries are put in a Pair, so this cast holds.
                    val entry = item.first as Entry
                    TypoRow(entry) { deleteShown = entry }
                }
            }
        }
    )

    if (addOpen || editEntry != null)
        // Dismissing resets both triggers and bumps reloadCounter, so the list shows what the
        // dialog wrote.
        EditTypoDialog(original = editEntry, onDismiss = { addOpen = false; editEntry = null; reloadCounter++ })
    deleteShown?.let {
        val undo = stringResource(R.string.fork_typos_fix_again)
        ThreeButtonAlertDialog(
            onDismissRequest = { deleteShown = null; reloadCounter++ },
            onConfirmed = {
                context.prefs().edit {
                    // Removing the typo from the reverted set makes it an active fix again on the
                    // next reload. The minus builds a new set rather than changing the one that
                    // was read, and a typo that is absent leaves the set as it was.
                    putStringSet("fork_typo_fix_reverted",
                        context.prefs().getStringSet("fork_typo_fix_reverted", emptySet())!! - it.typo)
                }
            },
            title = { Text(it.typo) },
            content = { Text(it.fix) },
            confirmButtonText = undo
        )
    }
    // Sets only addOpen, so editEntry stays null and the dialog opens empty as an add.
    ExtendedFloatingActionButton(
        text = { Text(stringResource(R.string.edit_personal_dictionary_add)) },
        icon = { Icon(painterResource(R.drawable.ic_plus), null) },
        onClick = { addOpen = true },
        modifier = Modifier.wrapContentSize(Alignment.BottomEnd).padding(12.dp).safeDrawingPadding()
    )
}

// quick-edit dialog for a single mapping; [original] is null when adding
@Composable
internal fun EditTypoDialog(original: Entry?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The fields are seeded once from original. The caller drops the dialog from composition when
    // it closes, so each opening starts with fresh values.
    var typo by remember { mutableStateOf(original?.typo ?: "") }
    var fix by remember { mutableStateOf(original?.fix ?: "") }
    // A blank typo is not flagged, so an empty field is not marked red from the start. Saving is
    // gated separately by checkOk, which requires both fields to be non-blank.
    val typoLooksRight = typo.isBlank() || ForkTypoCorrections.isValidTypo(typo)

    fun commit() {
        // The entry is cleaned before it is stored. When editing, the original mapping is deleted
        // first and the new one is appended, so an edit works as a delete followed by an add.
        val entry = ForkTypoCorrections.cleanEntry(Entry(typo, fix))
        if (original != null) ForkTypoCorrections.deleteOwnTypo(context, original)
        ForkTypoCorrections.appendToOwnTypos(context, entry)
    }

    // The neutral delete button gets its text only when editing. Its handler calls onDismiss
    // itself, so the screen reloads the list.
    ThreeButtonAlertDialog(
        onDismissRequest = onDismiss,
        onConfirmed = { commit() },
        title = { Text(original?.typo ?: stringResource(R.string.fork_typos_title)) },
        content = {
            Column {
                TextField(
                    value = typo,
                    onValueChange = { typo = it },
                    label = { Text(stringResource(R.string.edit_personal_dictionary_word)) },
                    isError = !typoLooksRight,
                    singleLine = true
                )
                TextField(
                    value = fix,
                    onValueChange = { fix = it },
                    label = { Text(stringResource(R.string.fork_typos_fix)) },
                    singleLine = true
                )
            }
        },
        checkOk = { typo.isNotBlank() && fix.isNotBlank() },
        confirmButtonText = stringResource(R.string.save),
        neutralButtonText = original?.let { stringResource(R.string.delete) },
        onNeutral = {
            original?.let { ForkTypoCorrections.deleteOwnTypo(context, it) }
            onDismiss()
        }
    )
}

@Composable
private fun TypoRow(entry: Entry, onClick: () -> Unit) {
    // The whole padded row is the tap target, with the typo shown above its fix.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(entry.typo, style = MaterialTheme.typography.bodyLarge)
        Text(entry.fix, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Sorts by lowercased typo, and ties are broken by lowercased fix. For example, Teh→the sorts
 * before teh→then, and Abc sorts before abd.
 */
private val typoOrder = compareBy<Entry> { it.typo.lowercase() }.thenBy { it.fix.lowercase() }

/**
 * Turns a typo-to-fix map into sorted rows, and an empty map gives an empty list.
 */
private fun overviewRows(fixes: Map<String, String>) =
    fixes.map { Entry(it.key, it.value) }.sortedWith(typoOrder)
