package helium314.keyboard.latin.utils;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import helium314.keyboard.latin.ForkMedia$$ExternalSyntheticLambda10;
import helium314.keyboard.latin.Suggest$$ExternalSyntheticLambda0;
import helium314.keyboard.latin.Suggest$$ExternalSyntheticLambda2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

/**
 * Learned words with how often they were used, kept in memory by word and saved as a
 * tab-separated file (word, count, last seen) in the app's files directory.
 * <p>Loading and saving run on a background executor.
 */
public abstract class ForkUserWords {

    /**
     * A learned word.
     *
     * @param word     the word as typed ("pracoval", "Žluťoučký")
     * @param folded   its [foldDiacritics] form ("pracoval", "zlutoucky")
     * @param count    how often it was used
     * @param lastSeen when it was last seen
     */
    public static final class Word {
        /**
         * count and lastSeen change only under ForkUserWords.lock; word is the map key.
         */
        public final String folded;
        public int count;
        public long lastSeen;
        public final String word;

        public Word(final String word, final String folded, final int count, final long lastSeen) {
            this.word = word;
            this.folded = folded;
            this.count = count;
            this.lastSeen = lastSeen;
        }
    }

    // at most this many words are kept
    static final int MAX_ENTRIES = 5000;
    /**
     * Guards every static field here; words is only read or changed while holding it.
     */
    public static final Object lock = new Object();
    public static final HashMap<String, Word> words = new HashMap<>();
    public static Context appContext;
    public static boolean dirty;
    public static boolean loaded;
    public static boolean flushQueued;
    public static long lastFlush;

    public static final Lazy executor = LazyKt.lazy(
            LazyThreadSafetyMode.SYNCHRONIZED, new ForkMedia$$ExternalSyntheticLambda10(3));

    // incremented once the saved words have been loaded
    public static volatile int version = 0;

    // Remembers the application context once and loads the saved words on the worker thread.
    public static void init(final Context context) {
        synchronized (lock) {
            // Only the first call stores the context and starts loading; later calls return at
            // once.
            if (appContext != null) return;
            appContext = context.getApplicationContext();
        }
        ((ExecutorService) executor.getValue()).execute(new ForkUserWords$$ExternalSyntheticLambda0(0));
    }

    // Counts a committed word, trims past MAX_ENTRIES and saves now and then.
    public static void learn(final String word) {
        synchronized (lock) {
            Word w = words.get(word);
            if (w == null) words.put(word, w = new Word(word, ForkUserWordsKt.foldDiacritics(word), 0, 0L));
            w.count++;
            w.lastSeen = System.currentTimeMillis();
            dirty = true;
            if (words.size() > MAX_ENTRIES) trim();
        }
        scheduleFlush(false);
    }

    /**
     * The most used learned word of the given length whose folded form the given filter accepts,
     * with its count, or null if there is none.
     */
    public static @Nullable Pair<String, Integer> best(final int length, final Suggest$$ExternalSyntheticLambda2 prefixMatch) {
        synchronized (lock) {
            Word best = null;
            for (final Word w : words.values()) {
                // The count check runs before the filter, so it is only called for words that
                // would win. On equal counts the first word in map order stays.
                if (w.word.length() == length
                        && (best == null || w.count > best.count)
                        && prefixMatch.invoke(w.folded)) {
                    best = w;
                }
            }
            return best != null ? new Pair<>(best.word, best.count) : null;
        }
    }

    // shrinks the map to 95% of MAX_ENTRIES, dropping the words that sort first
    public static void trim() {
        // Callers must hold lock. With 5200 words, drop is 5200 - 4750 = 450; at 4750 or fewer,
        // nothing is removed.
        final ArrayList<Word> list = new ArrayList<>(words.values());
        Collections.sort(list, ComparisonsKt.compareBy(
                new Suggest$$ExternalSyntheticLambda0(24),
                new Suggest$$ExternalSyntheticLambda0(25)));
        final int drop = words.size() - (MAX_ENTRIES * 19 / 20);
        for (int i = 0; i < drop; i++) {
            words.remove(list.get(i).word);
        }
    }

    public static void scheduleFlush(final boolean force) {
        final long now = SystemClock.elapsedRealtime();
        synchronized (lock) {
            // Nothing is saved before loading ends, so a save cannot replace the file with a map
            // missing the saved words. flushQueued allows only one pending save.
            if (!dirty || !loaded || flushQueued || appContext == null) return;
            // elapsedRealtime is unaffected by wall-clock changes, so the 30-second gap holds.
            if (!force && now - lastFlush < 30_000L) return; // roughly twice per minute at most
            flushQueued = true;
        }
        ((ExecutorService) executor.getValue()).execute(new ForkUserWords$$ExternalSyntheticLambda0(4));
    }
}
