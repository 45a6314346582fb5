package unnamed;

/** A node that tracks its bounds in its layout, and the rectangle they make. */
public final class State extends ModifierNodeBase {
    public Bounds bounds;
    public LayoutRect rect;
}
