// Interim placeholders: this branch (toolbar, issue 3) compiles before the voice/handwriting branch (issue 4)
// joins the real VoiceInputView and HandwritingView. Delete this file and res/values/ids_interim.xml when merging.
package helium314.keyboard.latin

import android.content.Context
import android.util.AttributeSet
import android.view.View

class VoiceInputView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    fun hide() { visibility = GONE }
}

class HandwritingView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun hide() { visibility = GONE }

    companion object {
        var instance: HandwritingView? = null
    }
}
