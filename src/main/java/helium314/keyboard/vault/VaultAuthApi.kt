/*
 * Thin static wrappers that create a platform BiometricPrompt.Builder and set its subtitle,
 * callable from Java through @JvmStatic.
 */
package helium314.keyboard.vault

import android.content.Context
import android.hardware.biometrics.BiometricPrompt

object VaultAuthApi {
    @JvmStatic
    fun setSubtitle(builder: BiometricPrompt.Builder, subtitle: CharSequence) {
        builder.setSubtitle(subtitle)
    }

    @JvmStatic
    fun newBuilder(context: Context): BiometricPrompt.Builder = BiometricPrompt.Builder(context)

    // Does nothing.
    @JvmStatic
    fun noop() {}
}
