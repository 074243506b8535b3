package helium314.keyboard.latin.utils

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.UserDictionary
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min

private fun String.foldDiacritics() = ForkUserWordsKt.foldDiacritics(this)

/**
 * Reads and writes text shortcuts (user dictionary entries with a shortcut) and the app's own phrases,
 * and picks the phrases to suggest for the typed word.
 */
object TextShortcuts {
    // one shortcut and the phrases that replace it
    class Group(val shortcut: String, val phrases: List<Phrase>) {
        val hasShortcut = shortcut != "⁠"
        val lower = shortcut.lowercase()
        val folded = shortcut.foldDiacritics()
        // number of words before the typed one that belong to the shortcut
        val spaces = if (hasShortcut) folded.count { it == ' ' } else 0
        val title = if (hasShortcut) shortcut else phrases.first().text
    }

    // kind of item, used for matching by trigger words
    enum class Kind { EMAIL, PHONE, ACCOUNT, ADDRESS, URL, OTHER }
    private val URL_RE = Regex("^(https?://|www\\.)\\S+$", RegexOption.IGNORE_CASE)
    private val EMAIL_RE = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
    private val PHONE_RE = Regex("^(?:(?:\\+|00)420\\s?)?\\d{3}\\s?\\d{3}\\s?\\d{3}$")
    private val PHONE_PREFIX = Regex("^(?:\\+|00)420\\s?")
    private val ACCOUNT_RE = Regex("^(?:\\d{1,6}-\\d{2,10}|\\d{7,10})/\\d{4}$")
    private val IBAN_RE = Regex("^CZ\\d{2}(?:\\s?\\d{4}){5}$", RegexOption.IGNORE_CASE)
    private val ADDRESS_RE = Regex("^\\p{L}[\\p{L} .'-]*\\s\\d{1,4}(?:/\\d{1,4})?\\p{L}?(?:,?\\s*\\d{3}\\s?\\d{2}(?:\\s*\\p{L}[\\p{L} .'-]*(?:\\s\\d{1,2})?)?|,\\s*\\p{L}[\\p{L} .'-]*(?:\\s\\d{1,2})?)?$")
    private val TYPED_NUMBER = Regex("^\\+?[0-9]*$")
    // digit groups (optionally with the +420 / 00420 prefix) typed right before the cursor
    private val NUMBER_RUN = Regex("(?:^|[^\\p{L}\\p{N}+])((?:(?:\\+|00)420 )?(?:\\d{3} )*)$")

    // two-letter words that are too common to start a search inside phrases
    private val COMMON_SHORT_WORDS = setOf(
        "je", "to", "na", "do", "se", "si", "ne", "no", "ty", "ta", "te", "ti", "tu", "po", "za", "ve", "ze", "ke",
        "ku", "mi", "mu", "me", "ma", "my", "vy", "on", "ho", "ji", "ni", "ja", "by", "at", "az", "ob", "od", "pa",
        "ok", "co", "an", "jo", "of", "if", "is", "it", "as", "am", "be", "or", "so", "he", "we", "us",
    )

    data class Phrase(val id: Long, val text: String) {
        val folded = text.foldDiacritics()
        // words after the first one, with at least 3 characters
        val inner: List<String> = NOT_A_WORD_CHAR.split(text).drop(1).filter { it.length >= 3 }
        val innerWords: List<String> = inner.map { it.foldDiacritics() }
        // inner words starting with a capital letter
        val innerCapitalWords: List<String> = inner.filter { it.first().isUpperCase() }.map { it.foldDiacritics() }
        // all words with at least 4 characters
        val longWords: List<String> = NOT_A_WORD_CHAR.split(text).filter { it.length >= 4 }.map { it.foldDiacritics() }
        // every word of the phrase
        val allWords: List<String> by lazy(LazyThreadSafetyMode.NONE) { NOT_A_WORD_CHAR.split(folded).filter { it.isNotEmpty() } }
        // kind of the item by content
        val kind: Kind by lazy(LazyThreadSafetyMode.NONE) {
            val t = text.trim()
            when {
                URL_RE.matches(t) -> Kind.URL
                EMAIL_RE.matches(t) -> Kind.EMAIL
                PHONE_RE.matches(t) -> Kind.PHONE
                ACCOUNT_RE.matches(t) || IBAN_RE.matches(t) -> Kind.ACCOUNT
                ADDRESS_RE.matches(t) -> Kind.ADDRESS
                else -> Kind.OTHER
            }
        }
        // phone number in two forms (national and with the +420 prefix)
        val phoneForms: List<String>? by lazy(LazyThreadSafetyMode.NONE) {
            if (kind != Kind.PHONE) return@lazy null
            val national = PHONE_PREFIX.replace(text.trim(), "")
            listOf(national, "+420 $national")
        }
        // the item, folded and with whitespace collapsed
        val flat: String by lazy(LazyThreadSafetyMode.NONE) { folded.trim().replace(WHITESPACE, " ") }
        // content that carries its own case (email/URL/underscores) must not be capitalized
        val keepsCase: Boolean by lazy(LazyThreadSafetyMode.NONE) {
            kind == Kind.EMAIL || kind == Kind.URL || text.contains('_')
        }
    }

    private val WHITESPACE = Regex("\\s+")

    // snapshot of the usage counts of phrases
    @Volatile
    private var usesCache: Map<String, Int>? = null

    private fun readUses(context: Context) {
        if (usesCache != null) return
        val prefs = context.getSharedPreferences("fork_phrase_uses", Context.MODE_PRIVATE)
        usesCache = prefs.all.mapNotNull { (k, v) -> (v as? Int)?.let { k to it } }.toMap()
    }

    private class Row(val shortcut: String, val id: Long, val phrase: String)

    @Volatile var cache: List<Group>? = null
    @Volatile private var appCache: List<String>? = null
    @Volatile private var appGroupsCache: List<Group>? = null
    // set when an asset is not part of the build, so it is not read again
    @Volatile private var appSeedAssetMissing = false
    @Volatile private var seedAssetMissing = false
    @Volatile private var rulesAssetMissing = false
    private val warming = AtomicBoolean(false)

    // the app's own phrases, one per line
    private fun appFile(context: Context) = File(context.applicationContext.filesDir, "fork_app_phrases.txt")

    internal fun readLines(file: File): List<String> = runCatching {
        if (!file.exists()) return@runCatching emptyList()
        file.readLines()
            .map { it.removePrefix("﻿").trim() }.filter { it.isNotEmpty() }.distinct()
    }.getOrDefault(emptyList())

    internal fun writeLines(file: File, lines: List<String>): Boolean = runCatching {
        // write to a temporary file and rename it over the target
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(lines.joinToString("\n"))
        if (!tmp.renameTo(file)) {
            file.writeText(lines.joinToString("\n"))
            tmp.delete()
        }
        true
    }.getOrDefault(false)

    // merges the seed asset into the app phrases once
    private fun seedAppOnce(context: Context) {
        val prefs = context.prefs()
        if (appSeedAssetMissing || prefs.getBoolean(PREF_APP_MIGRATED, false)) return
        val seed = readAssetLines(context, "") ?: run { appSeedAssetMissing = true; return }
        val merged = (readLines(appFile(context)) + seed).distinct()
        if (writeLines(appFile(context), merged)) prefs.edit().putBoolean(PREF_APP_MIGRATED, true).apply()
    }

    private val SEED: List<String> = emptyList()
    private val OLD_SEED: List<String> = emptyList()
    private const val PREF_SEED = "fork_phrases_seed_4"
    private const val PREF_REMOVED = "fork_phrases_seed_2_removed"
    private const val PREF_SEED_VERSION = "fork_phrases_seed_3"
    private const val PREF_APP_MIGRATED = "fork_app_phrases_seed_1"

    // one-time seeding of the user dictionary: removes old seed rows and adds the phrases from the seed asset
    private fun seedPhrases(context: Context) {
        val prefs = context.prefs()
        val seedSaved = prefs.getBoolean(PREF_SEED, false)
        val seedMissing = !seedAssetMissing && !seedSaved
        if (prefs.getBoolean(PREF_SEED_VERSION, false) && prefs.getBoolean(PREF_REMOVED, false) && !seedMissing) return
        var rows = query(context) ?: return // read error: retry next time
        if (!prefs.getBoolean(PREF_REMOVED, false)) {
            // remove only the rows of the old seed
            val stale = rows.filter { it.phrase in OLD_SEED }
            for (row in stale) context.contentResolver.delete(UserDictionary.Words.CONTENT_URI, "_id=?", arrayOf(row.id.toString()))
            prefs.edit().putBoolean(PREF_REMOVED, true).apply()
            rows = query(context) ?: return
        }
        // phrases are only added if they are not already there
        val existing = rows.mapTo(HashSet()) { it.phrase }
        if (!prefs.getBoolean(PREF_SEED_VERSION, false)) prefs.edit().putBoolean(PREF_SEED_VERSION, true).apply()
        if (seedMissing) {
            val seedLines = readAssetLines(context, "fork/phrase_seed.txt")
            if (seedLines == null) {
                seedAssetMissing = true
            } else {
                for (w in seedLines) {
                    if (existing.add(w)) UserDictionary.Words.addWord(context, w, 250, "⁠", null)
                }
                prefs.edit().putBoolean(PREF_SEED, true).apply()
            }
        }
    }

    private data class Trigger(val kind: Kind, val keyword: String, val minTyped: Int)

    // typed words that offer all items of a kind
    private val TRIGGERS = listOf(
        Trigger(Kind.EMAIL, "mail", 3), Trigger(Kind.EMAIL, "email", 3),
        Trigger(Kind.PHONE, "tel", 3), Trigger(Kind.PHONE, "telefon", 3), Trigger(Kind.PHONE, "cislo", 3),
        Trigger(Kind.ACCOUNT, "ucet", 2), Trigger(Kind.ACCOUNT, "ucty", 2), Trigger(Kind.ACCOUNT, "uctu", 2),
        Trigger(Kind.ACCOUNT, "iban", 3),
        Trigger(Kind.ADDRESS, "adresa", 3),
    )

    // a suggestion candidate; candidates are sorted by the fields in this order
    private class Found(
        val rank: Int, val context: Int, val app: Int, val sentence: Int, val used: Int,
        val length: Int, val key: String, val sub: Int, val text: String,
    )

    private val NOT_A_WORD_CHAR = Regex("[^\\p{L}\\p{N}]+")

    fun ready(context: Context): List<Group> {
        cache?.let { return it }
        warm(context)
        return emptyList()
    }

    // the last words of the current line, only if the text ends with whitespace
    fun contextWords(before: String): List<String> {
        val line = before.substringAfterLast('\n')
        if (line.isEmpty() || !line.last().isWhitespace()) return emptyList()
        return WHITESPACE.split(line).filter { it.isNotEmpty() }.takeLast(6)
    }

    fun deletePhrase(context: Context, id: Long) {
        context.contentResolver.delete(UserDictionary.Words.CONTENT_URI, "_id=?", arrayOf(id.toString()))
        cache = null
    }

    fun isConcrete(g: Group): Boolean = g.hasShortcut || g.phrases.any { it.kind != Kind.OTHER }

    fun isNumberWord(s: String): Boolean = s.isNotEmpty() && s.all { it == '+' || it.isDigit() }

    // digit groups typed before the cursor, if the typed word consists of digits only
    fun numberRun(before: String, typed: String): String {
        if (!typed.all { it.isDigit() }) return ""
        return NUMBER_RUN.find(before)?.groupValues?.get(1) ?: ""
    }

    fun phrasesFor(context: Context, typed: String, field: String?, before: String, bare: Boolean): List<String> {
        val groups = ready(context)
        // app phrases are only offered for an empty field
        val appGroups = if (field == "") appGroupsCache ?: run { warm(context); emptyList() } else emptyList()
        // more used phrases sort first
        val rank: (String) -> Int = { -(usesCache?.get(it) ?: 0) }
        val run = numberRun(before, typed)
        if (typed.isEmpty() && run.isEmpty()) return emptyList()
        // a complete phone number needs no suggestion
        if (typed.isEmpty() && PHONE_PREFIX.replace(run, "").count { it.isDigit() } >= 9) return emptyList()
        val folded = typed.foldDiacritics()
        if (typed.isNotEmpty() && folded.isEmpty()) return emptyList()
        val capital = !bare && typed.firstOrNull()?.isUpperCase() == true
        val letter = folded.firstOrNull()?.isLetter() == true
        val two = folded.length == 2
        val shortTwo = !bare && two && letter && !capital && folded !in COMMON_SHORT_WORDS
        val word = letter && (folded.length >= 3 || two && capital)
        val topics: Set<Kind> = if (letter && !bare) {
            val set = HashSet<Kind>()
            if (typed == "U") set.add(Kind.ADDRESS)
            for (t in TRIGGERS) {
                if (folded.length >= t.minTyped && (t.keyword.startsWith(folded)
                            || folded.startsWith(t.keyword) && folded.length <= t.keyword.length + 3))
                    set.add(t.kind)
            }
            set
        } else emptySet()
        val num = (run + typed).takeIf { it.isNotEmpty() && TYPED_NUMBER.matches(it.replace(" ", "")) }
        val words = if (!bare && typed.isNotEmpty()) contextWords(before) else emptyList()
        // the typed word together with 1..n words before it, longest first
        val pats = (words.size downTo 1).map { it to withWordsBefore(it, typed, words).foldDiacritics() }
            .filter { it.second.length >= 6 }
        val found = ArrayList<Found>()
        for (g in appGroups) collect(typed, bare, capital, words, found, rank, pats, folded, shortTwo, word, two, topics, num, g, 0)
        for (g in groups) collect(typed, bare, capital, words, found, rank, pats, folded, shortTwo, word, two, topics, num, g, 1)
        val sorted = found.sortedWith(compareBy<Found>(
            { it.rank }, { it.context }, { it.app }, { it.sentence }, { it.used }, { it.length }, { it.key }, { it.sub },
        ))
        val top = sorted.filter { it.rank < 2 }.map { it.text }.distinct()
        val topic = topics.isNotEmpty() && typed != "U"
        // weaker matches that are part of a shortcut match are dropped
        val texts = sorted.filter { f -> f.rank < 2 || top.none { it != f.text && it.contains(f.text) } }
            .map { it.text }.distinct()
        return texts.take(if (!topic && !bare) min(8, max(3, top.size)) else 8)
    }

    internal fun withWordsBefore(count: Int, typed: String, words: List<String>) =
        words.takeLast(count).joinToString(" ") + " " + typed

    private fun collect(
        typed: String, bare: Boolean, typedCapital: Boolean, words: List<String>, list: MutableList<Found>,
        rank: (String) -> Int, pats: List<Pair<Int, String>>, folded: String, shortTwo: Boolean,
        word: Boolean, two: Boolean, topics: Set<Kind>, num: String?, g: Group, app: Int,
    ) {
        val ranked = shortcutRank(g, typed, bare)
        val count = words.size
        var capital = typedCapital
        // a shortcut with spaces may also match together with the words before the typed one
        val ahead = if (g.spaces in 1..count) {
            val shifted = withWordsBefore(g.spaces, typed, words)
            val shiftedRank = shortcutRank(g, shifted, bare)
            if (shiftedRank != null && (ranked == null || shiftedRank < ranked)) {
                capital = shifted.first().isUpperCase()
                shiftedRank
            } else ranked
        } else ranked

        for (p in g.phrases) {
            val phrase = p.flat
            val fp = p.folded
            val anchor = p.text.firstOrNull() ?: continue
            val stored = shownFor(anchor, p, typedCapital)
            // match by shortcut
            if (ahead != null) {
                val top = ahead < 2
                val partial = shownFor(anchor, p, capital)
                val punc = if (!top && p.kind == Kind.OTHER && !g.hasShortcut) 1 else 0
                list.add(Found(ahead, 0, app, punc, if (top) 0 else rank(partial), g.folded.length, g.folded, 0, partial))
            }
            // matches by content, only if the phrase differs from the typed word
            if (stored != typed) {
                val pat = pats.firstOrNull { phrase.length > it.second.length && phrase.startsWith(it.second) }
                if (pat != null) addFound(stored, list, app, p, rank, 2, context = -pat.first)
                when {
                    bare -> if (folded.isNotEmpty() && (fp.startsWith(folded) || p.allWords.any { it.startsWith(folded) }))
                        addFound(stored, list, app, p, rank, if (fp.startsWith(folded)) 2 else 5)
                    shortTwo -> if (p.longWords.any { it.startsWith(folded) })
                        addFound(stored, list, app, p, rank, if (fp.startsWith(folded)) 2 else 5)
                    word && (!two || anchor.isUpperCase()) -> when {
                        fp.startsWith(folded) -> addFound(stored, list, app, p, rank, 2)
                        (if (two) p.innerCapitalWords else p.innerWords).any { it.startsWith(folded) } ->
                            addFound(stored, list, app, p, rank, 5)
                    }
                }
                // trigger word -> all items of the kind
                if (topics.isNotEmpty() && p.kind in topics)
                    addFound(stored, list, app, p, rank, 3)
                // typed digits -> phone numbers starting with them
                if (num != null) {
                    val nums = p.phoneForms
                    if (nums != null) for ((i, n) in matchingPhoneForms(2, num, nums)?.withIndex() ?: continue)
                        if (n != num) addFound(n, list, app, p, rank, 2, i)
                }
            }
        }
    }

    private fun matchingPhoneForms(min: Int, num: String, forms: List<String>): List<String>? {
        val digits = num.filter { it in '0'..'9' }
        if (digits.length < min) return null
        val national = forms[0].filter { it in '0'..'9' }
        val plus = ("420" + national).startsWith(digits)
        // a plain number matches the national form first, a number with the country code the international one
        return when {
            !num.startsWith("+") && national.startsWith(digits) -> listOf(forms[0], forms[1])
            plus -> listOf(forms[1], forms[0])
            else -> null
        }
    }

    private fun addFound(
        shown: String, list: MutableList<Found>, app: Int, p: Phrase, rank: (String) -> Int, per: Int,
        sub: Int = 0, context: Int = 0,
    ) {
        list.add(Found(per, context, app, if (p.kind == Kind.OTHER) 1 else 0, rank(shown), p.text.length, p.folded, sub, shown))
    }

    // capitalizes the first letter if the typed word is capitalized, unless the item keeps its case
    private fun shownFor(c: Char, p: Phrase, capital: Boolean): String {
        val t = p.text
        return if (capital && c.isLowerCase() && !p.keepsCase && t.isNotEmpty()) t[0].uppercase() + t.substring(1) else t
    }

    // how well the typed text matches the shortcut of the group, lower is better; null = no match
    private fun shortcutRank(g: Group, typed: String, bare: Boolean): Int? {
        if (!g.hasShortcut || typed.isEmpty()) return null
        val query = typed.foldDiacritics()
        if (bare) {
            if (g.folded != query) return if (g.folded.startsWith(query)) 4 else null
        } else {
            // a shortcut starting with a capital letter only matches a capitalized word
            if (g.spaces == 0 && g.shortcut.first().isUpperCase() && !typed.first().isUpperCase()) return null
            // a one-character shortcut only matches exactly
            if (g.shortcut.length == 1) return if (g.shortcut == typed) 0 else null
            if (g.lower == typed.lowercase()) return 0
            // same letters, different diacritics
            if (g.folded == query) return 1
            // typed word is a prefix of the shortcut
            if (query.length >= 2 && g.folded.length > query.length && g.folded.startsWith(query)) return 4
            // typed word is the shortcut followed by at most two more characters
            if (query.length > g.folded.length && query.length - g.folded.length <= 2 && query.startsWith(g.folded)) return 6
            return null
        }
        return 0
    }

    // whether the typed word starts a shortcut or a stored phone number
    fun startsShortcut(context: Context, typed: String, before: String): Boolean {
        val groups = ready(context)
        val folded = typed.foldDiacritics()
        if (groups.any { it.hasShortcut && it.folded.startsWith(folded) }) return true
        if (typed.isNotEmpty() && TYPED_NUMBER.matches(typed)) {
            val num = numberRun(before, typed) + typed
            if (groups.any { g -> g.phrases.any { p -> p.phoneForms?.let { matchingPhoneForms(0, num, it) } != null } })
                return true
        }
        return false
    }

    // builds the caches in the background
    fun warm(context: Context) {
        if (cache != null && appGroupsCache != null) return
        if (!warming.compareAndSet(false, true)) return
        val app = context.applicationContext
        thread(name = "TextShortcuts") {
            try {
                all(app)
                appGroups(app)
                readUses(app)
            } catch (e: Exception) {
            } finally {
                warming.set(false)
            }
        }
    }

    fun all(context: Context): List<Group> {
        cache?.let { return it }
        synchronized(this) { seedPhrases(context) }
        seedRulesOnce(context)
        val rows = query(context) ?: return emptyList()
        // items without a shortcut each form their own group with the invisible shortcut
        val plain = mutableListOf<Row>()
        val hidden = mutableListOf<Row>()
        for (r in rows) {
            if (r.shortcut == "⁠") {
                hidden.add(r)
            } else {
                plain.add(r)
            }
        }
        val groups = plain.groupBy { it.shortcut.lowercase() }
            .map { (_, ps) -> Group(ps.first().shortcut, ps.map { Phrase(it.id, it.phrase) }) } +
            hidden.map { r -> Group("⁠", listOf(Phrase(r.id, r.phrase))) }
        return groups.sortedBy { it.title.foldDiacritics() }
            .also { cache = it; observe(context) }
    }

    // replaces a trailing " #" with the house number found after the last word in one of the phrases
    internal fun resolveHouseNumber(phrase: String, phrases: ArrayList<String>): String? {
        if (!phrase.endsWith(" #")) return phrase
        val query = phrase.removeSuffix(" #")
        val s = query.lastIndexOf(' ')
        val word = if (s != -1) query.substring(s + 1, query.length) else query
        val quoted = Pattern.quote(word.foldDiacritics())
        val re = Pattern.compile("""$quoted\s+(\d{1,4}(?:/\d{1,4})?)""")
        val number = phrases
            .firstNotNullOfOrNull { re.matcher(it.foldDiacritics()).takeIf { matcher -> matcher.find() }?.group(1) }
            ?: return null
        return phrase.dropLast(1) + number
    }

    @Synchronized
    fun appPhrases(context: Context): List<String> {
        appCache?.let { return it }
        seedAppOnce(context)
        val list = readLines(appFile(context))
        appCache = list
        return list
    }

    // app phrases as groups without a shortcut, with negative ids
    fun appGroups(context: Context) {
        appGroupsCache?.let { return }
        val list = appPhrases(context)
        appGroupsCache = list.mapIndexed { i, p -> Group("⁠", listOf(Phrase(-1L - i, p))) }
    }

    private var observing = false

    // clears the cache when the user dictionary changes
    @Synchronized
    private fun observe(context: Context) {
        if (observing) return
        observing = true
        val app = context.applicationContext
        val handler = Handler(Looper.getMainLooper())
        app.contentResolver.registerContentObserver(
            UserDictionary.Words.CONTENT_URI, true,
            object : ContentObserver(handler) {
                override fun onChange(selfChange: Boolean) { cache = null }
            },
        )
    }

    @Synchronized
    fun saveAppPhrases(context: Context, phrases: ArrayList<String>) {
        // the file stores one phrase per line, so line breaks inside a phrase are replaced
        val clean = phrases.map { it.replace('\n', ' ').replace('\r', ' ').trim() }
            .filter { it.isNotEmpty() }.distinct()
        writeLines(appFile(context), clean)
        appCache = null
        appGroupsCache = null
    }

    fun readAssetLines(context: Context, file: String): List<String>? =
        runCatching {
            context.assets.open(file).bufferedReader().useLines { lines ->
                lines.takeWhile { it != "#end" }
                    .filter { it.isNotBlank() && !it.startsWith("#") }
                    .toList()
            }
        }.getOrNull()

    // applies the shortcut rules asset once: each rule line is "shortcut<TAB>phrase"; the rules replace the group of that shortcut
    @Synchronized
    private fun seedRulesOnce(context: Context) {
        val prefs = context.prefs()
        if (rulesAssetMissing || prefs.getBoolean(PREF_RULES, false)) return
        val lines = readAssetLines(context, "fork/phrase_rules.txt") ?: run { rulesAssetMissing = true; return }
        val rows = query(context) ?: return
        val merged = mutableMapOf<String, MutableList<String>>()
        for (rule in lines) {
            val f = rule.split('\t')
            if (f.size != 2) continue
            val phrase = resolveHouseNumber(f[1], rows.mapTo(ArrayList()) { it.phrase }) ?: continue
            merged.getOrPut(f[0]) { mutableListOf() } += phrase
        }
        for ((key, targets) in merged) {
            val inGroup = rows.filter { it.shortcut.equals(key, ignoreCase = true) }
            for (r in inGroup) {
                context.contentResolver.delete(UserDictionary.Words.CONTENT_URI, "_id=?", arrayOf(r.id.toString()))
            }
            for (phrase in (targets + inGroup.map { it.phrase }).distinct()) {
                UserDictionary.Words.addWord(context, phrase, 250, key, null)
            }
        }
        prefs.edit().putBoolean(PREF_RULES, true).apply()
    }

    private const val PREF_RULES = "fork_phrases_seed_5"

    // all user dictionary rows with a shortcut, oldest first; null on error
    private fun query(context: Context): List<Row>? = runCatching {
        context.contentResolver.query(
            UserDictionary.Words.CONTENT_URI,
            arrayOf(UserDictionary.Words._ID, UserDictionary.Words.SHORTCUT, UserDictionary.Words.WORD),
            "${UserDictionary.Words.SHORTCUT} IS NOT NULL AND ${UserDictionary.Words.SHORTCUT} != ''",
            null,
            "${UserDictionary.Words._ID} ASC",
        )?.use { c ->
            val out = mutableListOf<Row>()
            while (c.moveToNext()) {
                val sh = c.getString(1) ?: continue
                val wd = c.getString(2) ?: continue
                out.add(Row(sh, c.getLong(0), wd))
            }
            out
        }
    }.getOrNull()
}
