package helium314.keyboard.latin.common

object Constants {
    const val CODE_ENTER = 10
    const val CODE_SPACE = 32
    const val CODE_SHIFT = -1
    const val CODE_DELETE = -7
    const val CODE_OUTPUT_TEXT = -902
    const val CODE_SYMBOL_ALPHA = -10001 // between letters and the numpad
}
