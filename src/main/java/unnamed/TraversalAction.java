package unnamed;

/** What a walk over nodes does after a node. */
public enum TraversalAction {
    ContinueTraversal,
    CancelTraversal
}
