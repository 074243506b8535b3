package helium314.keyboard.latin

import android.content.Context
import helium314.keyboard.latin.SuggestedWords.SuggestedWordInfo
import helium314.keyboard.latin.dictionary.AppsBinaryDictionary
import helium314.keyboard.latin.dictionary.Dictionary
import helium314.keyboard.latin.utils.ForkUserWords
import helium314.keyboard.latin.utils.ForkUserWordsKt
import helium314.keyboard.latin.utils.TextShortcuts

/** What the strip offers: the typed word, the app names it begins, a hint from the learned words, and the phrases of the text shortcuts. */
object Suggest {
    private val LEARNED = Dictionary("learned")
    private val PHRASES = Dictionary("phrases")

    /** [before] is the text before the typed word, [packageName] the target app's package name. */
    fun getSuggestedWords(context: Context, typed: String, before: String, packageName: String, apps: AppsBinaryDictionary): SuggestedWords {
        val list = ArrayList<SuggestedWordInfo>()
        if (typed.isNotEmpty()) {
            list += SuggestedWordInfo(typed, "", Int.MAX_VALUE, SuggestedWordInfo.KIND_TYPED, Dictionary.DICTIONARY_USER_TYPED, -1, -1)
            if (typed.length >= 2) for (name in apps.namesStartingWith(typed))
                list += SuggestedWordInfo(name, "", 0, SuggestedWordInfo.KIND_CORRECTION, apps, -1, -1)
            ForkUserWords.best(typed.length, `Suggest$$ExternalSyntheticLambda2`(ForkUserWordsKt.foldDiacritics(typed)))?.let { (word, count) ->
                list += ForkTypoHints.HintInfo(ForkTypoHints.matchCase(typed, word), "", count, SuggestedWordInfo.KIND_CORRECTION, LEARNED, -1, -1)
            }
        }
        for (phrase in TextShortcuts.phrasesFor(context, typed, packageName, before, false))
            list += SuggestedWordInfo(phrase, "", 0, SuggestedWordInfo.KIND_SHORTCUT, PHRASES, -1, -1)
        return SuggestedWords(list, null, true, false, false, 0, 0)
    }

    /** How many words before the typed one belong to the shortcut that offered [phrase]. */
    fun shortcutWordsBefore(context: Context, phrase: String, typed: String, before: String): Int {
        val words = TextShortcuts.contextWords(before)
        return TextShortcuts.ready(context).firstOrNull { g ->
            g.spaces in 1..words.size && g.phrases.any { it.text.equals(phrase, true) } &&
                ForkUserWordsKt.foldDiacritics(TextShortcuts.withWordsBefore(g.spaces, typed, words))
                    .let { g.folded.startsWith(it) || it.startsWith(g.folded) }
        }?.spaces ?: 0
    }
}

/** The sort keys of [ForkUserWords.trim] by classId: 24 the count, 25 the time last seen. */
class `Suggest$$ExternalSyntheticLambda0`(private val classId: Int) : (ForkUserWords.Word) -> Comparable<*> {
    override fun invoke(word: ForkUserWords.Word): Comparable<*> = if (classId == 24) word.count else word.lastSeen
}

/** The filter [ForkUserWords.best] is given: a folded learned word one slip away from the folded typed word. */
class `Suggest$$ExternalSyntheticLambda2`(private val typed: String) : (String) -> Boolean {
    override fun invoke(folded: String) = ForkTypoHints.isOneSlip(typed, folded)
}
