// Stand-in for the device's speech recognition service (the recognizer app the system binds for
// SpeechRecognizer), which Robolectric lacks. The tests and the start example register it for
// RecognitionService.SERVICE_INTERFACE, so that speech recognition is available; under Robolectric the
// SpeechRecognizer's binding is Robolectric's own, and its listener is driven with partial and final results
// as this service would deliver them on a device.
package helium314.keyboard.stubs

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionService

class SpeechServiceStandIn : RecognitionService() {
    /**
     * This only signals readiness and never delivers results or errors itself, unlike a real
     * recognizer.
     */
    override fun onStartListening(recognizerIntent: Intent, listener: Callback) = listener.readyForSpeech(Bundle())
    override fun onCancel(listener: Callback) {}
    override fun onStopListening(listener: Callback) = listener.endOfSpeech()
}
