/*
 * Pairs each kind of key event with the platform haptic feedback constant it plays.
 */
package helium314.keyboard.event

import android.view.HapticFeedbackConstants

enum class HapticEvent(val feedback: Int) {
    KEY_PRESS(HapticFeedbackConstants.KEYBOARD_TAP),
    KEY_LONG_PRESS(HapticFeedbackConstants.LONG_PRESS)
}
