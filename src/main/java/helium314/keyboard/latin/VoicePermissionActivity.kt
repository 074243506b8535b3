package helium314.keyboard.latin

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle

/** Asks for the microphone for voice input (an input method can't ask itself) and finishes; once granted, the
 *  voice panel opens the next time the keyboard is shown. */
class VoicePermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        VoiceInputView.openWhenShown = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        finish()
    }
}
