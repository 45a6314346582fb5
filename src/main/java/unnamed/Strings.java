package unnamed;

/** String building shortcuts. */
public final class Strings {
    private Strings() {
    }

    /** A builder holding before, number and after. */
    public static StringBuilder startBuilder(String before, int number, String after) {
        return new StringBuilder(before).append(number).append(after);
    }

    /** value with prefix before it. */
    public static String prefixed(String value, String prefix) {
        return prefix + value;
    }
}
