package unnamed;

/** The shape of a shape token: tokens 0 to 4 round corners by the set's sizes, others fully. */
public final class ShapeFactory {
    private ShapeFactory() {
    }

    public static Shape resolve(ShapeSet shapes, int token) {
        return new RoundedShape(token < shapes.cornerSizes.length ? shapes.cornerSizes[token] : -1f);
    }
}
