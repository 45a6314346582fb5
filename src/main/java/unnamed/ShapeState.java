package unnamed;

/** A measured child, ready to be placed: its size in pixels. */
public class ShapeState {
  public final int width;
  public final int height;

  public ShapeState(int width, int height) {
    this.width = width;
    this.height = height;
  }
}
