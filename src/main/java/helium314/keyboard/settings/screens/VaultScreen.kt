/*
 * Shows the vault: its entries from a VaultStore snapshot filtered by a search term, the
 * never-lists of hosts and apps, and the import of a CSV export. The screen's state sits in
 * remembered MutableState<Any?> cells that are handed to VaultScreenCallbacks,
 * VaultScreenEntryAction and VaultScreenStoreAction and cast back where read. version is bumped
 * after each change to the store so that snapshot runs again. An import goes from the file picker
 * to the unlock, then to parsing and saving off the main thread, and ends in a result dialog that
 * offers to delete the file; csvRows splits the text into records and maps the header's column
 * names onto ImportRow fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package helium314.keyboard.settings.screens

import android.app.Activity
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.latin.utils.getActivity
import helium314.keyboard.settings.dialogs.ThreeButtonAlertDialog
import helium314.keyboard.vault.EntryMeta
import helium314.keyboard.vault.ImportRow
import helium314.keyboard.vault.VaultAuth
import helium314.keyboard.vault.VaultException
import helium314.keyboard.vault.VaultImport
import helium314.keyboard.vault.VaultMeta
import helium314.keyboard.vault.VaultStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The vault: its entries (search, view, selection and deletion), the never-lists, and the import of a CSV export. */
@Composable
fun VaultScreen(onClickBack: () -> Unit) {
    val context = LocalContext.current
    // An Activity is required here, because VaultAuth.await and the entry dialog need it for the
    // unlock.
    val activity = context.getActivity()!!
    val store = remember { VaultStore.get(context) }
    val scope = rememberCoroutineScope()
    val version = remember { mutableIntStateOf(0) }
    // These are typed Any? so the callback classes can hold them; the reads cast them back to
    // String and Set<String>, or compare them with true.
    val query = remember { mutableStateOf<Any?>("") }
    val viewing = remember { mutableStateOf<Any?>(null) }
    val selection = remember { mutableStateOf<Any?>(emptySet<String>()) }
    val selecting = remember { mutableStateOf<Any?>(false) }
    val deleting = remember { mutableStateOf<Any?>(false) }
    var imported by remember { mutableStateOf<Pair<VaultImport, Uri>?>(null) }
    // Runs again whenever version changes; a snapshot that throws VaultException shows an empty
    // vault instead of failing the screen.
    val meta = remember(version.intValue) { try { store.snapshot() } catch (_: VaultException) { VaultMeta() } }
    val term = query.value as String
    val selected = selection.value as Set<String>
    // OpenDocument gives null when the picker is cancelled, and the Uri check skips that case.
    val open = rememberLauncherForActivityResult(OpenCsvWithDelete(0)) { uri ->
        if (uri is Uri) scope.launch {
            // adding entries needs the key, which needs the unlock
            if (!VaultStore.isSupported() || !VaultAuth.await(activity)) return@launch
            // Reading the file and saving every row run on the IO dispatcher; any exception in
            // either shows one toast.
            try {
                // Pairing the result with the file's Uri opens the result dialog further down,
                // which can delete that file.
                imported = withContext(Dispatchers.IO) {
                    // The whole file is read into memory and decoded with the default charset.
                    importCsv(store, context.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
                } to uri
            } catch (_: Exception) {
                Toast.makeText(context, R.string.vault_import_failed, Toast.LENGTH_LONG).show()
            }
            // Bumped even after a failure: rows are added one by one, so some may already be saved
            // when an exception stops the loop.
            version.intValue++
        }
    }

    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClickBack) { Text("← " + stringResource(R.string.settings_back)) }
            Text(stringResource(R.string.fork_vault_title), style = MaterialTheme.typography.titleLarge)
        }
        TextField(term, { VaultScreenCallbacks(0, query)(it) }, Modifier.fillMaxWidth().padding(8.dp),
            placeholder = { Text(stringResource(R.string.settings_search)) }, singleLine = true)
        Row(Modifier.padding(horizontal = 8.dp)) {
            // Selection mode swaps Import and Select for Delete and Done.
            if (selecting.value == true) {
                // Enabled only with at least one entry selected; it raises the deleting flag,
                // which shows the confirmation dialog below.
                Button({ VaultScreenCallbacks(8, deleting)(true) }, enabled = selected.isNotEmpty()) {
                    Text(stringResource(R.string.vault_delete_selected, selected.size))
                }
                // Done clears the selection before leaving selection mode, so the next selection
                // starts empty.
                TextButton({ selection.value = emptySet<String>(); VaultScreenCallbacks(7, selecting)(false) }) { Text(stringResource(R.string.vault_done)) }
            } else {
                Button({ open.launch(arrayOf("text/*", "application/csv")) }) { Text(stringResource(R.string.vault_import)) }
                TextButton({ VaultScreenCallbacks(7, selecting)(true) }) { Text(stringResource(R.string.vault_select)) }
            }
        }
        LazyColumn(Modifier.fillMaxWidth()) {
            // An entry matches when the term occurs, ignoring case, in its title, its username, a
            // host or an app package; the empty term matches every entry.
            val entries = meta.entries.filter { e -> (listOf(e.title, e.username) + e.hosts + e.packages.keys).any { it.contains(term, true) } }
            // Sorted by lower-cased title, so "bank" and "Bank" sort together.
            items(entries.sortedBy { it.title.lowercase() }) { e ->
                Row(Modifier.fillMaxWidth().clickable {
                    (if (selecting.value == true) VaultScreenEntryAction(e.id, selection, 2) else VaultScreenEntryAction(e, viewing, 0))()
                }.padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox has no handler of its own; the row's click does the toggling.
                    if (selecting.value == true) Checkbox(e.id in selected, null)
                    Column {
                        Text(e.title, style = MaterialTheme.typography.bodyLarge)
                        // Empty parts are dropped so no stray separators show. Example: username
                        // "" with one host "h1" shows just "h1".
                        Text((listOf(e.username) + e.hosts + e.packages.keys).filter { it.isNotEmpty() }.joinToString(" · "),
                            style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            // Hosts come first, then apps; each list is filtered by the same term and sorted, and
            // a list with nothing to show gets no heading.
            for ((isHost, names) in listOf(true to meta.neverHosts, false to meta.neverPackages)) {
                val shown = names.filter { it.contains(term, true) }.sorted()
                if (shown.isEmpty()) continue
                item {
                    Text(stringResource(if (isHost) R.string.vault_never_hosts else R.string.vault_never_apps),
                        Modifier.padding(16.dp, 8.dp), style = MaterialTheme.typography.titleMedium)
                }
                items(shown) { name ->
                    val remove = VaultScreenStoreAction(this as LazyItemScopeImpl, isHost, store, name, version)
                    Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(name, Modifier.weight(1f))
                        TextButton({ remove() }) { Text(stringResource(R.string.vault_remove)) }
                    }
                }
            }
        }
    }

    (viewing.value as EntryMeta?)?.let { EntryDialog(it, store, activity) { viewing.value = null } }
    // Dismissing only lowers the flag; confirming deletes the selected ids, then leaves selection
    // mode and bumps version to reload the list.
    if (deleting.value == true) ThreeButtonAlertDialog({ VaultScreenCallbacks(8, deleting)(false) }, {
        store.delete(selected)
        selection.value = emptySet<String>()
        selecting.value = false
        version.intValue++
    }, content = { Text(stringResource(R.string.vault_delete_selected, selected.size) + "?") }, confirmButtonText = stringResource(R.string.delete))
    // Confirm deletes the exported file through the documents provider, and cancel keeps it; a
    // false result or an exception shows a toast.
    imported?.let { (import, uri) ->
        ThreeButtonAlertDialog({ imported = null }, {
            // the export holds the passwords in plain text
            if (runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }.getOrNull() != true)
                Toast.makeText(context, R.string.vault_delete_csv_failed, Toast.LENGTH_LONG).show()
        }, title = { Text(stringResource(R.string.vault_import)) },
            content = { Text(stringResource(R.string.vault_import_result, import.imported, import.alreadySaved, import.skipped)) },
            confirmButtonText = stringResource(R.string.vault_delete_csv), cancelButtonText = stringResource(R.string.vault_keep_csv))
    }
}

/** One entry: its username, sites and apps; its password and note once the vault is unlocked. */
@Composable
private fun EntryDialog(e: EntryMeta, store: VaultStore, activity: Activity, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on the entry, so a different entry opens with the password hidden.
    var secret by remember(e) { mutableStateOf<Pair<String, String>?>(null) }
    // Only a close button shows, plus a show-password button while the secret is hidden. That
    // button unlocks first and then reads the password and note from the store; if the read fails,
    // secret stays null and the button remains.
    ThreeButtonAlertDialog(onDismiss, {}, title = { Text(e.title) }, content = {
        Column {
            Text(stringResource(R.string.vault_user, e.username))
            if (e.hosts.isNotEmpty()) Text(stringResource(R.string.vault_hosts, e.hosts.joinToString()))
            if (e.packages.isNotEmpty()) Text(stringResource(R.string.vault_apps, e.packages.keys.joinToString()))
            secret?.let { (password, note) ->
                Text(stringResource(R.string.vault_password, password))
                if (note.isNotEmpty()) Text(stringResource(R.string.vault_note, note))
            }
        }
    }, confirmButtonText = null, cancelButtonText = stringResource(R.string.dialog_close),
        neutralButtonText = if (secret == null) stringResource(R.string.vault_show_password) else null,
        onNeutral = { scope.launch { if (VaultStore.isSupported() && VaultAuth.await(activity)) secret = runCatching { store.secret(e.id) }.getOrNull() } })
}

/** Saves the logins of a CSV export into [store] one by one, counting the new ones and those already saved. */
internal fun importCsv(store: VaultStore, text: String): VaultImport {
    // store.add tells new rows from ones already saved. Example: three rows with passwords, one of
    // them already in the store, give imported 2 and alreadySaved 1, with skipped taken from
    // csvRows.
    val (rows, skipped) = csvRows(text)
    return VaultImport(store, rows, skipped).apply {
        while (pos < total) {
            if (store.add(items[pos])) imported++ else alreadySaved++
            pos++
        }
    }
}

/**
 * The rows of a CSV export (quoted as RFC 4180) by the column names of its header line, as the common password
 * managers and browsers name them; second: the rows skipped for having no password (notes, cards).
 */
private fun csvRows(text: String): Pair<List<ImportRow>, Int> {
    val records = ArrayList<List<String>>()
    var record = ArrayList<String>()
    val field = StringBuilder()
    var quoted = false
    // The leading U+FEFF is removed so the first header name still matches. The extra newline
    // flushes the last record when the text has no final line break, and it keeps the quote
    // lookahead in bounds.
    val s = text.removePrefix("\uFEFF") + "\n"
    var i = 0
    while (i < s.length) {
        val c = s[i++]
        when {
            // Inside quotes, commas and line breaks are kept; a doubled quote adds one quote and a
            // single one ends quoting. Example: "a,""b""" gives the field a,"b".
            quoted -> if (c != '"') field.append(c) else if (s[i] == '"') field.append(s[i++]) else quoted = false
            // A quote outside quoting starts it anywhere in a field, not only at the field's
            // start.
            c == '"' -> quoted = true
            c == ',' -> { record.add(field.toString()); field.clear() }
            c == '\r' || c == '\n' -> {
                // CRLF counts as one break, and a lone CR or LF also ends the record.
                if (c == '\r' && s.getOrNull(i) == '\n') i++
                record.add(field.toString()); field.clear()
                // Records made only of blank fields, such as empty lines, are dropped, so they
                // never become the header or a row.
                if (record.any { it.isNotBlank() }) records.add(record)
                record = ArrayList()
            }
            else -> field.append(c)
        }
    }
    // With no records there is no header, so nothing is imported or skipped.
    val header = records.firstOrNull()?.map { it.trim().lowercase() } ?: return emptyList<ImportRow>() to 0
    // Indices come in the order of the names given, so an earlier name wins. Example: header
    // "name,email,username,password" gives user [2, 1], meaning the username column and then
    // email.
    fun columns(vararg names: String) = names.map { header.indexOf(it) }.filter { it >= 0 }
    val title = columns("title", "name")
    val url = columns("url", "login_uri", "website", "uri")
    val user = columns("username", "login_username", "email")
    val password = columns("password", "login_password")
    val note = columns("note", "notes", "extra", "comments")
    // Takes the first listed column whose cell is not blank; a short row has no cell there and
    // moves on to the next column, and with none left the field is empty.
    fun List<String>.pick(at: List<Int>) = at.firstNotNullOfOrNull { getOrNull(it)?.takeIf(String::isNotBlank) }.orEmpty()
    val rows = records.drop(1).map { ImportRow(it.pick(title), it.pick(url), it.pick(user), it.pick(password), it.pick(note)) }
    // A row without a password is skipped and counted; one with a password but no title or site is
    // still imported.
    return rows.filter { it.password.isNotEmpty() } to rows.count { it.password.isEmpty() }
}
