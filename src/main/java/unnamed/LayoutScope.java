package unnamed;

/** What a node measures in: the density for dp to px, and the layout of the measured result. */
public interface LayoutScope {
  int roundToPx(float dp);

  LayoutResult layout(int width, int height, Alignment alignment, PlacementBlock placement);
}
