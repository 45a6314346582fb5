package unnamed;

/**
 * Where a layout puts its measured child: the child, and the kind of placement (22 places it at the
 * layout's origin).
 */
public final class PlacementLambda {
    public final ShapeState placeable;
    public final int kind;

    public PlacementLambda(ShapeState placeable, int kind) {
        this.placeable = placeable;
        this.kind = kind;
    }
}
