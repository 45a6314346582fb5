package unnamed;

/** What the children of one parent are measured against. */
public final class ChildMeasureContext {
    public final ParentNode parent;
    public final LayoutSpec layout;

    public ChildMeasureContext(ParentNode parent, LayoutSpec layout) {
        this.parent = parent;
        this.layout = layout;
    }
}
