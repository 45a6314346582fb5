package unnamed;

/** The theme's shapes: their corner sizes, by which components pick a default shape. */
public final class ThemeShapes {
    public final ShapeSet defaultShape;

    public ThemeShapes(ShapeSet defaultShape) {
        this.defaultShape = defaultShape;
    }
}
