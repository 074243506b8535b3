/*
 * One Function1 class serves many single-argument lambdas of the vault screen: each instance fixes
 * a classId and one shared MutableState, and every invoke call branches on that id. Most ids cast
 * the argument to one expected type, store it in the state and return Unit. Ids 3 and 5 instead
 * read the state as a collection and return a Boolean without writing anything.
 */
package helium314.keyboard.settings.screens

import androidx.compose.ui.text.input.TextFieldValue
import kotlin.Triple

/** Single-argument callbacks of the vault screen; [classId] picks which state update or filter runs. */
class VaultScreenCallbacks(
    private val classId: Int,
    private val state: androidx.compose.runtime.MutableState<Any?>
) : kotlin.jvm.functions.Function1<Any?, Any?> {
    /**
     * The casts check the class, so an argument of the wrong class for the id throws
     * ClassCastException. Null also throws, because every target type is non-null. Ids outside
     * 0..11 reach the else branch, which expects a TextFieldValue.
     */
    override fun invoke(obj: Any?): Any? {
        when (classId) {
            0 -> {
                state.value = obj as String
                return Unit
            }
            1 -> {
                state.value = obj as String
                return Unit
            }
            2 -> {
                state.value = obj as TextFieldValue
                return Unit
            }
            3 -> {
                // true when the triple's first value is not in the collection held by the state
                val triple = obj as Triple<*, *, *>
                // The state must hold a Collection here. For example, with state {"a"} and
                // Triple("a", x, y) the result is false, so that entry is filtered out.
                val selected = state.value as Collection<*>
                return !(selected.contains(triple.first))
            }
            4 -> {
                state.value = obj as TextFieldValue
                return Unit
            }
            5 -> {
                // This is the same filter as id 3, applied to whichever state this instance was
                // built with.
                val triple = obj as Triple<*, *, *>
                val selected = state.value as Collection<*>
                return !(selected.contains(triple.first))
            }
            6 -> {
                state.value = obj as helium314.keyboard.settings.screens.gesturedata.DictWithInfo
                return Unit
            }
            7 -> {
                // Ids 7 through 11 share this body and differ only in which Boolean state the
                // instance captured.
                state.value = obj as Boolean
                return Unit
            }
            8 -> {
                state.value = obj as Boolean
                return Unit
            }
            9 -> {
                state.value = obj as Boolean
                return Unit
            }
            10 -> {
                state.value = obj as Boolean
                return Unit
            }
            11 -> {
                state.value = obj as Boolean
                return Unit
            }
            else -> {
                state.value = obj as TextFieldValue
                return Unit
            }
        }
    }
}
