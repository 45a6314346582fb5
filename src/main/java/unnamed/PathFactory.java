package unnamed;

/** Makes paths, and fails a rectangle made of a NaN. */
public final class PathFactory {
    private PathFactory() {
    }

    public static PathHolder create() {
        return new PathHolder();
    }

    public static void invalidRect(String message) {
        throw new IllegalArgumentException(message);
    }
}
