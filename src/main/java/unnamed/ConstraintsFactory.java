package unnamed;

/**
 * Packs layout constraints into a long, as Constraints reads them.
 */
public final class ConstraintsFactory {
    private ConstraintsFactory() {
    }

    /** Each size must be below 65535; Integer.MAX_VALUE as a maximum means unbounded. */
    public static long of(int minWidth, int maxWidth, int minHeight, int maxHeight) {
        return minWidth | (long) Constraints.packMax(maxWidth) << 16 | (long) minHeight << 32 | (long) Constraints.packMax(maxHeight) << 48;
    }
}
