package unnamed;

/**
 * The theme composables read: its colour scheme.
 */
public final class ThemeValue {
    public final ThemeColors colorScheme;

    public ThemeValue(ThemeColors colorScheme) {
        this.colorScheme = colorScheme;
    }
}
