package unnamed;

/** Places a popup of the given width against its anchor inside the window; returns the x offset. */
public interface PositionProvider {
  int align(Anchor anchorBounds, long windowSize, int menuWidth, LayoutDirection layoutDirection);
}
