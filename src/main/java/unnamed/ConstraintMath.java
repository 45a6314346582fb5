package unnamed;

/** Builds and applies layout constraints in the packing that ConstraintBits reads. */
public final class ConstraintMath {
  private ConstraintMath() {
  }

  private static long bits(int value, boolean max) {
    if (max && value == Integer.MAX_VALUE) {
      return ConstraintBits.INFINITE;
    }
    return Math.max(0, Math.min(value, ConstraintBits.INFINITE - 1));
  }

  /** Packs the four bounds; a max of Integer.MAX_VALUE means unbounded. */
  public static long pack(int minWidth, int maxWidth, int minHeight, int maxHeight) {
    return bits(minWidth, false) | bits(maxWidth, true) << 16 | bits(minHeight, false) << 32
        | bits(maxHeight, true) << 48;
  }

  public static int constrainWidth(int width, long constraints) {
    return Math.max(ConstraintBits.minWidth(constraints), Math.min(width, ConstraintBits.maxWidth(constraints)));
  }

  public static int constrainHeight(int height, long constraints) {
    return Math.max(ConstraintBits.minHeight(constraints), Math.min(height, ConstraintBits.maxHeight(constraints)));
  }

  /** The incoming constraints with each bound moved inside the range of target. */
  public static long constrain(long incoming, long target) {
    return pack(
        constrainWidth(ConstraintBits.minWidth(incoming), target),
        constrainWidth(ConstraintBits.maxWidth(incoming), target),
        constrainHeight(ConstraintBits.minHeight(incoming), target),
        constrainHeight(ConstraintBits.maxHeight(incoming), target));
  }
}
