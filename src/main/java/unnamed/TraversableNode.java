package unnamed;

/** A node a walk visits; matched stops the walk. */
public final class TraversableNode {
    public final boolean matched;

    public TraversableNode(boolean matched) {
        this.matched = matched;
    }
}
