/*
 * An immutable pixel rectangle; width is derived from its horizontal edges.
 */
package unnamed;

/** The bounds of an anchor in pixels. */
public final class Anchor {
  public final int left;
  public final int top;
  public final int right;
  public final int bottom;

  public Anchor(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  /**
   * For example, left 10 and right 50 give 40.
   */
  public int width() {
    return right - left;
  }
}
