package helium314.keyboard.latin.utils;

/**
 * A learned word.
 *
 * @param word     the word as typed ("pracoval", "Žluťoučký")
 * @param folded   its [foldDiacritics] form ("pracoval", "zlutoucky")
 * @param count    how often it was used
 * @param lastSeen when it was last seen
 */
public final class ForkUserWords$Word {
    /**
     * count and lastSeen change only under ForkUserWords.lock; word is the map key.
     */
    public final String folded;
    public int count;
    public long lastSeen;
    public final String word;

    public ForkUserWords$Word(final String word, final String folded, final int count, final long lastSeen) {
        this.word = word;
        this.folded = folded;
        this.count = count;
        this.lastSeen = lastSeen;
    }
}
