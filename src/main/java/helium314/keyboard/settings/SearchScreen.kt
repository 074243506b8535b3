/*
 * Provides a generic settings screen with a back button, a title and a filter field over a lazy
 * list. The typed term survives configuration changes. On each recomposition, filteredItems is
 * called again with the current term, and each result is drawn by itemContent.
 */
package helium314.keyboard.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cz.adamhorak.klavesnice.verejna.R

/** A screen with a back button, [title] and a search field above the items [filteredItems] gives for the typed term. */
@Composable
fun <T : Any> SearchScreen(onClickBack: () -> Unit, title: @Composable () -> Unit, filteredItems: (String) -> List<T>, itemContent: @Composable (T) -> Unit) {
    // rememberSaveable keeps the term across rotation and recreation of the activity's saved
    // state.
    var term by rememberSaveable { mutableStateOf("") }
    // safeDrawingPadding keeps the content clear of system bars and cutouts.
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClickBack) { Text("← " + stringResource(R.string.settings_back)) }
            ProvideTextStyle(MaterialTheme.typography.titleLarge) { title() }
        }
        TextField(term, { term = it }, Modifier.fillMaxWidth().padding(8.dp), placeholder = { Text(stringResource(R.string.settings_search)) }, singleLine = true)
        LazyColumn(Modifier.fillMaxWidth()) {
            // The items have no keys, so their list positions identify them.
            items(filteredItems(term)) { itemContent(it) }
        }
    }
}
