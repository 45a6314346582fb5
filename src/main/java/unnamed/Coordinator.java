package unnamed;

/** Coordinates a layout's nodes: its tree, the child count it last saw, and its nodes by key. */
public final class Coordinator {
    public final Tree tree;
    public int lastChildCount;
    public final Table nodes;

    public Coordinator(Tree tree, Table nodes) {
        this.tree = tree;
        this.nodes = nodes;
    }
}
