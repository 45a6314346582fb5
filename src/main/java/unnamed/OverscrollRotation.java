package unnamed;

/** How far a layout is stretched past its edge: 1 when it is not. */
public final class OverscrollRotation {
    public float scale = 1f;

    public float getScale() {
        return scale;
    }
}
