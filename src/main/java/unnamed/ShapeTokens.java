package unnamed;

/** Corner sizes of the theme's shapes, in dp, from extra small to extra large. */
public final class ShapeTokens {
    public static final float[] defaultShapes = {4f, 8f, 12f, 16f, 28f};

    private ShapeTokens() {
    }
}
