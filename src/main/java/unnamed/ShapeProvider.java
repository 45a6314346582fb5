package unnamed;

/**
 * The theme's shapes: a corner size in dp per shape token, and the button shape built from them
 * once.
 */
public final class ShapeProvider {
    public final float[] corners;
    public ShapeValue shapeCache;

    public ShapeProvider(float[] corners) {
        this.corners = corners;
    }
}
