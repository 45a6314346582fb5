package unnamed;

/** Argument checks. */
public final class Checks {
    private Checks() {
    }

    /** Fails for a null message. */
    public static void check(String message) {
        if (message == null) {
            throw new NullPointerException("message");
        }
    }
}
