package unnamed;

/** The composition local that holds the theme's shapes (ThemeShapes). */
public final class ThemeLocals {
    public static final String shapes = "shapes";

    private ThemeLocals() {
    }
}
