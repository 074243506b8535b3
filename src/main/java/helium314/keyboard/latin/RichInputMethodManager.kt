/*
 * Keeps the current subtype in one shared manager. init reads the saved choice from
 * SubtypeSettings, setCurrentSubtype saves a new choice and wraps it, and LatinIME reads
 * currentSubtype for its locale. init must run before anything reads currentSubtype or calls
 * switchToShortcutIme, because both rely on lateinit fields.
 */
package helium314.keyboard.latin

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import helium314.keyboard.latin.utils.SubtypeSettings
import helium314.keyboard.latin.utils.locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.Locale

class RichInputMethodSubtype(val rawSubtype: InputMethodSubtype) {
    /**
     * Read from the raw subtype on every access.
     */
    val locale: Locale get() = rawSubtype.locale()
}

/** The keyboard's current subtype, and the switch to another input method. */
class RichInputMethodManager private constructor() {
    private lateinit var imm: InputMethodManager
    /**
     * Uses the main dispatcher with a SupervisorJob, so a failing child coroutine does not cancel
     * the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lateinit var currentSubtype: RichInputMethodSubtype
        private set

    fun init(context: Context) {
        imm = context.getSystemService(InputMethodManager::class.java)!!
        SubtypeSettings.init(context)
        currentSubtype = RichInputMethodSubtype(SubtypeSettings.getSelectedSubtype())
    }

    fun setCurrentSubtype(subtype: InputMethodSubtype) {
        SubtypeSettings.setSelectedSubtype(subtype)
        currentSubtype = RichInputMethodSubtype(subtype)
    }

    /** Switches to another input method that takes voice input; false where there is none. */
    fun switchToShortcutIme(ime: InputMethodService): Boolean {
        // Takes the first shortcut input method from another package, with its first subtype, or
        // null when it has none.
        val (info, subtypes) = imm.shortcutInputMethodsAndSubtypes.entries
            .firstOrNull { it.key.packageName != ime.packageName } ?: return false
        ime.switchInputMethod(info.id, subtypes.firstOrNull())
        return true
    }

    companion object {
        private val instance = RichInputMethodManager()
        @JvmStatic fun getInstance() = instance
    }
}
