/*
 * Holds the font style state in static fields shared by every user of the class. The private
 * constructor allows no instances.
 */
package helium314.keyboard.latin;

/**
 * The font style state: the active style (null = none), the picker view while attached, and whether the word
 * being typed is finished before the first styled letter.
 */
public final class FancyStyleState {
    public static FancyStyle style;
    public static FancyStyleView view;
    public static boolean finishWordFirst;

    private FancyStyleState() {}
}
