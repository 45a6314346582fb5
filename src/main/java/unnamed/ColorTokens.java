package unnamed;

/**
 * Looks a colour token up in a colour scheme.
 */
public final class ColorTokens {
    private ColorTokens() {
    }

    public static long color(ThemeColors scheme, int token) {
        return scheme.colors[token];
    }
}
