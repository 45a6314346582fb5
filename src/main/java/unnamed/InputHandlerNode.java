package unnamed;

import kotlin.jvm.functions.Function1;

/** A node that builds what it draws once per size: block takes a CacheDrawContext. */
public final class InputHandlerNode extends ModifierNodeBase {
    public final Function1 block;

    public InputHandlerNode(Function1 block) {
        this.block = block;
    }
}
