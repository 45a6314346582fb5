package unnamed;

/** A node a predicate is tested on. */
public final class NodeCandidate {
    public final Object node;

    public NodeCandidate(Object node) {
        this.node = node;
    }
}
