package helium314.keyboard.latin

import com.google.android.gms.tasks.OnFailureListener

/** Reports a model failure unless [modelSession] is outdated. */
class HandwritingModelFailureListener(
    private val modelSession: Int,
    private val view: HandwritingView
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // A failure from before the last release is ignored.
        if (modelSession == view.modelSession) {
            view.modelFailed()
        }
    }
}
