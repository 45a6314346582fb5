package unnamed;

/**
 * The composition local that holds the theme (a ThemeValue).
 */
public final class ThemeKeys {
    public static final String THEME_KEY = "theme";

    private ThemeKeys() {
    }
}
