package helium314.keyboard.keyboard.clipboard;

import kotlin.jvm.functions.Function0;

/** One inline-confirmation choice (label + primary emphasis + action). */
public final class ClipboardSelectionBar$Choice {

    /**
     * Label shows as a chip; primary chips are styled at weight 600, others at 500.
     */
    public final String label;

    public final boolean primary;

    public final Function0 action;

    public ClipboardSelectionBar$Choice(String label, boolean primary, Function0 action) {
        this.label = label;
        this.primary = primary;
        this.action = action;
    }
}
