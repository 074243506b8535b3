/*
 * Defines the toolbar keys with the codes they send, and stores two ordered lists in preferences,
 * the toolbar row and the more panel, as names joined by ';'. The toolbar list is read first and
 * capped. The panel list is every other key, so each key sits in exactly one of the two. Saving
 * writes both lists and reads the panel back in its normalized form.
 */
package helium314.keyboard.latin.utils

import android.content.SharedPreferences
import androidx.core.content.edit
import helium314.keyboard.latin.common.Constants

/** The keys of the toolbar and of the more panel, each with the code it sends. */
enum class ToolbarKey(val code: Int) {
    VOICE(-233), CLIPBOARD(-213), NUMPAD(Constants.CODE_SYMBOL_ALPHA), TEXT_EDITING(-10010), UNDO(-131), REDO(-132),
    SETTINGS(-202), ONE_HANDED(-10011), EMOJI(-204), LEFT(-21), RIGHT(-22), WORD_LEFT(-10015), WORD_RIGHT(-10016),
    LANGUAGE(-10012), HANDWRITING(-10013), FONT_STYLES(-10014), PHRASES(-10017)
}

/** How the toolbar row shows: its keys expand in place of the punctuation, and give way to the suggestions while a word is typed. */
enum class ToolbarMode { EXPANDABLE }

fun getCodeForToolbarKey(key: ToolbarKey): Int = key.code

const val PREF_TOOLBAR_KEYS = "toolbar_keys"
const val PREF_PANEL_KEYS = "panel_keys"
const val MAX_TOOLBAR_KEYS = 6

/**
 * Returns null only where the pref is missing. Unknown names are dropped, so a saved empty string
 * gives an empty toolbar, not the default.
 */
private fun readKeys(prefs: SharedPreferences, pref: String): List<ToolbarKey>? = prefs.getString(pref, null)
    ?.split(';')?.mapNotNull { name -> ToolbarKey.entries.firstOrNull { it.name == name } }

/** The toolbar keys in order: at most six, never SETTINGS; by default the first six keys. */
fun getEnabledToolbarKeys(prefs: SharedPreferences): List<ToolbarKey> =
    (readKeys(prefs, PREF_TOOLBAR_KEYS) ?: ToolbarKey.entries).filter { it != ToolbarKey.SETTINGS }
        .distinct().take(MAX_TOOLBAR_KEYS)

/** Every key not in the toolbar, in the saved order; keys the saved order lacks go at the end. */
fun getPanelToolbarKeys(prefs: SharedPreferences): List<ToolbarKey> {
    // For example, a saved toolbar "UNDO;UNDO;SETTINGS;EMOJI" reads as UNDO, EMOJI. Every other
    // key, SETTINGS included, then lands in the panel.
    val bar = getEnabledToolbarKeys(prefs)
    // The saved panel order comes first, then all keys in declaration order, so keys the saved
    // list lacks are appended. distinct keeps each key at its first position.
    return normalizePanelKeys(((readKeys(prefs, PREF_PANEL_KEYS) ?: emptyList()) + ToolbarKey.entries).distinct() - bar.toSet())
}

/** Saves both rows; returns the panel keys as saved. */
fun setToolbarAndPanelKeys(prefs: SharedPreferences, bar: List<ToolbarKey>, panel: List<ToolbarKey>): List<ToolbarKey> {
    prefs.edit {
        putString(PREF_TOOLBAR_KEYS, bar.joinToString(";"))
        putString(PREF_PANEL_KEYS, panel.joinToString(";"))
    }
    // Reads back rather than returning [panel], so the result drops bar keys, appends missing ones
    // and keeps undo before redo. prefs.edit updates the in-memory values before returning, so
    // this read sees them.
    return getPanelToolbarKeys(prefs)
}

/** Undo stays before redo: while both are in the panel, redo follows undo. */
fun normalizePanelKeys(keys: List<ToolbarKey>): List<ToolbarKey> {
    if (ToolbarKey.UNDO !in keys || ToolbarKey.REDO !in keys) return keys
    val rest = keys - ToolbarKey.REDO
    // For example, REDO, EMOJI, UNDO becomes EMOJI, UNDO, REDO.
    return rest.toMutableList().apply { add(rest.indexOf(ToolbarKey.UNDO) + 1, ToolbarKey.REDO) }
}
