/*
 * Gives a key press its vibration and its click through one shared instance. The vibration always
 * comes first, and then the sound chosen by the key code.
 */
package helium314.keyboard.latin

import android.media.AudioManager
import android.view.View
import helium314.keyboard.event.HapticEvent
import helium314.keyboard.latin.common.Constants

/** Key feedback: a vibration through the view and the system's key click for the code. */
class AudioAndHapticFeedbackManager private constructor() {
    fun performHapticAndAudioFeedback(code: Int, view: View, event: HapticEvent) {
        performHapticFeedback(view, event)
        // Without the audio service, only the vibration happens.
        val audio = view.context.getSystemService(AudioManager::class.java) ?: return
        // Delete, enter and space have their own system sounds. Every other code, toolbar keys
        // included, plays the standard click.
        audio.playSoundEffect(when (code) {
            Constants.CODE_DELETE -> AudioManager.FX_KEYPRESS_DELETE
            Constants.CODE_ENTER -> AudioManager.FX_KEYPRESS_RETURN
            Constants.CODE_SPACE -> AudioManager.FX_KEYPRESS_SPACEBAR
            else -> AudioManager.FX_KEYPRESS_STANDARD
        })
    }

    fun performHapticFeedback(view: View, event: HapticEvent) {
        view.performHapticFeedback(event.feedback)
    }

    companion object {
        private val instance = AudioAndHapticFeedbackManager()
        @JvmStatic fun getInstance() = instance
    }
}
