package unnamed;

/**
 * Default content padding of a button, in dp.
 */
public final class PaddingDefaults {
    public static final float vertical = 8.0f;

    private PaddingDefaults() {
    }
}
