/*
 * Checks the typing aids LatinIME applies on top of plain typing, each through typed text and what
 * ends up in the field or the strip. The aids are typo fixes and their reverting, password fields,
 * learned words and their case-matching hints, text shortcut phrases, and the Samsung import
 * broadcast. ForkUserWords keeps static state and writes on its executor, so setUp drains that
 * executor and resets the state under its lock. The user dictionary provider is registered before
 * each test, because the shortcuts are read from it; TextShortcuts.cache is cleared so they are
 * read again. The last test calls the rule functions directly.
 */
package helium314.keyboard.latin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.UserDictionary
import android.text.InputType
import android.util.Base64
import cz.adamhorak.klavesnice.verejna.R
import helium314.keyboard.ImeHost
import helium314.keyboard.keyboard.emoji.RecentEmojis
import helium314.keyboard.latin.common.Constants
import helium314.keyboard.latin.suggestions.SuggestionStripView
import helium314.keyboard.latin.utils.`ForkUserWords$$ExternalSyntheticLambda0`
import helium314.keyboard.latin.utils.ForkUserWords
import helium314.keyboard.latin.utils.SamsungImportReceiver
import helium314.keyboard.latin.utils.TextShortcuts
import helium314.keyboard.latin.utils.prefs
import helium314.keyboard.stubs.UserDictionaryStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class TypingAidsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        // The provider is registered before anything reads the user dictionary, so phrases added
        // in the tests are found.
        Robolectric.setupContentProvider(UserDictionaryStandIn::class.java, UserDictionary.AUTHORITY)
        TextShortcuts.cache = null
        // the learned words are static: start each test without the ones of the tests before
        drainLearned()
        synchronized(ForkUserWords.lock) {
            ForkUserWords.words.clear()
            ForkUserWords.appContext = null
            ForkUserWords.loaded = false
            ForkUserWords.dirty = false
            ForkUserWords.flushQueued = false
        }
    }

    /**
     * This submits an empty task and blocks on get(), so the test continues only once the executor
     * has reached it; value also creates the executor if it did not exist yet.
     */
    private fun drainLearned() = (ForkUserWords.executor.value as ExecutorService).submit {}.get()

    /**
     * Returns the strip's current suggested words, read fresh on each call.
     */
    private fun strip(host: ImeHost) = host.inputView.findViewById<SuggestionStripView>(R.id.suggestion_strip)!!.suggestedWords

    private fun pick(host: ImeHost, word: String) {
        val words = strip(host)
        // first throws if the word is not offered, which fails the test.
        host.ime.pickSuggestionManually(words.getInfo((0 until words.size()).first { words.getWord(it) == word }))
    }

    @Test fun typoIsFixedCountedAndRevertedByDelete() {
        val host = ImeHost()
        host.type("dekuji ")
        // The fix adds the diacritic, and the preference counter records one fix.
        assertEquals("děkuji ", host.field.text.toString())
        assertEquals(1, host.ime.prefs().getInt("fork_typo_fixed_count", 0))
        host.tapKey(host.key(Constants.CODE_DELETE)!!)
        // Delete straight after a fix restores the typed word and also takes back the space.
        assertEquals("dekuji", host.field.text.toString())
        // the reverted fix is left alone from now on
        host.type(" you dont. ty dont dekuji ")
        // dont after you becomes don't and counts as the second fix; after ty it stays, and
        // dekuji, reverted before, is not fixed again.
        assertEquals("dekuji you don't. ty dont dekuji ", host.field.text.toString())
        assertEquals(2, host.ime.prefs().getInt("fork_typo_fixed_count", 0))
        // so is a reverted abbreviation
        host.type("tv ")
        host.tapKey(host.key(Constants.CODE_DELETE)!!)
        host.type(" tv ")
        // tv, fixed and then reverted, is left as typed the second time.
        assertEquals("dekuji you don't. ty dont dekuji tv tv ", host.field.text.toString())
    }

    @Test fun passwordFieldIsTypedAsItIs() {
        val host = ImeHost { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        host.type("heslo muzu")
        // In a password field the strip offers only punctuation.
        assertTrue(strip(host) is PunctuationSuggestions) // no typed word, hint or phrase
        host.type(" ")
        drainLearned()
        assertEquals("heslo muzu ", host.field.text.toString())
        // Nothing typed in the password field is learned.
        assertTrue(ForkUserWords.words.isEmpty())
    }

    @Test fun learnedWordsAreSavedLoadedAndHintedInTheTypedCase() {
        val host = ImeHost()
        drainLearned()
        host.type("to pracoval pracoval. ")
        // Finishing the input view lets the learned words be saved; draining waits for that.
        host.ime.onFinishInputView(false)
        drainLearned()
        synchronized(ForkUserWords.lock) { ForkUserWords.words.clear(); ForkUserWords.loaded = false }
        `ForkUserWords$$ExternalSyntheticLambda0`(0).run()
        // The map emptied above holds pracoval again with count 2, one for each time it was typed,
        // so the count was read back from what had been saved.
        assertEquals(2, ForkUserWords.words["pracoval"]!!.count)
        host.startInput()
        host.type("Prscoval")
        // Index 1 is a hint built from the learned word for the single slip in Prscoval.
        assertTrue(strip(host).getInfo(1) is ForkTypoHints.HintInfo)
        pick(host, "Pracoval")
        // The picked hint keeps the capital of the typed word.
        assertEquals("to pracoval pracoval. Pracoval ", host.field.text.toString())
    }

    @Test fun shortcutOffersItsPhrasesAndPickingOneReplacesIt() {
        UserDictionary.Words.addWord(context, "Na shledanou", 250, "na sh", null)
        UserDictionary.Words.addWord(context, "Nashle", 250, "na sh", null)
        // This fills TextShortcuts' cache from the dictionary before the host starts.
        TextShortcuts.all(context)
        val host = ImeHost()
        host.type("na sh")
        // The strip shows the last typed word first, then the phrases stored under the two-word
        // shortcut.
        assertEquals(listOf("sh", "Na shledanou", "Nashle"), (0 until strip(host).size()).map { strip(host).getWord(it) })
        pick(host, "Na shledanou")
        // Picking the phrase replaces the whole shortcut na sh, not only sh.
        assertEquals("Na shledanou ", host.field.text.toString())
        // Each pick adds one to the phrase's count in fork_phrase_uses.
        assertEquals(1, context.getSharedPreferences("fork_phrase_uses", Context.MODE_PRIVATE).getInt("Na shledanou", 0))
        // a phone number under a two-word shortcut takes the shortcut's first word along too
        UserDictionary.Words.addWord(context, "777 123 456", 250, "muj tel", null)
        // The cache is cleared so that the number just added is read.
        TextShortcuts.cache = null
        TextShortcuts.all(context)
        host.type("muj tel")
        pick(host, "777 123 456")
        assertEquals("Na shledanou 777 123 456 ", host.field.text.toString())
    }

    @Test fun samsungImportAddsShortcutsOnceAndRecentEmojis() {
        fun base64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.DEFAULT)
        // Shortcut rows may span lines: the phrase in rows 0 and 1 holds a newline. Both rows
        // carry the same phrase, and row 2 has shortcut NULL.
        val intent = Intent("cz.adamhorak.klavesnice.verejna.SAMSUNG_IMPORT").setPackage(context.packageName)
            .putExtra("shortcuts", base64("Row: 0 shortcut=dk, phrase=Děkuji\nmoc\nRow: 1 shortcut=DK, phrase=Děkuji\nmoc\nRow: 2 shortcut=NULL, phrase=x\n"))
            .putExtra("emojis", base64("Row: 0 msg_request_emoji=[😀, :), 👍]\n"))
        var summary: String? = null
        // The ordered broadcast ends with this receiver, which reads the import receiver's result
        // data.
        context.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { summary = resultData }
        }, null, 0, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The shortcut rows add one phrase for two shortcuts, and two of the three emoji items are
        // kept.
        assertEquals("shortcuts 1/2 emojis 2", summary)
        val groups = TextShortcuts.all(context)
        // The phrase with the newline is stored only once, even though the dk and DK rows both
        // carry it.
        assertEquals(1, groups.flatMap { g -> g.phrases.map { it.text } }.count { it == "Děkuji\nmoc" })
        // beside the phrases the assets seed, one of them under its shortcut rule
        assertTrue(groups.any { g -> g.shortcut == "sp" && g.phrases.any { it.text == "S pozdravem" } })
        RecentEmojis.init(context)
        // :) is dropped from the recents; the two emojis keep their order.
        assertEquals(listOf("😀", "👍"), RecentEmojis.get())
    }

    @Test fun rulesOfSlipsFixesPhrasesAndImportRows() {
        // h to j counts as one slip and so does swapping e and l, but e to x does not, so not
        // every one-letter change is a slip; an unchanged word is no slip either.
        assertTrue(ForkTypoHints.isOneSlip("hello", "jello"))
        assertTrue(ForkTypoHints.isOneSlip("hello", "hlelo"))
        assertFalse(ForkTypoHints.isOneSlip("hello", "hxllo"))
        assertFalse(ForkTypoHints.isOneSlip("hello", "hello"))
        // its does not fit after on, lets does not fit after she, and id fits when no words come
        // before it.
        assertFalse(ForkTypoCorrections.fitsBefore("its", listOf("on")))
        assertFalse(ForkTypoCorrections.fitsBefore("lets", listOf("she")))
        assertTrue(ForkTypoCorrections.fitsBefore("id", emptyList()))
        // The spaces around teh are accepted; a single letter or a word with an apostrophe is not
        // a valid typo.
        assertTrue(ForkTypoCorrections.isValidTypo(" teh "))
        assertFalse(ForkTypoCorrections.isValidTypo("a") || ForkTypoCorrections.isValidTypo("don't"))
        // a bare abbreviation in capitals; with an ending it can't be told from a word
        assertEquals(listOf(null, null, "TV"), listOf("hra", "vše", "tv").map { ForkTypoCorrections.fixFor(context, it, "Je to ") })
        assertNull(ForkTypoCorrections.fixFor(context, "it", "")) // English: no abbreviation
        assertNull(ForkTypoCorrections.fixFor(context, "its", "you on ")) // the possessive
        assertEquals("It's", ForkTypoCorrections.fixFor(context, "Its", "you know "))

        for ((shortcut, phrase) in listOf("dk" to "Děkuji", "dkm" to "Děkuji moc", "\u2060" to "777 123 456", "\u2060" to "jan@example.cz"))
            UserDictionary.Words.addWord(context, phrase, 250, shortcut, null)
        TextShortcuts.all(context)
        // dk is a prefix of dkm, so both phrases are offered.
        assertEquals(listOf("Děkuji", "Děkuji moc"), TextShortcuts.phrasesFor(context, "dk", "app", "", false))
        // After 777 in the text, typing 123 finds the number, and it is also offered with +420 in
        // front.
        assertEquals(listOf("777 123 456", "+420 777 123 456"), TextShortcuts.phrasesFor(context, "123", "app", "777 ", false))
        assertEquals(listOf("jan@example.cz"), TextShortcuts.phrasesFor(context, "mail", "app", "", false))

        // decode turns input that is not valid Base64 into an empty string instead of throwing.
        assertEquals("", SamsungImportReceiver.decode("!!"))
    }
}
