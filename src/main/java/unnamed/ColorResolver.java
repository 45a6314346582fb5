package unnamed;

/** The container colours of an elevation mode in a colour scheme. */
public final class ColorResolver {
    private ColorResolver() {
    }

    public static TextFieldHandler resolve(ThemeColors scheme, ElevationMode mode) {
        return new TextFieldHandler(ColorTokens.color(scheme, mode.activeToken), ColorTokens.color(scheme, mode.inactiveToken));
    }
}
