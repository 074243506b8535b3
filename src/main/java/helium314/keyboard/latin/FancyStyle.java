/*
 * Maps ASCII letters and digits to code points in per-style Unicode ranges, computed as a range
 * start plus the character's offset from 'A', 'a' or '0'. Other characters are handled by
 * decomposing them and converting only the base letter. Unconvertible input yields null.
 */
package helium314.keyboard.latin;

import java.text.Normalizer;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public enum FancyStyle {
    SCRIPT("Psací", 0x1D4D0, 0x1D4EA, -1),
    BOLD("Tučné", 0x1D400, 0x1D41A, 0x1D7CE),
    ITALIC("Kurzíva", 0x1D608, 0x1D622, -1),
    DOUBLE("Dvojité", 0x1D538, 0x1D552, 0x1D7D8),
    CIRCLED("Kroužky", 0x24B6, 0x24D0, -1),
    MONO("Strojopis", 0x1D670, 0x1D68A, 0x1D7F6);

    /**
     * Only DOUBLE uses these. The capitals listed here take these fixed code points instead of
     * upper plus their offset.
     */
    public static final Map<Integer, Integer> DOUBLE_HOLES = MapsKt.mapOf(
        new Pair<>((int) 'C', 0x2102),
        new Pair<>((int) 'H', 0x210D),
        new Pair<>((int) 'N', 0x2115),
        new Pair<>((int) 'P', 0x2119),
        new Pair<>((int) 'Q', 0x211A),
        new Pair<>((int) 'R', 0x211D),
        new Pair<>((int) 'Z', 0x2124)
    );

    public final String title;
    /**
     * These are the start code points of the ranges for A–Z, a–z and 0–9. A digit of -1 means the
     * style has no digit range.
     */
    public final int upper, lower, digit;

    FancyStyle(String title, int upper, int lower, int digit) {
        this.title = title;
        this.upper = upper;
        this.lower = lower;
        this.digit = digit;
    }

    public final String convert(int codePoint) {
        int cap = 'A', low = 'a', dig = '0';
        int newCodePoint;
        if (dig <= codePoint && codePoint < dig + 10) {
            if (this == CIRCLED) {
                // CIRCLED ignores digit: '0' is fixed, and '1' (49) gives 49 - 48 + 9311 = 9312.
                newCodePoint = codePoint == dig ? 0x24EA : codePoint - dig + 9311;
            } else {
                if (this.digit < 0) return null;
                newCodePoint = this.digit + codePoint - dig;
            }
        } else if (low <= codePoint && codePoint < low + 26) {
            // For example, BOLD 'c' gives 0x1D41A + 2 = 0x1D41C.
            newCodePoint = this.lower + codePoint - low;
        } else if (cap <= codePoint && codePoint < cap + 26) {
            Integer mappedCodePoint = (this == DOUBLE) ? DOUBLE_HOLES.get(codePoint) : null;
            newCodePoint = (mappedCodePoint != null) ? mappedCodePoint : this.upper + codePoint - cap;
        } else {
            // decompose and convert the base letter, keeping the combining marks
            if (Character.isValidCodePoint(codePoint)) {
                String decomposed = Normalizer.normalize(new String(Character.toChars(codePoint)), Normalizer.Form.NFD);
                int base = decomposed.codePointAt(0);
                // For example, 'é' decomposes under NFD to 'e' plus a combining mark. The 'e' is
                // converted and the mark is appended unchanged.
                if (decomposed.length() >= 2 && ((cap <= base && base < cap + 26) || (low <= base && base < low + 26)))
                    return convert(base) + decomposed.substring(1);
            }
            return null;
        }
        return new String(Character.toChars(newCodePoint));
    }

}
