/*
 * Wraps a preference key with its title, optional description and a composable that draws the row,
 * and hands that composable the Setting itself.
 */
package helium314.keyboard.settings

import androidx.compose.runtime.Composable

/** One preference of the settings screens: its [key], texts and the [content] that draws its row. */
class Setting<T>(val key: String, val title: String, val description: String? = null, private val content: @Composable (Setting<T>) -> Unit) {
    @Composable
    fun Preference() = content(this)
}
