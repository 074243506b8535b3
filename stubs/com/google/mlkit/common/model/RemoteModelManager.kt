// Stand-in for ML Kit's model manager (com.google.mlkit:common), which is not served from Maven Central.
// It keeps the set of downloaded models by name and downloads a model on request; a download takes a moment
// (the transfer) and its task completes on the main looper.
package com.google.mlkit.common.model

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

open class RemoteModel(val modelName: String)

class DownloadConditions {
    class Builder { fun build() = DownloadConditions() }
}

class RemoteModelManager private constructor() {
    private val downloaded = HashSet<String>()

    fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(model.modelName in downloaded)

    /**
     * conditions is ignored here, whereas ML Kit's manager holds a download until the given
     * conditions, such as Wi-Fi, are met.
     */
    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> {
        val done = TaskCompletionSource<Void?>()
        Handler(Looper.getMainLooper()).postDelayed({
            downloaded += model.modelName
            done.setResult(null)
        }, TRANSFER_MILLIS)
        return done.task
    }

    companion object {
        const val TRANSFER_MILLIS = 300L
        private val instance = RemoteModelManager()
        @JvmStatic fun getInstance() = instance
    }
}
