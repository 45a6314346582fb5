package unnamed;

import kotlin.jvm.functions.Function1;

/** An update: the new state made from the old one. */
public final class StateUpdate {
    public final Function1<Object, Object> apply;

    public StateUpdate(Function1<Object, Object> apply) {
        this.apply = apply;
    }
}
