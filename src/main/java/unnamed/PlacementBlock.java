package unnamed;

/** Places a measured child at the node's origin. */
public final class PlacementBlock {
  public final ShapeState placeable;
  public final int kind;

  public PlacementBlock(ShapeState placeable, int kind) {
    this.placeable = placeable;
    this.kind = kind;
  }
}
