/*
 * Gives access to the Material colour roles of the library's colour utilities. Each role method
 * fetches that role's DynamicColor from the one shared MaterialDynamicColors and wraps it as a
 * ColorRole. The static helpers take a DynamicColor and a scheme, cast the scheme to
 * DynamicScheme, and apply one of the colour's functions: palette, tone, background or second
 * background. TokenSelector and ToneSelector call these helpers, choosing the role and the helper
 * by index.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicColor;
import com.google.android.material.color.utilities.MaterialDynamicColors;

/** The Material colour roles, from the library's definitions, and the parts of a role. */
public final class ThemeTokens {
    /**
     * One shared instance serves the role methods here and both selector classes.
     */
    public static final MaterialDynamicColors MCU = new MaterialDynamicColors();

    public ThemeTokens(int flags) {
    }

    public ColorRole primary() {
        return ColorRole.of(MCU.primary());
    }

    public ColorRole primaryContainer() {
        return ColorRole.of(MCU.primaryContainer());
    }

    public ColorRole secondary() {
        return ColorRole.of(MCU.secondary());
    }

    public ColorRole secondaryContainer() {
        return ColorRole.of(MCU.secondaryContainer());
    }

    public ColorRole tertiary() {
        return ColorRole.of(MCU.tertiary());
    }

    public ColorRole tertiaryContainer() {
        return ColorRole.of(MCU.tertiaryContainer());
    }

    public ColorRole error() {
        return ColorRole.of(MCU.error());
    }

    public ColorRole errorContainer() {
        return ColorRole.of(MCU.errorContainer());
    }

    public ColorRole primaryFixed() {
        return ColorRole.of(MCU.primaryFixed());
    }

    public ColorRole primaryFixedDim() {
        return ColorRole.of(MCU.primaryFixedDim());
    }

    public ColorRole secondaryFixed() {
        return ColorRole.of(MCU.secondaryFixed());
    }

    public ColorRole secondaryFixedDim() {
        return ColorRole.of(MCU.secondaryFixedDim());
    }

    public ColorRole tertiaryFixed() {
        return ColorRole.of(MCU.tertiaryFixed());
    }

    public ColorRole tertiaryFixedDim() {
        return ColorRole.of(MCU.tertiaryFixedDim());
    }

    /**
     * Static, unlike the other role methods, so it needs no instance; it reads the same shared
     * MCU.
     */
    public static ColorRole inverseSurface() {
        return ColorRole.of(MCU.inverseSurface());
    }

    /**
     * Resolves the role's tonal palette for the scheme and wraps it with its hue and chroma; a
     * scheme that is not a DynamicScheme makes the cast throw ClassCastException.
     */
    static TonalPair palette(DynamicColor role, Object scheme) {
        return new TonalPair(role.palette.apply((DynamicScheme) scheme));
    }

    /**
     * The role's tone in the scheme, as the boxed Double that the library's function returns.
     */
    static Double tone(DynamicColor role, Object scheme) {
        return role.tone.apply((DynamicScheme) scheme);
    }

    /**
     * The role the given role is drawn against in the scheme, wrapped as a ColorRole.
     */
    static ColorRole background(DynamicColor role, Object scheme) {
        return ColorRole.of(role.background.apply((DynamicScheme) scheme));
    }

    static ColorRole secondBackground(DynamicColor role, Object scheme) {
        return ColorRole.of(role.secondBackground.apply((DynamicScheme) scheme));
    }
}
