/*
 * Hosts the Compose settings UI in one activity, switching screens by a string held in Compose
 * state. onCreate prepares the subtype list and the foldable flag, builds the shared settings map,
 * picks the starting screen and registers for preference changes. Every change bumps a counter in
 * a StateFlow that observedPrefs collects, so composables that read preferences through it redraw
 * after any write. The current screen is saved with the instance state, and open or a new intent
 * can change it later.
 */
package helium314.keyboard.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import helium314.keyboard.latin.utils.FoldableUtils
import helium314.keyboard.latin.utils.SubtypeSettings
import helium314.keyboard.latin.utils.getActivity
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.settings.screens.LanguagesScreen
import helium314.keyboard.settings.screens.MainScreen
import helium314.keyboard.settings.screens.RowsScreen
import helium314.keyboard.settings.screens.TextShortcutsScreen
import helium314.keyboard.settings.screens.TypoScreen
import helium314.keyboard.settings.screens.VaultScreen
import helium314.keyboard.settings.screens.createSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The settings app: the main screen and the screens it opens; [EXTRA_SCREEN] opens one of them directly. */
class SettingsActivity : ComponentActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Only a change of value matters here; each increment differs from the last, so the flow
     * always emits.
     */
    private val changes = MutableStateFlow(0)
    /** Changes whenever a preference changes. */
    val prefChanged: StateFlow<Int> get() = changes
    private val screen = mutableStateOf(MAIN)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both run before createSettings and before any screen composes.
        SubtypeSettings.init(this)
        FoldableUtils.init(this)
        // A companion field, so it outlives the activity and is replaced on each onCreate.
        settingsContainer = createSettings(this)
        // Saved state wins over the intent, so a rotation keeps the screen the user moved to. With
        // no state and no extra, MAIN opens.
        screen.value = savedInstanceState?.getString(EXTRA_SCREEN) ?: intent.getStringExtra(EXTRA_SCREEN) ?: MAIN
        prefs().registerOnSharedPreferenceChangeListener(this)
        setContent {
            MaterialTheme(if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    val back = { screen.value = MAIN }
                    // Back returns to main only off the main screen; on main the system's own back
                    // handling applies.
                    BackHandler(screen.value != MAIN, back)
                    // Any name not listed, such as "appearance" or "typing", goes to RowsScreen
                    // with that name.
                    when (val shown = screen.value) {
                        MAIN -> MainScreen { finish() }
                        "languages" -> LanguagesScreen(back)
                        "text_shortcuts" -> TextShortcutsScreen(back)
                        "typo_list" -> TypoScreen(back)
                        "vault" -> VaultScreen(back)
                        else -> RowsScreen(shown, back)
                    }
                }
            }
        }
    }

    /** Shows the screen named [key]. */
    fun open(key: String) {
        screen.value = key
    }

    // the keyboard's keys open a screen of settings that are already open
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra leaves the current screen as it is.
        intent.getStringExtra(EXTRA_SCREEN)?.let(::open)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same key as the intent extra, so onCreate's first lookup restores it.
        outState.putString(EXTRA_SCREEN, screen.value)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate.
        prefs().unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        changes.value++
    }

    companion object {
        /** The screen to open: "languages", "text_shortcuts", "typo_list", "vault", "appearance" or "typing"; the main screen without it. */
        const val EXTRA_SCREEN = "screen"
        const val MAIN = "main"
        var settingsContainer: Map<String, Setting<*>> = emptyMap()
    }
}

/** The preferences, read again in the calling composable whenever one changes in a [SettingsActivity]. */
@Composable
fun observedPrefs(): SharedPreferences {
    val context = LocalContext.current
    (context.getActivity() as? SettingsActivity)?.prefChanged?.collectAsState()?.value
    return context.prefs()
}
