/*
 * Keeps the recent emojis in one preference string joined by newlines. init must run first,
 * because get and set use the lateinit prefs.
 */
package helium314.keyboard.keyboard.emoji

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import helium314.keyboard.latin.utils.prefs

/** The emojis used last, most recent first, kept in the preferences. */
object RecentEmojis {
    private const val PREF_RECENT_EMOJIS = "recent_emojis"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.prefs()
    }

    /**
     * An absent value splits into one empty piece, which the filter drops.
     */
    fun get(): List<String> = prefs.getString(PREF_RECENT_EMOJIS, "")!!.split('\n').filter { it.isNotEmpty() }

    fun set(emojis: List<String>) = prefs.edit { putString(PREF_RECENT_EMOJIS, emojis.joinToString("\n")) }
}
