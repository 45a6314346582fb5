package unnamed;

/**
 * A colour scheme: one colour per colour token (see ColorTokens), and the default button colours
 * built from them once.
 */
public final class ThemeColors {
    public final long[] colors;
    public ButtonColorSet colorsCache;

    public ThemeColors(long[] colors) {
        this.colors = colors;
    }
}
