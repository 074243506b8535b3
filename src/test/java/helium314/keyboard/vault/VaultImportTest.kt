/*
 * Checks how VaultImport turns exported rows into NewEntry items. The title falls back to the
 * host, then the package, then the username. Web hosts are normalized while package names keep
 * their case, and a row with a blank title, no package and no username yields nothing. A last
 * check shows that the store keeps two logins that differ only in password.
 */
package helium314.keyboard.vault

import androidx.test.core.app.ApplicationProvider
import helium314.keyboard.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultImportTest {
    @Test
    fun titlesAndOrigins() {
        AndroidKeyStoreStandIn.install()
        val store = VaultStore.get(ApplicationProvider.getApplicationContext())
        val rows = listOf(
            ImportRow("", "https://www.Example.com/login", "eva", "h1", ""),
            ImportRow("Banka", "Android://AbC123==@com.Example.Bank/", "jana", "h2", "pozn"),
            ImportRow("", "androidapp://org.shop.app/x", "", "h3", ""),
            ImportRow("", "http://localhost:8080", "", "h4", ""),
            ImportRow("", "intranet", "bob", "h5", ""),
            ImportRow(" ", "android://hash@", "", "h6", ""),
        )
        // Six rows go in, one yields no item, and the third argument is 2; with these, total and
        // skipped are expected to be 5 and 3.
        val import = VaultImport(store, rows, 2)
        assertEquals(listOf(
            NewEntry("example.com", "eva", "h1", "", listOf("example.com"), emptyMap()),
            NewEntry("Banka", "jana", "h2", "pozn", emptyList(), mapOf("com.Example.Bank" to null)),
            NewEntry("org.shop.app", "", "h3", "", emptyList(), mapOf("org.shop.app" to null)),
            NewEntry("localhost", "", "h4", "", listOf("localhost"), emptyMap()),
            NewEntry("bob", "bob", "h5", "", emptyList(), emptyMap()),
        ), import.items)
        assertEquals(5 to 3, import.total to import.skipped)

        // another password makes it another entry
        assertTrue(store.add(import.items[1]))
        // A copy with another password is added as a new entry, so add returns true again.
        assertTrue(store.add(import.items[1].copy(password = "jiné")))
    }
}
