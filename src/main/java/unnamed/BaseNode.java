package unnamed;

import java.util.ArrayList;

/** A modifier node that other nodes can be delegated to, so they are attached together with it. */
public abstract class BaseNode extends ModifierNodeBase {
    public final ArrayList<ModifierNodeBase> delegates = new ArrayList<>();

    /** Makes node a part of this one; it is returned. */
    public final ModifierNodeBase delegate(ModifierNodeBase node) {
        delegates.add(node);
        return node;
    }

    /** Called when the node is attached to a layout. */
    public void onAttach() {
    }
}
