package unnamed;

/**
 * Reads a composition local that a node's layout provides; null when none is provided.
 */
public final class NodeLocals {
    private NodeLocals() {
    }

    public static Object read(ModifierNodeBase node, Object key) {
        return node.locals.get(key);
    }
}
