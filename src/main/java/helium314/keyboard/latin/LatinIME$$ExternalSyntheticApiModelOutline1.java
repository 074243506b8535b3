/*
 * Returns the upright typeface of the family at the given weight, using the API 28 create overload
 * with italic set to false.
 */
package helium314.keyboard.latin;

import android.graphics.Typeface;

/** API 28 call, kept apart so that older versions never load it. */
public final /* synthetic */ class LatinIME$$ExternalSyntheticApiModelOutline1 {
    public static /* synthetic */ Typeface m(Typeface family, int weight) {
        return Typeface.create(family, weight, false);
    }
}
