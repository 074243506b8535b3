package helium314.keyboard.settings.screens

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.Triple

/** Single-argument callbacks of the vault screen; [classId] picks which state update or filter runs. */
class VaultScreenCallbacks(
    private val classId: Int,
    private val state: androidx.compose.runtime.MutableState<Any?>
) : kotlin.jvm.functions.Function1<Any?, Any?> {
    /**
     * Every branch casts obj unchecked, so a value of another type, or null, throws instead of
     * being ignored.
     */
    override fun invoke(obj: Any?): Any? {
        when (classId) {
            0 -> {
                val it = obj as String
                state.value = it
                return Unit
            }
            1 -> {
                val it = obj as String
                state.value = it
                return Unit
            }
            2 -> {
                val it = obj as TextFieldValue
                state.value = it
                return Unit
            }
            // Unlike the setters, this branch and branch 5 return a Boolean rather than Unit, and
            // they need the state to hold a Collection.
            3 -> {
                // true when the triple's first value is not in the collection held by the state
                val it = obj as Triple<*, *, *>
                val selected = state.value as Collection<*>
                return !(selected.contains(it.first))
            }
            4 -> {
                val it = obj as TextFieldValue
                state.value = it
                return Unit
            }
            // This is the same test as branch 3, and contains compares by equals.
            5 -> {
                val it = obj as Triple<*, *, *>
                val selected = state.value as Collection<*>
                return !(selected.contains(it.first))
            }
            6 -> {
                val it = obj as helium314.keyboard.settings.screens.gesturedata.DictWithInfo
                state.value = it
                return Unit
            }
            7 -> {
                val it = obj as Boolean
                state.value = it
                return Unit
            }
            8 -> {
                val it = obj as Boolean
                state.value = it
                return Unit
            }
            9 -> {
                val it = obj as Boolean
                state.value = it
                return Unit
            }
            10 -> {
                val it = obj as Boolean
                state.value = it
                return Unit
            }
            11 -> {
                val it = obj as Boolean
                state.value = it
                return Unit
            }
            else -> {
                val it = obj as TextFieldValue
                state.value = it
                return Unit
            }
        }
    }
}
