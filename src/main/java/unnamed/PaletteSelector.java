/*
 * Maps an index to one part of a Material colour role and computes that part for the scheme passed
 * to apply, using ThemeTokens.palette, tone or background on a role from ThemeTokens.MCU. Each
 * instance fixes its index when it is made, so a selector always yields the same part of the same
 * role, and an index with no case throws.
 */
package unnamed;

import java.util.function.Function;

/**
 * One part of a colour role, picked by index: its palette, its tone, or a role it stands on. Each is
 * the library's definition of that part of the Material role; the tokens are not read.
 */
public final class PaletteSelector implements Function<Object, Object> {
    /**
     * Supported values are 2 to 4, 7 to 24, 27 and 28.
     */
    public final int index;

    public PaletteSelector(int index) {
        this.index = index;
    }

    /**
     * The tokens are not kept: apply calls ThemeTokens statically, so both constructors give the
     * same selector for the same index.
     */
    public PaletteSelector(ThemeTokens tokens, int index) {
        this.index = index;
    }

    @Override
    public Object apply(Object scheme) {
        // Example: index 12 gives the palette of onBackground, 13 gives its tone, and 14 gives the
        // role it stands on, through background.
        switch (index) {
            // This is the palette of onTertiaryFixed; its tone is at index 4.
            case 2:
                return ThemeTokens.palette(ThemeTokens.MCU.onTertiaryFixed(), scheme);
            case 3:
                return ThemeTokens.tone(ThemeTokens.MCU.surface(), scheme);
            case 4:
                return ThemeTokens.tone(ThemeTokens.MCU.onTertiaryFixed(), scheme);
            case 7:
                return ThemeTokens.palette(ThemeTokens.MCU.background(), scheme);
            case 8:
                return ThemeTokens.tone(ThemeTokens.MCU.background(), scheme);
            case 9:
                return ThemeTokens.palette(ThemeTokens.MCU.surfaceContainerHigh(), scheme);
            case 10:
                return ThemeTokens.tone(ThemeTokens.MCU.surfaceContainerHigh(), scheme);
            case 11:
                return ThemeTokens.palette(ThemeTokens.MCU.onTertiary(), scheme);
            case 12:
                return ThemeTokens.palette(ThemeTokens.MCU.onBackground(), scheme);
            case 13:
                return ThemeTokens.tone(ThemeTokens.MCU.onBackground(), scheme);
            case 14:
                return ThemeTokens.background(ThemeTokens.MCU.onBackground(), scheme);
            case 15:
                return ThemeTokens.palette(ThemeTokens.MCU.outlineVariant(), scheme);
            case 16:
                return ThemeTokens.tone(ThemeTokens.MCU.outlineVariant(), scheme);
            case 17:
                return ThemeTokens.palette(ThemeTokens.MCU.surfaceBright(), scheme);
            case 18:
                return ThemeTokens.tone(ThemeTokens.MCU.surfaceBright(), scheme);
            case 19:
                return ThemeTokens.palette(ThemeTokens.MCU.onPrimary(), scheme);
            case 20:
                return ThemeTokens.tone(ThemeTokens.MCU.onPrimary(), scheme);
            // The tone of onTertiary sits here, apart from its palette at index 11.
            case 21:
                return ThemeTokens.tone(ThemeTokens.MCU.onTertiary(), scheme);
            case 22:
                return ThemeTokens.palette(ThemeTokens.MCU.inversePrimary(), scheme);
            case 23:
                return ThemeTokens.tone(ThemeTokens.MCU.inversePrimary(), scheme);
            case 24:
                return ThemeTokens.background(ThemeTokens.MCU.inversePrimary(), scheme);
            case 27:
                return ThemeTokens.palette(ThemeTokens.MCU.onPrimaryFixedVariant(), scheme);
            case 28:
                return ThemeTokens.tone(ThemeTokens.MCU.onPrimaryFixedVariant(), scheme);
            // Reached by 0, 1, 5, 6, 25, 26, any negative index and anything above 28.
            default:
                throw new IllegalArgumentException("No colour part " + index);
        }
    }
}
