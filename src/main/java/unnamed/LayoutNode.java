package unnamed;

/** A node of a layout; dirty until it is measured again. */
public final class LayoutNode {
    public boolean dirty;
}
