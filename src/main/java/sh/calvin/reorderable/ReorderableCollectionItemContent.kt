package sh.calvin.reorderable

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import okio._Util

// Recomposition callback that re-invokes ReorderableCollectionItem with the captured arguments.
class ReorderableCollectionItemContent(
    val state: ReorderableLazyListState,
    val key: Any,
    val modifier: Modifier,
    val enabled: Boolean,
    val dragging: Boolean,
    val content: ComposableLambdaImpl,
    val changed: Int
) : Function2<ComposerImpl, Int, Unit> {

    // The flags passed in are ignored; the captured ones are used instead.
    override fun invoke(composer: ComposerImpl, flags: Int) {
        // The lowest bit is always set on the captured changed value before updateChangedFlags, so
        // the value passed on depends only on what was captured, never on the flags this invoke
        // receives.
        _Util.ReorderableCollectionItem(
            state,
            key,
            modifier,
            enabled,
            dragging,
            content,
            composer,
            AnchoredGroupPath.updateChangedFlags(changed or 1)
        )
    }
}
