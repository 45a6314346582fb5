package unnamed;

/**
 * Looks a shape token's corner size up in the theme's shapes.
 */
public final class CornerSizes {
    private CornerSizes() {
    }

    public static SizeValue cornerOf(ShapeProvider shapes, int token) {
        return SizeValue.of(shapes.corners[token]);
    }
}
