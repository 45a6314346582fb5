package unnamed;

/** A walk over nodes, active until a node matches. */
public final class TraversalState {
    public boolean active = true;
}
