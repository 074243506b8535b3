package kotlin.io;

import helium314.keyboard.latin.utils.ForkUserWordsKt;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Line handlers by classId; 3 (the only one used) reads one saved line of the learned words,
 * "word<TAB>count<TAB>lastSeen", into a ForkUserWords.Word added to the list.
 * <p>The word class is found through the thread's context class loader: a test sandbox such as
 * Robolectric's loads kotlin.* classes outside the loader of the app's classes.
 */
public final class TextStreamsKt$$ExternalSyntheticLambda0 implements Function1<String, Unit> {
    public final int classId;
    public final Object list;

    public TextStreamsKt$$ExternalSyntheticLambda0(final int classId, final Object list) {
        this.classId = classId;
        this.list = list;
    }

    @Override
    public final Unit invoke(final String line) {
        final String[] parts = line.split("\t");
        if (parts.length != 3) return Unit.INSTANCE;
        try {
            ((ArrayList<Object>) list).add(Class.forName("helium314.keyboard.latin.utils.ForkUserWords$Word", true,
                            Thread.currentThread().getContextClassLoader())
                    .getConstructor(String.class, String.class, int.class, long.class)
                    .newInstance(parts[0], ForkUserWordsKt.foldDiacritics(parts[0]),
                            Integer.parseInt(parts[1]), Long.parseLong(parts[2])));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return Unit.INSTANCE;
    }
}
