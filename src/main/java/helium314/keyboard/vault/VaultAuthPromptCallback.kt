/*
 * Turns BiometricPrompt callbacks into one Boolean result: an error ends the wait as false and
 * success ends it as true. Both go through authenticateFinish together with the shared called
 * flag.
 */
package helium314.keyboard.vault

import android.hardware.biometrics.BiometricPrompt
import android.util.Log

import kotlin.jvm.internal.Ref

class VaultAuthPromptCallback(
    val called: Ref.BooleanRef,
    val onResult: (Boolean) -> Unit,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(code: Int, msg: CharSequence) {
        // A prompt error also finishes the wait, as a failure.
        Log.w("VaultAuth", "prompt ended with code $code")
        authenticateFinish(called, onResult, false)
    }
    /**
     * onAuthenticationFailed is not overridden, so a single rejected attempt leaves the prompt
     * open and does not finish the wait.
     */
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        authenticateFinish(called, onResult, true)
    }
}
