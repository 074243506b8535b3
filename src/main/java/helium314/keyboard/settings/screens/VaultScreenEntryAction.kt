/*
 * One Function0 class covers several click handlers: each instance captures a value e, a state and
 * an id. Calling it either writes e into the state or, for id 2, toggles e within a set.
 */
package helium314.keyboard.settings.screens

import androidx.compose.runtime.MutableState
import helium314.keyboard.latin.utils.ToolbarKey
import helium314.keyboard.settings.dialogs.`CustomizeIconsDialogKt$CustomizeIconsDialog$KeyIcon`
import helium314.keyboard.vault.EntryMeta

/** Click actions that write [e] into [state], or toggle it in the set held by [state]. */
class VaultScreenEntryAction(
    private val e: Any,
    private val state: MutableState<Any?>,
    private val classId: Int
) : kotlin.jvm.functions.Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            0 -> { state.value = e as EntryMeta; return Unit }
            1 -> { state.value = e as `CustomizeIconsDialogKt$CustomizeIconsDialog$KeyIcon`; return Unit }
            2 -> {
                // Toggle example: with state {A, B}, e = B gives {A} and e = C gives {A, B, C}. A
                // new set replaces the old object, so readers of the state see a changed value.
                val selected = state.value as Set<Any?>
                state.value = if (e in selected) selected - e else selected + e
                return Unit
            }
            else -> { state.value = e as ToolbarKey; return Unit }
        }
    }
}
