/*
 * Decides, for one answer about whether the model is already stored, if the handwriting view
 * builds its recognizer now or after a download. The answer is dropped once the view's
 * modelSession has moved past this check's value, which release() bumps. Listeners run on the main
 * thread, where the view is changed.
 */
package helium314.keyboard.latin

import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel

/**
 * Receives whether [model] is already downloaded: creates the recognizer right away, or downloads
 * the model first. Answers for an outdated [modelSession] are ignored.
 */
class HandwritingModelCheck(
    private val modelSession: Int,
    private val view: HandwritingView,
    private val model: DigitalInkRecognitionModel,
    private val tag: String
) : (Boolean) -> Unit {
    override fun invoke(downloaded: Boolean) {
        if (modelSession == view.modelSession) {
            if (downloaded) {
                view.createRecognizer(model, tag)
            } else {
                // Set before the download starts, so its listeners can tell their own request from
                // a later one.
                view.downloadTag = tag
                view.status = "Stahuji model písma…"
                view.invalidate()
                try {
                    RemoteModelManager.getInstance().download(model, DownloadConditions.Builder().build())
                        .addOnSuccessListener(TaskExecutors.MAIN_THREAD) {
                            // A mismatched tag means a newer download or reset has taken over, so
                            // this result is ignored.
                            if (view.downloadTag == tag) {
                                view.downloadTag = null
                                view.createRecognizer(model, tag)
                            }
                        }
                        .addOnFailureListener(TaskExecutors.MAIN_THREAD) {
                            if (view.downloadTag == tag) {
                                view.downloadTag = null
                                view.modelFailed()
                            }
                        }
                } catch (_: Exception) {
                    // download() threw before returning a task, so neither listener will run and
                    // failure is reported here.
                    view.downloadTag = null
                    view.modelFailed()
                }
            }
        }
    }
}
