/*
 * Drives the vault screen of SettingsActivity through Compose test nodes under Robolectric and
 * checks each outcome both on screen and in VaultStore. Each test opens the screen with open and
 * acts by visible text with click. Where the screen asks for the biometric prompt, unlock answers
 * it. Because store is fetched again on every access, the checks always see the current state. The
 * first test feeds a CSV file through the document picker; the second adds entries and never-list
 * names directly, then searches, views, selects and deletes them.
 */
package helium314.keyboard.settings

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import helium314.keyboard.FilesProvider
import helium314.keyboard.stubs.AndroidKeyStoreStandIn
import helium314.keyboard.vault.NewEntry
import helium314.keyboard.vault.VaultStore
import helium314.keyboard.vault.`VaultStore$$ExternalSyntheticLambda16`
import helium314.keyboard.vault.`VaultStore$$ExternalSyntheticLambda17`
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VaultScreenTest {
    /**
     * The rule creates SettingsActivity before each test, so rule.activity is already there for
     * setUp and for store.
     */
    @get:Rule val rule = createAndroidComposeRule<SettingsActivity>()
    private val store get() = VaultStore.get(rule.activity)

    /**
     * AndroidKeyStoreStandIn.install runs before every test, ahead of any VaultStore access.
     */
    @Before fun setUp() = AndroidKeyStoreStandIn.install()

    private fun open() {
        // open("vault") acts on the activity, so it runs on the UI thread; the idle wait after it
        // lets the screen compose before any node is looked up.
        rule.runOnUiThread { rule.activity.open("vault") }
        rule.waitForIdle()
    }

    /**
     * Matching is on the exact text, not a part of it, and where several nodes carry that text
     * only the last one in the tree is clicked.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    /** Stand-in for the user at the biometric prompt (Robolectric's ShadowBiometricPrompt holds it): unlocks. */
    private fun unlock() {
        // The first wait lets the screen reach its prompt before the session is answered, and the
        // second lets the success callback update the screen.
        rule.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForIdle()
    }

    // an exported file's logins become entries after the unlock; the counts are shown and the file can go
    @Test fun csvImportSavesTheLoginsAndDeletesTheFile() {
        // Registers FilesProvider under its authority so that the document URI built below
        // resolves inside Robolectric.
        Robolectric.setupContentProvider(FilesProvider::class.java, FilesProvider.AUTHORITY)
        val csv = File(rule.activity.cacheDir, "hesla.csv").apply {
            writeText("\uFEFFfolder,favorite,type,name,notes,fields,reprompt,login_uri,login_username,login_password,login_totp\r\n" +
                ",,login,Example,\"PIN 12, \"\"staré\"\"\",,0,https://www.example.com/login,eva,h1,\r\n" +
                ",,login,Banka,,,0,android://AbC==@com.example.app,jana,h2,\r\n" +
                ",,login,,,,0,https://shop.cz/,ivo,h3,\r\n" +
                ",,login,Example,\"PIN 12, \"\"staré\"\"\",,0,https://www.example.com/login,eva,h1,\r\n" +
                ",,note,Jen poznámka,text,,0,,,,\r\n")
        }
        // Keyed by the same document id that the URI passed back below uses.
        FilesProvider.files["hesla.csv"] = csv
        open()
        click("Importovat CSV")
        val shadow = shadowOf(rule.activity)
        // The click on Importovat CSV must have started an activity for result; it is taken here,
        // and receiveResult answers it as if hesla.csv had been picked.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildDocumentUri(FilesProvider.AUTHORITY, "hesla.csv")))
        unlock()
        // The import result shows up later than the idle wait, so the test polls for up to 5000 ms
        // for text containing Importováno.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Importováno", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Importováno: 3, již uloženo: 1, přeskočeno: 1.", substring = true).assertExists()
        click("Smazat soubor")
        assertFalse(csv.exists())

        val entries = store.snapshot().entries
        assertEquals(listOf(
            listOf("Example", "eva", listOf("example.com"), emptyMap<String, String?>()),
            listOf("Banka", "jana", emptyList<String>(), mapOf("com.example.app" to null)),
            listOf("shop.cz", "ivo", listOf("shop.cz"), emptyMap<String, String?>()),
        ), entries.map { listOf(it.title, it.username, it.hosts, it.packages) })
        // The secret pairs the password with the note, whose comma survives and whose doubled
        // quotes collapse to one.
        assertEquals("h1" to "PIN 12, \"staré\"", store.secret(entries[0].id))
        rule.onNodeWithText("jana · com.example.app").assertExists()
    }

    // entries listed and searched, one shown with its password after the unlock, the selected deleted,
    // never-listed names removed
    @Test fun screenListsSearchesShowsDeletesAndClearsTheNeverLists() {
        // These adds bypass the screen; Banka has only a package, so its list line reads "jana ·
        // com.example.bank".
        store.add(NewEntry("Banka", "jana", "tajne1", "", emptyList(), mapOf("com.example.bank" to null)))
        store.add(NewEntry("Example", "eva", "heslo", "poznámka", listOf("example.com"), emptyMap()))
        store.add(NewEntry("Obchod", "ivo", "x", "", listOf("shop.cz"), emptyMap()))
        for ((list, name) in listOf(0 to "spam.cz", 1 to "com.example.game"))
            // Puts one name on list 0 and one on list 1; these are the two names removed with
            // Odebrat at the end of the test.
            store.withLock(`VaultStore$$ExternalSyntheticLambda17`(0, store, `VaultStore$$ExternalSyntheticLambda16`(list, name, true)))
        open()
        rule.onNodeWithText("jana · com.example.bank").assertExists()
        rule.onNodeWithText("ivo · shop.cz").assertExists()

        // The query is upper case and only the host example.com contains it, so the search ignores
        // case and looks at hosts.
        rule.onNode(hasSetTextAction()).performTextInput("EXAMPLE.COM")
        rule.onNodeWithText("Banka").assertDoesNotExist()
        click("Example")
        rule.onNodeWithText("Weby: example.com").assertExists()
        // The password is shown only after the unlock that follows.
        click("Zobrazit heslo")
        unlock()
        rule.onNodeWithText("Heslo: heslo").assertExists()
        rule.onNodeWithText("Poznámka: poznámka").assertExists()
        click("Zavřít")

        rule.onNode(hasSetTextAction()).performTextClearance()
        click("Vybrat")
        // Example is clicked twice, selecting and then unselecting it, so only Banka and Obchod
        // stay selected and the button reads (2).
        for (title in listOf("Banka", "Obchod", "Example", "Example")) click(title)
        click("Smazat vybrané (2)")
        // Confirms the deletion in the question that follows.
        click("Smazat")
        assertEquals(listOf("Example"), store.snapshot().entries.map { it.title })

        rule.onNodeWithText("Nikdy nenabízet na webech").assertExists()
        click("Odebrat") // the last: the package
        click("Odebrat")
        // Both names must be gone from the store itself, not only from the screen.
        store.snapshot().let { assertEquals(emptySet<String>() to emptySet<String>(), it.neverHosts to it.neverPackages) }
        rule.onNodeWithText("Odebrat").assertDoesNotExist()
    }
}
