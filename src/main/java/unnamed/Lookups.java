package unnamed;

/** Reads the composition locals that a node's layout provides. */
public final class Lookups {
    private Lookups() {
    }

    public static Object currentValueOf(State state, Key key) {
        return NodeLocals.read(state, key);
    }

    public static Object current(Object node, Object key) {
        return NodeLocals.read((ModifierNodeBase) node, key);
    }
}
