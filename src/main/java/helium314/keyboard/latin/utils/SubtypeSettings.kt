/*
 * Loads the subtypes declared in the method XML resource once, and keeps the user's enabled and
 * selected subtypes in preferences as keys of the form language tag, colon, layout. init must run
 * before anything else, since it sets both the preferences and the parsed list. The other methods
 * map saved keys back to parsed subtypes, so keys with no match are dropped silently. The fallback
 * to the first parsed subtype keeps the enabled and selected lookups non-empty.
 */
package helium314.keyboard.latin.utils

import android.content.Context
import android.content.SharedPreferences
import android.view.inputmethod.InputMethodSubtype
import android.view.inputmethod.InputMethodSubtype.InputMethodSubtypeBuilder
import androidx.core.content.edit
import cz.adamhorak.klavesnice.verejna.R
import org.xmlpull.v1.XmlPullParser
import java.util.Locale

/** The keyboard's subtypes: those res/xml/method.xml offers and those the user enabled (prefs). */
object SubtypeSettings {
    const val PREF_ENABLED_SUBTYPES = "enabled_subtypes"
    const val PREF_SELECTED_SUBTYPE = "selected_subtype"
    private const val ANDROID = "http://schemas.android.com/apk/res/android"

    private var resourceSubtypes: List<InputMethodSubtype> = emptyList()
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.prefs()
        // prefs is refreshed on each call, but the XML is parsed only once per process.
        if (resourceSubtypes.isNotEmpty()) return
        val list = ArrayList<InputMethodSubtype>()
        context.resources.getXml(R.xml.method).use { xml ->
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                // Only subtype start tags count; every other parser event is skipped.
                if (xml.eventType != XmlPullParser.START_TAG || xml.name != "subtype") continue
                // Attributes are read from the android namespace. A missing label gives resource
                // id 0, and missing strings give null.
                list.add(InputMethodSubtypeBuilder()
                    .setSubtypeNameResId(xml.getAttributeResourceValue(ANDROID, "label", 0))
                    .setSubtypeLocale(xml.getAttributeValue(ANDROID, "imeSubtypeLocale"))
                    .setLanguageTag(xml.getAttributeValue(ANDROID, "languageTag"))
                    .setSubtypeMode(xml.getAttributeValue(ANDROID, "imeSubtypeMode"))
                    .setSubtypeExtraValue(xml.getAttributeValue(ANDROID, "imeSubtypeExtraValue"))
                    .build())
            }
        }
        resourceSubtypes = list
    }

    /**
     * For example, a subtype with language tag cs-CZ whose extra value names no layout gives
     * "cs-CZ:qwertz".
     */
    fun key(subtype: InputMethodSubtype) = subtype.locale().toLanguageTag() + ":" + layoutOf(subtype)

    /** The keyboard layout a subtype names in its extra value (`KeyboardLayoutSet=qwertz`). */
    fun layoutOf(subtype: InputMethodSubtype): String =
        subtype.getExtraValueOf("KeyboardLayoutSet") ?: "qwertz"

    /**
     * Only subtypes parsed from the resource can match; a key saved for anything else yields null.
     */
    private fun byKey(key: String) = resourceSubtypes.firstOrNull { key(it) == key }

    /** The subtypes the user enabled; none enabled gives the first of method.xml where [fallback] is set. */
    fun getEnabledSubtypes(fallback: Boolean): List<InputMethodSubtype> {
        // An empty or missing pref splits to one empty string, which matches nothing, so the list
        // is then empty.
        val enabled = prefs.getString(PREF_ENABLED_SUBTYPES, "")!!.split(';').mapNotNull { byKey(it) }
        // first() throws if the resource declared no subtype.
        return if (fallback) enabled.ifEmpty { listOf(resourceSubtypes.first()) } else enabled
    }

    /**
     * Uses the fallback, so with nothing saved the first resource subtype counts as enabled.
     */
    fun isEnabled(subtype: InputMethodSubtype) = getEnabledSubtypes(true).any { key(it) == key(subtype) }

    fun addEnabledSubtype(prefs: SharedPreferences, subtype: InputMethodSubtype) {
        // Starts from the fallback list, so with nothing saved, adding subtype B saves the first
        // resource subtype and B together. distinct drops a repeat.
        val keys = getEnabledSubtypes(true).map { key(it) } + key(subtype)
        prefs.edit { putString(PREF_ENABLED_SUBTYPES, keys.distinct().joinToString(";")) }
    }

    fun removeEnabledSubtype(prefs: SharedPreferences, subtype: InputMethodSubtype) {
        // Removing the only enabled subtype saves an empty list, after which the fallback brings
        // back the first resource subtype.
        val keys = getEnabledSubtypes(true).map { key(it) } - key(subtype)
        prefs.edit { putString(PREF_ENABLED_SUBTYPES, keys.joinToString(";")) }
    }

    fun getResourceSubtypesForLocale(locale: Locale): List<InputMethodSubtype> =
        resourceSubtypes.filter { it.locale() == locale }

    fun getAllResourceSubtypes(): List<InputMethodSubtype> = resourceSubtypes

    /** The subtype the user last switched to, if still enabled; else the first enabled one. */
    fun getSelectedSubtype(): InputMethodSubtype {
        val enabled = getEnabledSubtypes(true)
        // A stale or missing selection falls back to the first enabled subtype.
        return enabled.firstOrNull { key(it) == prefs.getString(PREF_SELECTED_SUBTYPE, "") } ?: enabled.first()
    }

    fun setSelectedSubtype(subtype: InputMethodSubtype) = prefs.edit { putString(PREF_SELECTED_SUBTYPE, key(subtype)) }
}

/** The locales that have a dictionary here: those of the keyboard's own subtypes. */
fun getDictionaryLocales(context: Context): List<Locale> {
    // Runs init itself, so it works before the settings are set up.
    SubtypeSettings.init(context)
    return SubtypeSettings.getAllResourceSubtypes().map { it.locale() }.distinct()
}

object SubtypeLocaleUtils {
    /** The language in itself with the layout, e.g. "Čeština (QWERTZ)". */
    fun displayName(subtype: InputMethodSubtype): String {
        // The name is in the subtype's own language, with its first letter titlecased by that
        // language's rules.
        val locale = subtype.locale()
        return locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) } +
            " (" + SubtypeSettings.layoutOf(subtype).uppercase(Locale.ROOT) + ")"
    }
}
