package helium314.keyboard.latin.utils;

import java.text.Normalizer;
import java.util.Locale;

import kotlin.text.Regex;

public abstract class ForkUserWordsKt {
    public static final Regex COMBINING_MARKS = new Regex("\\p{Mn}+");

    // Lowercases the word; if it contains non-ASCII characters it is also decomposed (NFD) and
    // its combining marks are removed, so accented letters fold to their base letters.
    public static final String foldDiacritics(String str) {
        // ASCII-only words are just lowercased, skipping normalization.
        int i = 0;
        while (true) {
            if (i >= str.length()) {
                // Locale.ROOT keeps the result independent of the device locale.
                return str.toLowerCase(Locale.ROOT);
            } else if (str.charAt(i) < 128) {
                i++;
            } else {
                // "Žluťoučký" lowercases to "žluťoučký", NFD splits ž into z plus a caron, and
                // removing the marks gives "zlutoucky".
                return COMBINING_MARKS.replace(Normalizer.normalize(str.toLowerCase(Locale.ROOT), Normalizer.Form.NFD), "");
            }
        }
    }
}
