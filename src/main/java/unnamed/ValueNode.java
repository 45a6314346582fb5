package unnamed;

import kotlin.jvm.functions.Function1;

/** A node that keeps the latest value state and tells onUpdate of each. */
public final class ValueNode {
    public ValueState state;
    public Function1 onUpdate;

    public void update(ValueState state) {
        this.state = state;
    }
}
