package helium314.keyboard.vault

import android.os.CancellationSignal

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

/** Cancels the running prompt when the waiting coroutine is cancelled. */
class VaultAuthCancelHandler(var signal: CancellationSignal) : (Throwable?) -> Unit {
    /**
     * Exceptions from `cancel` are swallowed, so this cancellation handler never throws.
     */
    override fun invoke(cause: Throwable?) {
        try {
            signal.cancel()
        } catch (_: Exception) {
        }
    }
}

/** Hands the prompt result to the waiting coroutine while it is still active. */
class VaultAuthResume(val continuation: CancellableContinuation<Boolean>) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // The call is skipped once the coroutine is cancelled or already resumed, because resuming
        // twice throws.
        if (continuation.isActive) continuation.resume(ok)
    }
}
