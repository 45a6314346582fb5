package unnamed;

/** Insets of a view's four edges, in pixels. */
public final class EdgeInsets {
    public final float top;
    public final float right;
    public final float bottom;
    public final float left;

    public EdgeInsets(float top, float right, float bottom, float left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }

    /**
     * A copy with the given edges. Bit i of keep (0 top, 1 right, 2 bottom, 3 left) keeps that edge
     * of source and ignores the value given for it.
     */
    public static EdgeInsets copy(EdgeInsets source, float top, float right, float bottom, float left, int keep) {
        return new EdgeInsets((keep & 1) != 0 ? source.top : top, (keep & 2) != 0 ? source.right : right,
                (keep & 4) != 0 ? source.bottom : bottom, (keep & 8) != 0 ? source.left : left);
    }
}
