/*
 * Applies the given typeface to a TextView and then sets its text, as one static helper that Java
 * code can call.
 */
package helium314.keyboard.keyboard

import android.graphics.Typeface
import android.widget.TextView

/** The typeface the keyboard's texts are drawn in. */
object KeyboardTypeface {
    @JvmStatic fun applyToTextView(view: TextView, text: CharSequence?, typeface: Typeface) {
        view.typeface = typeface
        view.text = text
    }
}
