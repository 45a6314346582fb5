package unnamed;

/** Resolves handles. */
public final class Handles {
    private Handles() {
    }

    /** The object handle refers to, or null once it is gone. */
    public static Object resolve(Handle handle) {
        return handle.target.get();
    }
}
