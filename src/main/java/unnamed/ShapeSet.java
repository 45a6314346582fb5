package unnamed;

/** The theme's shapes by their corner sizes in dp, from extra small to extra large. */
public final class ShapeSet {
    public final float[] cornerSizes;

    public ShapeSet(float[] cornerSizes) {
        this.cornerSizes = cornerSizes;
    }
}
