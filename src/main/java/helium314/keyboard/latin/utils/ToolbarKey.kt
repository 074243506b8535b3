package helium314.keyboard.latin.utils

import helium314.keyboard.latin.common.Constants

/** The keys of the toolbar and of the more panel, each with the code it sends. */
enum class ToolbarKey(val code: Int) {
    VOICE(-233), CLIPBOARD(-213), NUMPAD(Constants.CODE_SYMBOL_ALPHA), TEXT_EDITING(-10010), UNDO(-131), REDO(-132),
    SETTINGS(-202), ONE_HANDED(-10011), EMOJI(-204), LEFT(-21), RIGHT(-22), WORD_LEFT(-10015), WORD_RIGHT(-10016),
    LANGUAGE(-10012), HANDWRITING(-10013), FONT_STYLES(-10014), PHRASES(-10017)
}

/** How the toolbar row shows: its keys, giving way to the suggestions while a word is typed. */
enum class ToolbarMode { EXPANDABLE }

fun getCodeForToolbarKey(key: ToolbarKey): Int = key.code
