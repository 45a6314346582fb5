package unnamed;

/** The container colours of an elevation mode in a colour scheme. */
public final class ColorResolver {
    private ColorResolver() {
    }

    public static ContainerColors resolve(ThemeColors scheme, ElevationMode mode) {
        return new ContainerColors(ColorTokens.color(scheme, mode.activeToken), ColorTokens.color(scheme, mode.inactiveToken));
    }
}
