package unnamed;

import kotlin.jvm.functions.Function1;

/** An observed scope: the keys it read, and what to call for each key it no longer reads. */
public final class Entry {
    public final OpenHashSet keys;
    public final Function1 onExit;

    public Entry(OpenHashSet keys, Function1 onExit) {
        this.keys = keys;
        this.onExit = onExit;
    }
}
