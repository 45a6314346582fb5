package unnamed;

/** Checks a column index, and a padding's four sides. */
public final class Validator {
    private Validator() {
    }

    /** Fails for a negative index. */
    public static void validate(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("negative index " + index);
        }
    }

    /** Fails for a negative (or NaN) padding on the start, top, end or bottom side, in dp. */
    public static void validate(float start, float top, float end, float bottom) {
        if (!(start >= 0f && top >= 0f && end >= 0f && bottom >= 0f)) {
            throw new IllegalArgumentException("Padding must be non-negative");
        }
    }
}
