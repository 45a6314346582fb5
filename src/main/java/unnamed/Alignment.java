package unnamed;

/**
 * Horizontal alignment by bias: -1 is the start edge, 0 the centre and 1 the end edge. The start is
 * on the right in a right-to-left layout.
 */
public final class Alignment {
  public final float bias;

  public Alignment(float bias) {
    this.bias = bias;
  }

  /** Offset of an item of the given size inside the given space. */
  public int align(int size, int space, LayoutDirection layoutDirection) {
    float center = (space - size) / 2f;
    float resolvedBias = layoutDirection == LayoutDirection.Rtl ? -bias : bias;
    return Math.round(center * (1 + resolvedBias));
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Alignment && Float.compare(bias, ((Alignment) other).bias) == 0;
  }

  @Override
  public int hashCode() {
    return Float.hashCode(bias);
  }

  @Override
  public String toString() {
    return "Alignment(bias=" + bias + ")";
  }
}
