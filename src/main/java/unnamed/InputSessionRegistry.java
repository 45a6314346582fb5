package unnamed;

import kotlin.jvm.functions.Function0;

/** The open input sessions of a view; onEmpty runs when the last one is closed. */
public final class InputSessionRegistry {
    public final ObjectVector sessions = new ObjectVector();
    public final Function0 onEmpty;

    public InputSessionRegistry(Function0 onEmpty) {
        this.onEmpty = onEmpty;
    }
}
