package unnamed;

import java.util.function.Function;

/**
 * One part of a colour role, picked by index: its palette, its tone, or a role it stands on. Each is
 * the library's definition of that part of the Material role; the tokens are not read.
 */
public final class ContrastSelector implements Function<Object, Object> {
    public final int index;

    public ContrastSelector(int index) {
        this.index = index;
    }

    public ContrastSelector(ThemeTokens tokens) {
        this.index = -1;
    }

    @Override
    public Object apply(Object scheme) {
        switch (index) {
            case -1:
                return ThemeTokens.background(ThemeTokens.MCU.inverseOnSurface(), scheme);
            case 0:
                return ThemeTokens.tone(ThemeTokens.MCU.onSecondaryFixed(), scheme);
            case 1:
                return ThemeTokens.palette(ThemeTokens.MCU.surfaceDim(), scheme);
            case 2:
                return ThemeTokens.palette(ThemeTokens.MCU.inverseOnSurface(), scheme);
            case 3:
                return ThemeTokens.tone(ThemeTokens.MCU.inverseOnSurface(), scheme);
            case 5:
                return ThemeTokens.palette(ThemeTokens.MCU.onTertiaryContainer(), scheme);
            case 6:
                return ThemeTokens.palette(ThemeTokens.MCU.onSecondaryContainer(), scheme);
            case 7:
                return ThemeTokens.tone(ThemeTokens.MCU.surfaceDim(), scheme);
            default:
                throw new IllegalArgumentException("No colour part " + index);
        }
    }
}
