/*
 * Walks the typo list screen through adding, editing, searching, re-enabling a reverted fix and
 * deleting, checking each step against the stored table and the reverted set in preferences.
 */
package helium314.keyboard.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.edit
import helium314.keyboard.latin.ForkTypoCorrections
import helium314.keyboard.latin.utils.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypoScreenTest {
    @get:Rule val rule = createAndroidComposeRule<SettingsActivity>()

    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().performClick()
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Read again on each use, so every check sees the table as last saved.
     */
    private val own get() = ForkTypoCorrections.ownTable(rule.activity)

    @Test fun typoListAddsEditsDeletesReEnablesAndSearches() {
        val prefs = rule.activity.prefs()
        // The reverted set is filled before the screen opens, so "dont" shows in the list as a
        // reverted fix.
        prefs.edit { putStringSet("fork_typo_fix_reverted", setOf("dont")) }
        rule.runOnUiThread { rule.activity.open("typo_list") }
        // Searched with useUnmergedTree, so text inside a merged node is still found.
        rule.onNodeWithText("Přidat", useUnmergedTree = true).performClick()
        field("Slovo").performTextInput("tpyo")
        field("Oprava").performTextInput("typo")
        click("Uložit")
        assertEquals("typo", own["tpyo"])
        // Tapping an entry opens it for editing.
        click("tpyo")
        field("Oprava").performTextReplacement("type")
        click("Uložit")
        assertEquals("type", own["tpyo"])
        // the search finds the reverted fix by its typo and hides the others
        rule.onNode(hasSetTextAction()).performTextInput("dont")
        rule.onNodeWithText("tpyo").assertDoesNotExist()
        click("dont")
        click("Znovu opravovat")
        // Re-enabling removes "dont", leaving the set empty rather than absent.
        assertEquals(emptySet<String>(), prefs.getStringSet("fork_typo_fix_reverted", null))
        rule.onNode(hasSetTextAction()).performTextClearance()
        // With the search cleared, "tpyo" is listed again.
        click("tpyo")
        click("Smazat")
        assertFalse("tpyo" in own)
    }
}
