/*
 * Presents a fixed list of key specs as punctuation suggestions. Each stored entry is a key spec:
 * getWord decodes it into the text to insert, and getLabel decodes it into the text to show.
 * getInfo wraps the decoded word in a punctuation info with the highest score.
 */
package helium314.keyboard.latin;

import helium314.keyboard.keyboard.internal.KeySpecParser;
import helium314.keyboard.latin.common.ColorsKt;
import helium314.keyboard.latin.common.Constants;
import helium314.keyboard.latin.dictionary.Dictionary;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A placeholder for a suggestions pane in which there are only punctuation suggestions.
 */
public final class PunctuationSuggestions extends SuggestedWords {
    public PunctuationSuggestions(final ArrayList<SuggestedWordInfo> punctuationList) {
        super(punctuationList, null, false, false, false, 0, -1);
    }

    @Override
    public SuggestedWordInfo getInfo(final int indexOfSuggestedWord) {
        final String word = getWord(indexOfSuggestedWord);
        // A new info is built on each call, so changes to the returned object never reach the
        // stored list.
        return new SuggestedWordInfo(word, "",
                Integer.MAX_VALUE, SuggestedWordInfo.KIND_PUNCTUATION, Dictionary.DICTIONARY_HARDCODED,
                -1 /* indexOfTouchPointOfSecondWord */,
                -1 /* autoCommitFirstWordConfidence */);
    }

    @Override
    public String getLabel(final int indexOfSuggestedWord) {
        // Reads the raw spec through super, because the overridden getWord returns already decoded
        // text and the label would be lost.
        final String word = super.getWord(indexOfSuggestedWord);
        return KeySpecParser.getLabel(word);
    }

    @Override
    public String getWord(final int indexOfSuggestedWord) {
        final String word = super.getWord(indexOfSuggestedWord);
        final int code = KeySpecParser.getCode(word);
        // For CODE_OUTPUT_TEXT the spec's output text is returned instead of one code point.
        if (code == Constants.CODE_OUTPUT_TEXT) {
            return KeySpecParser.getOutputText(code, word);
        }
        // Any other spec yields the single code point given by its code.
        return ColorsKt.newSingleCodePointString(code);
    }

    @Override
    public String toString() {
        return "PunctuationSuggestions: " + " words=" + Arrays.toString(mSuggestedWordInfoList.toArray());
    }
}
