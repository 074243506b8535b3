/*
 * Finds icons by resource name at run time, so an icon needs only a drawable named icon_ followed
 * by the lowercased name. There is one shared instance.
 */
package helium314.keyboard.keyboard.internal

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import java.util.Locale

/** The keyboard's icons by name (toolbar key names, `delete_key`, `enter_key`): drawable `icon_<name>`. */
class KeyboardIconsSet {
    fun getNewDrawable(context: Context, name: String): Drawable? {
        val id = context.resources.getIdentifier("icon_" + name.lowercase(Locale.ROOT), "drawable", context.packageName)
        // getIdentifier returns 0 for a name that does not exist, and that becomes null instead of
        // an exception.
        return if (id == 0) null else ContextCompat.getDrawable(context, id)
    }

    companion object {
        @JvmField val instance = KeyboardIconsSet()
        fun getInstance() = instance
    }
}
