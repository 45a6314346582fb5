package unnamed;

/**
 * Reads layout constraints packed in a long: minimum width, maximum width, minimum height and
 * maximum height, 16 bits each from the low end. A maximum of 0xFFFF is unbounded and reads as
 * Integer.MAX_VALUE.
 */
public final class Constraints {
    private static final int UNBOUNDED = 0xFFFF;

    private Constraints() {
    }

    static int packMax(int max) {
        return max == Integer.MAX_VALUE ? UNBOUNDED : max;
    }

    private static int part(long constraints, int index) {
        return (int) (constraints >>> (16 * index)) & 0xFFFF;
    }

    private static int max(int packed) {
        return packed == UNBOUNDED ? Integer.MAX_VALUE : packed;
    }

    public static int minWidth(long constraints) {
        return part(constraints, 0);
    }

    public static int maxWidth(long constraints) {
        return max(part(constraints, 1));
    }

    public static int minHeight(long constraints) {
        return part(constraints, 2);
    }

    public static int maxHeight(long constraints) {
        return max(part(constraints, 3));
    }
}
