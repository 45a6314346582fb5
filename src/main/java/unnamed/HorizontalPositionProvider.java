/*
 * Places a menu horizontally against an anchor by combining two alignments, and gives value
 * equality, hashing and text over those alignments.
 */
package unnamed;

public final class HorizontalPositionProvider implements PositionProvider {
	public final Alignment menuAlignment;

  public final Alignment anchorAlignment;

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof HorizontalPositionProvider)) {
      return false;
    }
    final HorizontalPositionProvider provider = (HorizontalPositionProvider) other;
    return this.menuAlignment.equals(provider.menuAlignment) && this.anchorAlignment.equals(provider.anchorAlignment);
  }

  @Override
  public int hashCode() {
    // Combines the two biases, with the menu bias multiplied by 31, while equals compares the
    // Alignment objects themselves.
    return Float.hashCode(this.anchorAlignment.bias)
      + Float.hashCode(this.menuAlignment.bias) * 31;
  }

  @Override
  public String toString() {
    return "Horizontal(menuAlignment=" + this.menuAlignment
      + ", anchorAlignment=" + this.anchorAlignment + ")";
  }

  public HorizontalPositionProvider(final Alignment menuAlignment, final Alignment anchorAlignment) {
    this.menuAlignment = menuAlignment;
    this.anchorAlignment = anchorAlignment;
  }

  @Override
  public final int align(final Anchor anchorBounds, final long windowSize, final int menuWidth, final LayoutDirection layoutDirection) {
    final int anchorWidth = anchorBounds.width();
    final int anchorAlignmentOffset = anchorAlignment.align(0, anchorWidth, layoutDirection);
    final int menuAlignmentOffset = -this.menuAlignment.align(0, menuWidth, layoutDirection);
    return anchorBounds.left + anchorAlignmentOffset + menuAlignmentOffset;
  }
}
