package sh.calvin.reorderable

import android.content.res.Configuration
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

// Shared listener: classId 0 stores the item's position in root coordinates,
// any other classId stores a copy of the received Configuration.
class ReorderableCollectionItemLambda(
    val classId: Int,
    val itemPosition: MutableState<Any?>
) : Function1<Any?, Unit> {

    override fun invoke(p1: Any?) {
        when (classId) {
            // Offset.Zero is the item's top-left corner, so this stores that corner in root
            // coordinates; any other argument type throws ClassCastException.
            0 -> itemPosition.value = (p1 as LayoutCoordinates).localToRoot(Offset.Zero)
            else -> itemPosition.value = Configuration(p1 as Configuration)
        }
    }
}
