package helium314.keyboard.latin

import helium314.keyboard.latin.dictionary.Dictionary
import java.util.Locale
import kotlin.math.abs

/** Key neighbours on a QWERTZ layout and case matching for typo hints. */
object ForkTypoHints {

    /** horizontal stagger of the three letter rows, in key widths */
    val OFFSETS = floatArrayOf(0f, 0.25f, 0.75f)

    /**
     * Each letter mapped to the letters on the keys around it: within less than 1.5 key widths
     * in the same row, within less than one key width in the row above or below.
     */
    val NEIGHBOURS: Map<Char, String> = run {
        // Each key is a letter, its row index and its x position in key widths, including the row
        // offset.
        val keys = ArrayList<Triple<Char, Int, Float>>()
        arrayOf("qwertzuiop", "asdfghjkl", "yxcvbnm").forEachIndexed { row, letters ->
            letters.forEachIndexed { col, ch -> keys += Triple(ch, row, col + OFFSETS[row]) }
        }
        // Example: 'g' sits at x 4.25 in row 1. f and h are 1 away; t (4) and z (5) in the row
        // above are within 0.75; v (3.75) and b (4.75) below are 0.5 away. So 'g' gives "tzfhvb".
        keys.associate { (ch, row, x) ->
            ch to keys.filter { (other, otherRow, otherX) ->
                other != ch && abs(otherRow - row).let { d ->
                    if (d == 0) abs(otherX - x) < 1.5f else d == 1 && abs(otherX - x) < 1f
                }
            }.joinToString("") { it.first.toString() }
        }
    }

    /** Whether b differs from a by one neighbouring key or by two swapped adjacent letters. */
    internal fun isOneSlip(a: String, b: String): Boolean {
        // With equal lengths and a != b, the scan below stops at a differing index before running
        // off the end.
        if (a.length != b.length || a == b) return false
        var diff = 0
        while (a[diff] == b[diff]) diff++
        val r = diff + 1
        val len = a.length
        // One substitution: the rest matches and b's letter is a neighbour of a's. Example:
        // "hello" and "jello".
        if (a.regionMatches(r, b, r, len - r) &&
            NEIGHBOURS[a[diff]]?.contains(b[diff]) == true
        ) return true
        // two adjacent letters swapped
        return r < len && a[diff] == b[r] && a[r] == b[diff] && a.regionMatches(r + 1, b, r + 1, len - r - 1)
    }

    /** Gives the word the case of the typed input. */
    internal fun matchCase(input: String, word: String): String = when {
        // all-caps input gives an all-caps word; otherwise only a capital first letter carries over
        input.length > 1 && input.all { it.isUpperCase() } -> word.uppercase(Locale.ROOT)
        // Example: input "Teh" and word "the" give "The". A single capital such as "I" lands here,
        // not in the all-caps branch.
        word.isNotEmpty() && input[0].isUpperCase() && !word[0].isUpperCase() ->
            word[0].toString().uppercase(Locale.ROOT) + word.substring(1)
        else -> word
    }

    class HintInfo(
        word: String,
        previousWord: String,
        score: Int,
        kind: Int,
        dictionaryType: Dictionary,
        indexOfTouchPointOfSecondWord: Int,
        autoCommitFirstWordConfidence: Int
    ) : SuggestedWords.SuggestedWordInfo(
        word, previousWord, score, kind, dictionaryType, indexOfTouchPointOfSecondWord, autoCommitFirstWordConfidence
    )
}
