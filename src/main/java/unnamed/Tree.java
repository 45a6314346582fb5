package unnamed;

/**
 * A layout node: its children (a Holder of an ObjectVector), the root of its lookahead pass if any,
 * and whether it waits to be measured again. It also stands for work that can be cancelled.
 */
public class Tree {
    private final Holder children = new Holder();
    public Object pendingRoot;
    public final MeasureDelegate delegate = new MeasureDelegate();
    public boolean remeasurePending;
    public boolean cancelled;

    public Tree() {
        children.items = new ObjectVector();
    }

    public Object children() {
        return children;
    }

    public boolean isRemeasurePending() {
        return remeasurePending;
    }

    /** Asks for a lookahead measure pass of tree. */
    public static void requestPendingRemeasure(Tree tree, boolean force, int defaults) {
        tree.delegate.pending = true;
    }

    /** Asks for tree to be measured again. */
    public static void requestRemeasure(Tree tree, boolean force, int defaults) {
        tree.remeasurePending = true;
    }

    public void cancel() {
        cancelled = true;
    }
}
