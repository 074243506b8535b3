package helium314.keyboard.latin

import android.content.Context
import helium314.keyboard.latin.utils.TextShortcuts
import helium314.keyboard.latin.utils.prefs
import java.io.File

/**
 * Typo → fix tables: the user's own entries (`fork_typos.txt` in the app files dir, one
 * `typo<TAB>fix` per line) and the built-in ones (the apostrophe lists and the
 * `fork/typo_table.txt` and `fork/typo_table_en.txt` assets). A built-in entry the user
 * removed stays off via the `fork_typo_fix_reverted` preference.
 */
object ForkTypoCorrections {

    /**
     * One row of the main asset table; builtInFixes uses only the accented form as the fix.
     */
    data class Row(val plain: String, val accented: String)

    class Entry(val typo: String, val fix: String)

    class Overview(val own: List<Entry>, val builtIn: List<Entry>, val reverted: List<Entry>)

    var lastFix: String? = null

    var lastTyped: String? = null

    /** the user's entries, cached after the first read of `fork_typos.txt` */
    private var ownTable: Map<String, String>? = null

    /** the built-in table from the `fork/typo_table.txt` asset, cached after the first read */
    private var table: Map<String, Row>? = null

    /** the English table from the `fork/typo_table_en.txt` asset, cached after the first read */
    private var tableEn: Map<String, String>? = null

    /** Turns a built-in fix the user had removed back on. */
    fun fixAgain(context: Context, typo: String) {
        // Builds a new set with `-` instead of changing the one getStringSet returns, since
        // Android does not allow changing that instance. Removing a typo that is not in the set
        // leaves it unchanged.
        val sp = context.prefs()
        sp.edit().putStringSet("fork_typo_fix_reverted",
            sp.getStringSet("fork_typo_fix_reverted", emptySet())!! - typo
        ).apply()
    }

    /**
     * Keys are lowercase typed forms without the apostrophe; values are the full replacements.
     */
    val APOSTROPHES = mapOf(

        "dont" to "don't",

        "didnt" to "didn't",

        "doesnt" to "doesn't",

        "isnt" to "isn't",

        "arent" to "aren't",

        "wasnt" to "wasn't",

        "werent" to "weren't",

        "hasnt" to "hasn't",

        "havent" to "haven't",

        "hadnt" to "hadn't",

        "wouldnt" to "wouldn't",

        "couldnt" to "couldn't",

        "shouldnt" to "shouldn't",

        "youre" to "you're",

        "youve" to "you've",

        "youll" to "you'll",

        "youd" to "you'd",

        "theyre" to "they're",

        "theyve" to "they've",

        "theyll" to "they'll",

        "theyd" to "they'd",

        "thats" to "that's",

        "whats" to "what's",

        "theres" to "there's",

        "heres" to "here's",

        "im" to "I'm",

        "its" to "it's",

        "itll" to "it'll",

        "itd" to "it'd",

        "whos" to "who's",

        "wholl" to "who'll",

        "whod" to "who'd",

        "wheres" to "where's",

        "hows" to "how's",

        "whatll" to "what'll",

        "whatre" to "what're",

        "thatll" to "that'll",

        "thatd" to "that'd",

        "therell" to "there'll",

        "thered" to "there'd",

        "wouldve" to "would've",

        "couldve" to "could've",

        "shouldve" to "should've",

        "mightve" to "might've",

        "mustve" to "must've",

        "mustnt" to "mustn't",

        "neednt" to "needn't",

        "mightnt" to "mightn't",

        "shant" to "shan't",

        "aint" to "ain't",

        "yall" to "y'all",

        "everyones" to "everyone's",

        "someones" to "someone's",

        "anyones" to "anyone's",

        "nobodys" to "nobody's",

        "somebodys" to "somebody's",

        "oclock" to "o'clock",

        "maam" to "ma'am"

    )

    /**
     * "i" maps to "I": a capital fix, not an apostrophe fix.
     */
    val APOSTROPHES_IN_ENGLISH = mapOf(

        "id" to "I'd",

        "ill" to "I'll",

        "ive" to "I've",

        "wont" to "won't",

        "cant" to "can't",

        "hes" to "he's",

        "shes" to "she's",

        "lets" to "let's",

        "weve" to "we've",

        "i" to "I"

    )

    /**
     * Previous words after which "id", "ill", "lets" and "its" are words of their own and
     * get no apostrophe fix.
     */

    val NOT_I_D = setOf("my", "your", "his", "her", "our", "their", "the", "an", "user", "email", "apple", "login")

    val NOT_I_LL = setOf("am", "i'm", "is", "was", "are", "were", "be", "been", "very", "so", "too",
        "feel", "feeling", "got", "get", "really", "seriously")

    /**
     * After these words, "lets" is the verb, as in "she lets".
     */
    val NOT_LET_S = setOf("he", "she", "it", "who", "that", "which", "never", "always", "just", "and")

    /**
     * After prepositions and these verbs, "its" is the possessive, as in "on its own".
     */
    val NOT_IT_S = setOf("on", "in", "of", "by", "for", "with", "at", "to", "from", "into", "onto", "about",
        "over", "under", "through", "within", "without", "has", "have", "had", "lost", "changed", "made",
        "did", "does", "do", "and")

    val ABBREVIATIONS = setOf("TV", "DJ", "PC", "IT", "HR", "CV", "WC", "OK", "VW", "AI", "EU", "ZŠ", "SŠ",
        "VŠ", "ČR")

    val ABBREVIATION_ENDINGS = setOf("a", "u", "e", "y", "i", "o", "ka", "ku", "ky", "ko", "ce", "em", "ou",
        "ej", "ák", "ové", "ovi", "ům", "ech", "ích", "ách", "ami")

    val ENGLISH_WORDS = setOf("the", "and", "you", "your", "is", "are", "was", "were", "have", "has",
        "had", "will", "would", "can", "could", "should", "what", "when", "where", "why", "how", "who",
        "this", "that", "these", "those", "with", "from", "for", "of", "at", "in", "it", "he", "she", "we",
        "they", "not", "but", "if", "does", "did", "am", "like", "just", "think", "know", "want", "going",
        "get", "got", "there", "here", "about", "really", "very", "hi", "hello", "thanks")

    val CZECH_WORDS = setOf("je", "jsem", "jsi", "jsme", "jste", "jsou", "ten", "ta", "na", "ve", "se", "si",
        "že", "ale", "ne", "ano", "jak", "co", "kde", "kdy", "proč", "pro", "od", "po", "za", "už",
        "tak", "taky", "jo", "asi", "bych", "byl", "byla", "mám", "máš", "má", "v", "s", "z", "k", "u",
        "nebo", "když", "tam", "tady", "mě", "mi", "ty", "já")

    /** All built-in fixes: apostrophes, the English table and the accented forms of the main table. */
    fun builtInFixes(context: Context): Map<String, String> = buildMap {
        // Later puts override earlier ones for the same key: the main table beats the English
        // table, which beats both apostrophe lists.
        putAll(APOSTROPHES)
        putAll(APOSTROPHES_IN_ENGLISH)
        putAll(tableEn(context))
        for ((typo, row) in table(context)) put(typo, row.accented)
    }

    /** Whether the typo may be fixed after the last of the previous words. */
    fun fitsBefore(typo: String, previousWords: List<String>): Boolean {
        // With no previous word there is nothing to rule the fix out.
        val previous = previousWords.lastOrNull() ?: return true
        return when (typo) {
            "id" -> previous !in NOT_I_D
            "ill" -> previous !in NOT_I_LL
            "its" -> previous !in NOT_IT_S
            "lets" -> previous !in NOT_LET_S
            else -> true
        }
    }

    /**
     * Only the trimmed text is checked: 2 to 24 letters, so "a", "don't" or "h2o" are rejected.
     */
    fun isValidTypo(typo: String): Boolean {
        val trimmed = typo.trim()
        if (trimmed.length !in 2..24) return false
        return trimmed.all { it.isLetter() }
    }

    fun ownTable(context: Context): Map<String, String> {
        // Once cached, the table changes only through saveOwnTable; later edits to the file itself
        // are not read.
        ownTable?.let { return it }
        // A line needs exactly one tab, or it is skipped. If a typo appears twice, toMap keeps the
        // later line.
        val loaded = TextShortcuts.readLines(File(context.applicationContext.filesDir, "fork_typos.txt"))
            .mapNotNull { line -> line.split('\t').takeIf { it.size == 2 }?.let { it[0] to it[1] } }
            .toMap()
        ownTable = loaded
        return loaded
    }

    /** The user's entries, the active built-in fixes and the built-in fixes turned off, each sorted. */
    fun overview(context: Context): Overview {
        fun rows(map: LinkedHashMap<String, String>): List<Entry> =
            map.map { Entry(it.key, it.value) }.sortedBy { it.typo }
        // A reverted typo moves from the built-in list to the reverted list. The user's own entry for
        // the same typo is still listed.
        val reverted = context.prefs().getStringSet("fork_typo_fix_reverted", emptySet())!!
        val builtIn = LinkedHashMap<String, String>()
        val off = LinkedHashMap<String, String>()
        for ((typo, fix) in builtInFixes(context)) {
            if (typo in reverted) off[typo] = fix else builtIn[typo] = fix
        }
        return Overview(rows(LinkedHashMap(ownTable(context))), rows(builtIn), rows(off))
    }

    /** Drops the user's entry for the typo and turns a built-in fix for it off. */
    fun remove(context: Context, typo: String) {
        val own = ownTable(context)
        // Removal covers both tables: a typo that is in the user's table and built in is dropped
        // from the first and turned off in the second.
        if (typo in own) saveOwnTable(context, own - typo)
        // Built-in typos and abbreviations go into the preference, so it never holds user-only entries.
        if (typo in own && typo !in builtInFixes(context)) return
        val sp = context.prefs()
        sp.edit().putStringSet("fork_typo_fix_reverted",
            sp.getStringSet("fork_typo_fix_reverted", emptySet())!! + typo
        ).apply()
    }

    /** The entry as the user's table keeps it: typo and fix without surrounding spaces. */
    fun cleanEntry(entry: Entry) = Entry(entry.typo.trim(), entry.fix.trim())

    fun deleteOwnTypo(context: Context, entry: Entry) = saveOwnTable(context, ownTable(context) - entry.typo)

    fun appendToOwnTypos(context: Context, entry: Entry) = saveOwnTable(context, ownTable(context) + (entry.typo to entry.fix))

    /**
     * The fix for [word] ending after [before], in the word's case, or null: the user's table first, then the
     * built-in fixes not reverted where [fitsBefore] allows them. The English lists apply where the sentence has more
     * [ENGLISH_WORDS] than [CZECH_WORDS], the bare [ABBREVIATIONS] elsewhere: with an ending of [ABBREVIATION_ENDINGS]
     * ("tvou", "hra", "oko") nothing tells an abbreviation from a word, so it stays as typed.
     */
    fun fixFor(context: Context, word: String, before: String): String? {
        val lower = word.lowercase()
        val previous = SENTENCE_END.split(before).last().split(NOT_A_WORD).filter { it.isNotEmpty() }.map { it.lowercase() }
        val english = (previous + lower).let { w -> w.count { it in ENGLISH_WORDS } > w.count { it in CZECH_WORDS } }
        val own = ownTable(context)
        val fix = own[word] ?: own[lower] ?: when {
            lower in context.prefs().getStringSet("fork_typo_fix_reverted", emptySet())!! || !fitsBefore(lower, previous) -> null
            else -> table(context)[lower]?.accented ?: if (english)
                tableEn(context)[lower] ?: APOSTROPHES_IN_ENGLISH[lower] ?: APOSTROPHES[lower]
            else ABBREVIATIONS.firstOrNull { it.lowercase() == lower }
        }
        return fix?.let { ForkTypoHints.matchCase(word, it) }?.takeIf { it != word }
    }

    private val SENTENCE_END = Regex("[.!?\\n]")
    private val NOT_A_WORD = Regex("[^\\p{L}']+")

    fun saveOwnTable(context: Context, newTable: Map<String, String>) {
        // The cache is replaced before the file is written, so callers see the new table at once.
        ownTable = newTable
        TextShortcuts.writeLines(
            File(context.applicationContext.filesDir, "fork_typos.txt"),
            newTable.map { "${it.key}\t${it.value}" }
        )
    }

    /** Lines are `typo<TAB>plain<TAB>accented`; an unreadable asset gives an empty table. */
    fun table(context: Context): Map<String, Row> = table ?: runCatching {
        // A failed read caches the empty map too, so the asset is not tried again.
        context.assets.open("fork/typo_table.txt").bufferedReader().useLines { lines ->
            lines.mapNotNull { line ->
                line.split('\t').takeIf { it.size == 3 }?.let { it[0] to Row(it[1], it[2]) }
            }.toMap()
        }
    }.getOrDefault(emptyMap()).also { table = it }

    /** Lines are `typo<TAB>fix`; an unreadable asset gives an empty table. */
    fun tableEn(context: Context): Map<String, String> = tableEn ?: runCatching {
        // As with table, a failed read caches an empty map and is not retried.
        context.assets.open("fork/typo_table_en.txt").bufferedReader().useLines { lines ->
            lines.mapNotNull { line ->
                line.split('\t').takeIf { it.size == 2 }?.let { it[0] to it[1] }
            }.toMap()
        }
    }.getOrDefault(emptyMap()).also { tableEn = it }
}
