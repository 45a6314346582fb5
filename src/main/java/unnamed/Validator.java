package unnamed;

/** Checks a column index. */
public final class Validator {
    private Validator() {
    }

    /** Fails for a negative index. */
    public static void validate(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("negative index " + index);
        }
    }
}
