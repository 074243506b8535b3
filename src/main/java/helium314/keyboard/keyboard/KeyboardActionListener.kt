/*
 * Callbacks a keyboard view reports: a key's press and release, the code typed on release or
 * repeat, and plain text input.
 */
package helium314.keyboard.keyboard

import helium314.keyboard.event.HapticEvent

/** What a keyboard view or panel reports of its keys. */
interface KeyboardActionListener {
    fun onPressKey(primaryCode: Int, repeatCount: Int, isSinglePointer: Boolean, hapticEvent: HapticEvent)
    fun onReleaseKey(primaryCode: Int, withSliding: Boolean)
    fun onCodeInput(primaryCode: Int, x: Int, y: Int, isKeyRepeat: Boolean)
    fun onTextInput(rawText: String)
}
