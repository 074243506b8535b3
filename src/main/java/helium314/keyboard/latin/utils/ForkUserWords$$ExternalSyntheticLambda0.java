/*
 * A Runnable whose classId picks one of three jobs, run on whatever thread executes it.
 * ForkUserWords queues id 0 to load and id 4 to save on its executor, and id 3 scrolls the
 * clipboard strip. Load and save read and change the ForkUserWords static state under
 * ForkUserWords.lock, with the file work done outside the lock. loaded, set by the load, is what
 * lets scheduleFlush queue saves at all. flushQueued, cleared by the save, stops a second save
 * from being queued while one is pending.
 */
package helium314.keyboard.latin.utils;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import helium314.keyboard.keyboard.KeyboardSwitcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.io.TextStreamsKt$$ExternalSyntheticLambda0;
import kotlin.text.Charsets;
import kotlin.time.Duration;

public final class ForkUserWords$$ExternalSyntheticLambda0 implements Runnable {
    public final int classId;

    public ForkUserWords$$ExternalSyntheticLambda0(final int classId) {
        this.classId = classId;
    }

    /**
     * This constructor ignores its argument and always builds the scroll job, id 3.
     */
    public ForkUserWords$$ExternalSyntheticLambda0(final Duration.Companion companion) {
        this.classId = 3;
    }

    // Reads the saved words and merges them into the map, adding up counts of words already there.
    private void loadWords() {
        // Until init has set the context there is no files directory to read, so nothing happens.
        final Context appContext = ForkUserWords.appContext;
        if (appContext == null) {
            return;
        }
        final ArrayList<ForkUserWords.Word> list = new ArrayList<>();
        try {
            final File file = new File(appContext.getFilesDir(), "fork_user_words.tsv");
            if (file.exists()) {
                // Each line goes, together with list, to the line handler, and whatever entries
                // end up in list are merged below. A read failure is only logged, and loading
                // still completes with what was collected.
                TextStreamsKt.forEachLine(
                        new BufferedReader(new InputStreamReader(new FileInputStream(file), Charsets.UTF_8)),
                        new TextStreamsKt$$ExternalSyntheticLambda0(3, list));
            }
        } catch (Exception e) {
            Log.w("ForkUserWords", "could not read the learned words", e);
        }
        // The file is read outside the lock and only the merge holds it. Words learned before
        // loading finished are therefore kept and combined rather than overwritten.
        synchronized (ForkUserWords.lock) {
            final HashMap<String, ForkUserWords.Word> words = ForkUserWords.words;
            for (final ForkUserWords.Word word : list) {
                final ForkUserWords.Word existing = words.get(word.word);
                if (existing == null) {
                    words.put(word.word, word);
                    continue;
                }
                // A word that is both learned in memory and saved gets its counts summed: count 3
                // seen at 100 plus a saved count 5 seen at 80 becomes count 8 seen at 100.
                existing.count += word.count;
                existing.lastSeen = Math.max(existing.lastSeen, word.lastSeen);
            }
            if (words.size() > ForkUserWords.MAX_ENTRIES) {
                ForkUserWords.trim();
            }
            // Setting loaded unblocks scheduleFlush, so no save replaces the file before its
            // contents were merged. version tells readers that the map changed.
            ForkUserWords.loaded = true;
            ForkUserWords.version++;
        }
    }

    // Writes all words to a temporary file and moves it over the saved one; on failure the words
    // stay marked as changed.
    private void saveWords() {
        final Context appContext = ForkUserWords.appContext;
        if (appContext == null) {
            return;
        }
        final String text;
        synchronized (ForkUserWords.lock) {
            // Cleared first so that a later scheduleFlush can queue again, even if nothing is
            // written this time.
            ForkUserWords.flushQueued = false;
            if (!ForkUserWords.dirty) {
                return;
            }
            // dirty is cleared and lastFlush stamped before writing. Words learned during the
            // write mark the map dirty again, and the next non-forced save waits 30 seconds from
            // this point.
            ForkUserWords.dirty = false;
            ForkUserWords.lastFlush = SystemClock.elapsedRealtime();
            final HashMap<String, ForkUserWords.Word> words = ForkUserWords.words;
            // The text is built under the lock and written outside it. Each line holds word, count
            // and lastSeen separated by tabs, for example pracoval, 3 and a millisecond time.
            final StringBuilder builder = new StringBuilder(words.size() * 16);
            for (final ForkUserWords.Word word : words.values()) {
                builder.append(word.word);
                builder.append('\t');
                builder.append(word.count);
                builder.append('\t');
                builder.append(word.lastSeen);
                builder.append('\n');
            }
            text = builder.toString();
        }
        try {
            final File file = new File(appContext.getFilesDir(), "fork_user_words.tsv");
            final File tmpFile = new File(appContext.getFilesDir(), "fork_user_words.tsv.tmp");
            FilesKt.writeText(tmpFile, text, Charsets.UTF_8);
            // Writing the temporary file first leaves the saved file whole if the write fails. If
            // the rename does not replace it, the old file is deleted and the rename is tried once
            // more.
            if (!tmpFile.renameTo(file)) {
                file.delete();
                tmpFile.renameTo(file);
            }
        } catch (Exception e) {
            Log.w("ForkUserWords", "could not save the learned words", e);
            synchronized (ForkUserWords.lock) {
                // Marking the map dirty again lets a later scheduleFlush retry the save.
                ForkUserWords.dirty = true;
            }
        }
    }

    @Override
    public final void run() {
        // 0 loads, 3 scrolls the clipboard strip to its
        // right end, any other id saves.
        switch (this.classId) {
            case 0:
                this.loadWords();
                return;
            case 3:
                KeyboardSwitcher.getInstance().mClipboardStripScrollView.fullScroll(View.FOCUS_RIGHT);
                return;
            default:
                this.saveWords();
        }
    }
}
