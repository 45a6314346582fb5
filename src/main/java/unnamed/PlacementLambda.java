package unnamed;

/**
 * Places a measured child at the layout's origin.
 */
public final class PlacementLambda {
    public final ShapeState placeable;
    public final int kind;

    public PlacementLambda(ShapeState placeable, int kind) {
        this.placeable = placeable;
        this.kind = kind;
    }
}
