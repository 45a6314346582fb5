package unnamed;

/**
 * Reads layout constraints packed by ConstraintMath.pack: min width, max width, min height and max
 * height, 16 bits each from the low end. A max of 0xFFFF stands for Integer.MAX_VALUE (unbounded).
 */
public final class ConstraintBits {
  static final int INFINITE = 0xFFFF;

  private ConstraintBits() {
  }

  static int field(long constraints, int index) {
    return (int) (constraints >>> (16 * index)) & 0xFFFF;
  }

  public static int minWidth(long constraints) {
    return field(constraints, 0);
  }

  public static int maxWidth(long constraints) {
    int value = field(constraints, 1);
    return value == INFINITE ? Integer.MAX_VALUE : value;
  }

  public static int minHeight(long constraints) {
    return field(constraints, 2);
  }

  public static int maxHeight(long constraints) {
    int value = field(constraints, 3);
    return value == INFINITE ? Integer.MAX_VALUE : value;
  }

  public static boolean hasFixedWidth(long constraints) {
    return minWidth(constraints) == maxWidth(constraints);
  }

  public static boolean hasFixedHeight(long constraints) {
    return minHeight(constraints) == maxHeight(constraints);
  }
}
