package unnamed;

/**
 * Checks sizes and indices, which may not be negative.
 */
public final class Validator {
    private Validator() {
    }

    /** Padding on the start, top, end and bottom sides, in dp. */
    public static void validate(float start, float top, float end, float bottom) {
        if (!(start >= 0f && top >= 0f && end >= 0f && bottom >= 0f)) {
            throw new IllegalArgumentException("Padding must be non-negative");
        }
    }

    public static void validate(int value) {
        if (value < 0) {
            throw new IllegalArgumentException("Value must be non-negative: " + value);
        }
    }
}
