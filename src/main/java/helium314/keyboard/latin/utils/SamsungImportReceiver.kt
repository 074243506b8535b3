/*
 * Decodes two optional Base64 broadcast extras, splits each into records with rows(), and merges
 * them into local stores. Shortcut pairs are added to the Android user dictionary, skipping pairs
 * already known from TextShortcuts. Emoji tokens are put in front of the existing recent list.
 * Both sections append counts to one summary, which is logged and returned as the broadcast
 * result.
 */
package helium314.keyboard.latin.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.UserDictionary
import android.util.Base64
import helium314.keyboard.keyboard.emoji.RecentEmojis
import java.util.Locale

/**
 * Imports Samsung keyboard data passed as broadcast extras and reports a summary
 * as the result data. Structural garbage is dropped with code-level checks.
 *
 * Payloads:
 *   shortcuts: Base64 of newline rows, "shortcut=SC, phrase=SP" (dot-all),
 *              -> user dictionary.
 *   emojis:    Base64 of newline rows, "msg_request_emoji=[a, b, …]",
 *              -> recently used (most-recently-used first).
 */
class SamsungImportReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val summary = StringBuilder()

        intent.getStringExtra("shortcuts")?.let { extra ->
            val decoded = rows(decode(extra))
                .mapNotNull { row ->
                    val m = SHORTCUT_ROW.find(row) ?: return@mapNotNull null
                    val code = m.groupValues[1].trim()
                    val phrase = m.groupValues[2]
                    // Codes are trimmed here but phrases are not; the literal text "NULL" counts
                    // as missing.
                    if (code.isEmpty() || code == "NULL" || phrase.isBlank() || phrase == "NULL") null else code to phrase
                }
            val existing = HashMap<String, HashSet<String>>()
            // Seeding with stored groups also dedupes within the payload, because each newly added
            // phrase joins its code's set.
            for (g in TextShortcuts.all(context)) existing.getOrPut(g.lower) { HashSet() }.addAll(g.phrases.map { it.text })
            var added = 0
            for ((rawCode, rawPhrase) in decoded) {
                val code = rawCode.trim()
                val phrase = rawPhrase.trim()
                if (code.isEmpty() || phrase.isEmpty()) continue
                // Apply unless this (code, phrase) pair already exists. The code is matched
                // case-insensitively; code and phrase are stored case-preserved.
                if (!existing.getOrPut(code.lowercase(Locale.ROOT)) { HashSet() }.add(phrase)) continue
                // Frequency 250; the code becomes the word's shortcut, and a null locale applies
                // it to all locales.
                UserDictionary.Words.addWord(context, phrase, 250, code, null)
                added++
            }
            TextShortcuts.cache = null
            // For example, three valid rows with one duplicate give "shortcuts 2/3 ".
            summary.append("shortcuts $added/${decoded.size} ")
        }

        // Only the first row with a non-empty value after the marker is used, so "[😀, 🙂, :)]"
        // becomes [😀, 🙂].
        intent.getStringExtra("emojis")?.let { extra ->
            val list = rows(decode(extra))
                .map { it.substringAfter("msg_request_emoji=", "") }
                .firstNotNullOfOrNull { cell -> cell.takeIf { it.isNotEmpty() }?.trim() }
                ?.removePrefix("[")?.removeSuffix("]")
                ?.split(", ")?.map { it.trim() }
                // drop empties and ASCII-only tokens (":)", ";-)", plain words), which are not emoji
                ?.filter { it.isNotEmpty() && it.any { c -> c.code > 127 } } ?: emptyList()
            RecentEmojis.init(context) // the keyboard may not have started
            // distinct keeps first occurrences, so imported emojis move ahead of older ones,
            // capped at 120.
            if (list.isNotEmpty()) RecentEmojis.set(
                (list + RecentEmojis.get()).distinct().take(120)
            )
            summary.append("emojis ${list.size}")
        }

        Log.i("SamsungImport", summary.toString())
        // trim drops the trailing space left when only shortcuts were sent.
        resultData = summary.toString().trim()
    }

    companion object {
        // A line starting with "Row: <number> " starts a record.
        @JvmField val ROW_START = Regex("""(?m)^Row: \d+ """)
        /**
         * The lazy first group ends the code at the first ", phrase=".
         */
        @JvmField val SHORTCUT_ROW = Regex("""^shortcut=(.*?), phrase=(.*)$""", RegexOption.DOT_MATCHES_ALL)
        @JvmStatic fun decode(s: String): String = try {
            String(Base64.decode(s, Base64.DEFAULT))
        } catch (e: Throwable) { "" }
        @JvmStatic fun rows(s: String): List<String> {
            return ROW_START.split(s)
                .map { it.trimEnd('\n', '\r') }   // strip the separator's trailing newline
                .filter { it.isNotEmpty() }
        }
    }
}
