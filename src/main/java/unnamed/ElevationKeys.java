package unnamed;

/** The composition local that holds the ElevationMode. */
public final class ElevationKeys {
    public static final String ELEVATION = "elevation";

    private ElevationKeys() {
    }
}
