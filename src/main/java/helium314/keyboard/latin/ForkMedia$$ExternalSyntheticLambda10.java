/*
 * Supplies a lazily created executor. Every call to invoke returns a new single-thread executor
 * whose thread is a daemon named ForkUserWords.
 */
package helium314.keyboard.latin;

import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;

/** Lazy initialisers by classId; 3 (the only one used) makes the executor of the learned words: one daemon thread. */
public final class ForkMedia$$ExternalSyntheticLambda10 implements Function0<Object> {
    public final int classId;

    public ForkMedia$$ExternalSyntheticLambda10(final int classId) {
        this.classId = classId;
    }

    @Override
    public final Object invoke() {
        return Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "ForkUserWords");
            // A daemon thread does not keep the process alive on its own.
            thread.setDaemon(true);
            return thread;
        });
    }
}
