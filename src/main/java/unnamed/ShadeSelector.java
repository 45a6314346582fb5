/*
 * Maps a numeric index to one palette or tone lookup on ThemeTokens for the given scheme, so a
 * colour-role part can be picked by number. Most roles have a palette index and a tone index, and
 * only the listed indices are accepted.
 */
package unnamed;

import java.util.function.Function;

/**
 * One part of a colour role, picked by index: its palette, its tone, or a role it stands on. Each is
 * the library's definition of that part of the Material role; the tokens are not read.
 */
public final class ShadeSelector implements Function<Object, Object> {
    public final int index;

    public ShadeSelector(int index) {
        this.index = index;
    }

    @Override
    public Object apply(Object scheme) {
        // The indices are not contiguous and a role's pair is not always adjacent. For example, 8
        // gives onSurfaceVariant's palette and 10 its tone, while 9 gives onTertiaryFixedVariant's
        // palette and 18 its tone. Surface, at 1, has a palette case only.
        switch (index) {
            case 1:
                return ThemeTokens.palette(ThemeTokens.MCU.surface(), scheme);
            case 2:
                return ThemeTokens.palette(ThemeTokens.MCU.onPrimaryFixed(), scheme);
            case 3:
                return ThemeTokens.tone(ThemeTokens.MCU.onPrimaryFixed(), scheme);
            case 6:
                return ThemeTokens.palette(ThemeTokens.MCU.surfaceContainer(), scheme);
            case 7:
                return ThemeTokens.tone(ThemeTokens.MCU.surfaceContainer(), scheme);
            case 8:
                return ThemeTokens.palette(ThemeTokens.MCU.onSurfaceVariant(), scheme);
            case 9:
                return ThemeTokens.palette(ThemeTokens.MCU.onTertiaryFixedVariant(), scheme);
            case 10:
                return ThemeTokens.tone(ThemeTokens.MCU.onSurfaceVariant(), scheme);
            case 13:
                return ThemeTokens.palette(ThemeTokens.MCU.onErrorContainer(), scheme);
            case 14:
                return ThemeTokens.tone(ThemeTokens.MCU.onErrorContainer(), scheme);
            case 18:
                return ThemeTokens.tone(ThemeTokens.MCU.onTertiaryFixedVariant(), scheme);
            case 22:
                return ThemeTokens.palette(ThemeTokens.MCU.scrim(), scheme);
            case 23:
                return ThemeTokens.tone(ThemeTokens.MCU.scrim(), scheme);
            case 24:
                return ThemeTokens.palette(ThemeTokens.MCU.onSecondaryFixedVariant(), scheme);
            case 25:
                return ThemeTokens.tone(ThemeTokens.MCU.onSecondaryFixedVariant(), scheme);
            case 28:
                return ThemeTokens.palette(ThemeTokens.MCU.surfaceContainerLow(), scheme);
            case 29:
                return ThemeTokens.tone(ThemeTokens.MCU.surfaceContainerLow(), scheme);
            default:
                // Any unlisted index, such as 0, 4 or 30, throws IllegalArgumentException rather
                // than returning null.
                throw new IllegalArgumentException("No colour part " + index);
        }
    }
}
