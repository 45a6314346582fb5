package unnamed;

/** A measured node: its size, how it is aligned and how its child is placed. */
public final class LayoutResult {
  public final int width;
  public final int height;
  public final Alignment alignment;
  public final PlacementBlock placement;

  public LayoutResult(int width, int height, Alignment alignment, PlacementBlock placement) {
    this.width = width;
    this.height = height;
    this.alignment = alignment;
    this.placement = placement;
  }
}
