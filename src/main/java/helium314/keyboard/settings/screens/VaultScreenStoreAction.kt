/*
 * Two no-argument actions of the vault screen share one Function0 class, and the public
 * constructor used decides which one runs. The store constructor sets id 0 and keeps a version
 * counter plus a VaultStore. The selection constructor sets id 1 and keeps a selection state plus
 * a Boolean host state. Both put their values into delegate1 and delegate2, and invoke casts them
 * back according to the id.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package helium314.keyboard.settings.screens

import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import helium314.keyboard.vault.VaultStore
import helium314.keyboard.vault.`VaultStore$$ExternalSyntheticLambda16`
import helium314.keyboard.vault.`VaultStore$$ExternalSyntheticLambda17`

/** Store actions of the vault screen; [delegate1] is the version or selection state, [delegate2] the store or host state. */
class VaultScreenStoreAction private constructor(
    private val classId: Int,
    private val isHost: Boolean,
    private val name: String,
    private val delegate1: Any,
    private val delegate2: Any
) : kotlin.jvm.functions.Function0<Any?> {

    /**
     * The scope argument is not kept. The version goes into delegate1 and the store into
     * delegate2.
     */
    constructor(
        scope: LazyItemScopeImpl,
        isHost: Boolean,
        store: VaultStore,
        name: String,
        version: MutableIntState
    ) : this(0, isHost, name, version, store)

    /**
     * The selection goes into delegate1 and hostState into delegate2, which is the reverse of the
     * parameter order.
     */
    constructor(
        isHost: Boolean,
        name: String,
        hostState: MutableState<*>,
        selection: MutableState<*>
    ) : this(1, isHost, name, selection, hostState)

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // runs the store update for the name under the store lock, then bumps the version
                val version = delegate1 as MutableIntState
                val store = delegate2 as VaultStore
                try {
                    // The two branches differ only in the first argument passed to
                    // VaultStore$$ExternalSyntheticLambda16: 0 when isHost is set, 1 otherwise.
                    if (isHost) {
                        store.withLock(`VaultStore$$ExternalSyntheticLambda17`(0, store, `VaultStore$$ExternalSyntheticLambda16`(0, name, false)))
                    } else {
                        store.withLock(`VaultStore$$ExternalSyntheticLambda17`(0, store, `VaultStore$$ExternalSyntheticLambda16`(1, name, false)))
                    }
                } catch (_: Throwable) {
                    // ignore
                }
                // This runs after the try/catch, so the counter rises by one even when the store
                // call threw. Anything reading version is invalidated after each click.
                version.intValue = version.intValue + 1
                return Unit
            }
            else -> {
                // adds the name to the selection when the host flag matches, removes it otherwise
                val selectionState = delegate1 as androidx.compose.runtime.MutableState<Any?>
                val isHostState = delegate2 as androidx.compose.runtime.MutableState<Any?>
                // hostState must hold a Boolean. Example: with isHost true and hostState true, the
                // selection [a] becomes [a, name]; with hostState false, name is dropped. The
                // result is always a List, so an existing name gets added twice, and minus removes
                // only its first occurrence.
                selectionState.value = if (isHost == isHostState.value as Boolean) {
                    (selectionState.value as Collection<String>) + name
                } else {
                    (selectionState.value as Collection<String>) - name
                }
                return Unit
            }
        }
    }
}
