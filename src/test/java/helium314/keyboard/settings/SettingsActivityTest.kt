/*
 * Drives the Compose settings screens inside a SettingsActivity that the test rule starts. It
 * checks both the stored preferences and their effect on the keyboard. Screens are opened by their
 * route through activity.open on the UI thread, and rows are found by their Czech titles and
 * clicked. Sliders are moved through their SetProgress semantics action. Where the keyboard is
 * checked, an ImeHost is built so that it reads the settings in place at that moment.
 */
package helium314.keyboard.settings

import android.Manifest
import android.content.pm.PackageManager
import android.provider.UserDictionary
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import helium314.keyboard.ImeHost
import helium314.keyboard.latin.common.ColorType
import helium314.keyboard.latin.common.Colors
import helium314.keyboard.latin.settings.Settings
import helium314.keyboard.latin.utils.SubtypeLocaleUtils
import helium314.keyboard.latin.utils.SubtypeSettings
import helium314.keyboard.latin.utils.TextShortcuts
import helium314.keyboard.latin.utils.ToolbarMode
import helium314.keyboard.latin.utils.getStringResourceOrName
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.stubs.UserDictionaryStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule val rule = createAndroidComposeRule<SettingsActivity>()
    /**
     * Read again on each use, from the activity the rule currently holds.
     */
    private val prefs get() = rule.activity.prefs()

    private fun open(screen: String) {
        // Navigation runs on the UI thread, and waitForIdle lets the screen recompose before the
        // next lookup.
        rule.runOnUiThread { rule.activity.open(screen) }
        rule.waitForIdle()
    }

    /**
     * Takes the last node with the text, since a title can appear more than once, for instance
     * also in the search field, as the count of two below shows.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    /**
     * Sliders are the nodes that define SetProgress; slider picks one of them in tree order when a
     * dialog holds more than one.
     */
    private fun slide(value: Float, slider: Int = 0) = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[slider]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test fun switchRowTogglesItsPreference() {
        open("appearance")
        click("Obarvit navigační lištu")
        // The default read is true, so false proves that the first click switched the preference
        // off.
        assertFalse(prefs.getBoolean(Settings.PREF_NAVBAR_COLOR, true))
        click("Obarvit navigační lištu")
        assertTrue(prefs.getBoolean(Settings.PREF_NAVBAR_COLOR, false))
    }

    @Test fun pickedThemeColoursTheKeyboard() {
        open("appearance")
        click("Barevný motiv")
        click("Světlý")
        rule.onNodeWithText("Světlý").assertExists() // the row's description, the picker closed
        // Built after the pick, so the keyboard loads the chosen theme.
        ImeHost()
        assertEquals(Colors.of(Colors.THEME_LIGHT).get(ColorType.KEY_BACKGROUND), Settings.getValues().mColors.get(ColorType.KEY_BACKGROUND))
    }

    @Test fun scaleChangesTheKeyboardHeight() {
        val host = ImeHost()
        val height = host.keyboardView.height
        open("appearance")
        // The row is reached through the search field.
        rule.onNode(hasSetTextAction()).performTextInput("Výška klávesnice")
        click("Výška klávesnice")
        slide(1.5f)
        slide(0.6f, 1) // in landscape
        click("OK")
        assertEquals(1.5f, prefs.getFloat(Settings.PREF_KEYBOARD_HEIGHT_SCALE, 0f))
        host.startInput()
        // Scale 1.5 must give more than 1.3 times the first height; in landscape, 0.6 must give
        // less than 0.7 times it.
        assertTrue(host.keyboardView.height > height * 1.3)
        // The new qualifiers apply from the next startInput.
        RuntimeEnvironment.setQualifiers("+land")
        host.startInput()
        assertTrue(host.keyboardView.height < height * 0.7)
    }

    @Test fun mainSearchListsTheRowsWhoseTitleMatches() {
        rule.onNode(hasSetTextAction()).performTextInput("Překlepy")
        rule.onAllNodesWithText("Překlepy").assertCountEquals(2) // the search field and the row
        rule.onNode(hasSetTextAction()).performTextReplacement("nic")
        // With another query the matching row is gone.
        rule.onNodeWithText("Opravy překlepů").assertDoesNotExist()
    }

    @Test fun toolbarModeListSavesItsEntry() {
        open("typing")
        click("Režim panelu nástrojů")
        val mode = ToolbarMode.entries.last().name
        // The row's label is looked up from the lower-case entry name with the toolbar_mode_
        // prefix.
        click(getStringResourceOrName(mode.lowercase(), "toolbar_mode_", rule.activity))
        // The preference stores the enum name, not the label.
        assertEquals(mode, prefs.getString(Settings.PREF_TOOLBAR_MODE, null))
    }

    @Test fun sliderDescriptionShowsTheThresholdMode() {
        open("typing")
        rule.onNodeWithText("0.24 (mírný)").assertExists()
        click("Práh automatických oprav")
        slide(0.9f)
        click("OK")
        // The description pairs the value with its mode; 0.9 reads as very aggressive.
        rule.onNodeWithText("0.9 (velmi agresivní)").assertExists()
        click("Práh automatických oprav")
        slide(0.5f)
        // Checked while the dialog is still open.
        rule.onNodeWithText("0.5 (agresivní)").assertExists()
    }

    @Test fun contactsSwitchAsksForThePermissionFirst() {
        open("typing")
        click("Jména z kontaktů")
        // The click alone stores nothing; the switch waits for the permission.
        assertFalse(prefs.getBoolean("use_contacts", false))
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        rule.runOnUiThread {
            // Answers with the request's own code and permissions, all granted.
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rule.waitForIdle()
        assertTrue(prefs.getBoolean("use_contacts", false))
    }

    @Test fun textShortcutsScreenAddsAShortcutAndAVariant() {
        Robolectric.setupContentProvider(UserDictionaryStandIn::class.java, UserDictionary.AUTHORITY)
        open("text_shortcuts")
        click("Přidat zkratku")
        rule.onNode(hasSetTextAction() and hasText("Zkratka")).performTextInput("adr")
        rule.onNode(hasSetTextAction() and hasText("Fráze")).performTextInput("Dlouhá 5, Praha")
        click("Uložit")
        click("Přidat variantu")
        rule.onNode(hasSetTextAction() and hasText("Fráze")).performTextInput("Krátká 1")
        click("Uložit")
        rule.onNodeWithText("Krátká 1").assertExists()
        // what the strip offers for the typed shortcut
        TextShortcuts.all(rule.activity)
        // Both the first phrase and the variant are offered for "adr"; the list is printed if the
        // check fails.
        val offered = TextShortcuts.phrasesFor(rule.activity, "adr", null, "", false)
        assertTrue(offered.toString(), offered.containsAll(listOf("Dlouhá 5, Praha", "Krátká 1")))
    }

    @Test fun enabledLanguageIsListed() {
        open("languages")
        val english = SubtypeSettings.getAllResourceSubtypes().first { it.languageTag == "en-US" }
        // English is not enabled at the start, so the click is what enables it.
        assertFalse(english in SubtypeSettings.getEnabledSubtypes(false))
        // Scrolled to first, so the row exists before the click.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(SubtypeLocaleUtils.displayName(english)))
        click(SubtypeLocaleUtils.displayName(english))
        // Compared by SubtypeSettings.key rather than by object equality with the resource
        // subtype.
        assertTrue(SubtypeSettings.getEnabledSubtypes(false).any { SubtypeSettings.key(it) == SubtypeSettings.key(english) })
    }
}
