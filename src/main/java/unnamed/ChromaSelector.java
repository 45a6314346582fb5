package unnamed;

import java.util.function.Function;

/**
 * One part of a colour role, picked by index: its palette, its tone, or a role it stands on. Each is
 * the library's definition of that part of the Material role; the tokens are not read.
 */
public final class ChromaSelector implements Function<Object, Object> {
    public final int index;

    public ChromaSelector(int index, ThemeTokens tokens) {
        this.index = index;
    }

    @Override
    public Object apply(Object scheme) {
        switch (index) {
            case 1:
                return ThemeTokens.background(ThemeTokens.MCU.onSecondaryFixed(), scheme);
            case 2:
                return ThemeTokens.secondBackground(ThemeTokens.MCU.onSecondaryFixed(), scheme);
            case 3:
                return ThemeTokens.tone(ThemeTokens.MCU.onTertiaryContainer(), scheme);
            case 4:
                return ThemeTokens.background(ThemeTokens.MCU.onTertiaryContainer(), scheme);
            case 5:
                return ThemeTokens.tone(ThemeTokens.MCU.onSecondaryContainer(), scheme);
            case 6:
                return ThemeTokens.background(ThemeTokens.MCU.onSecondaryContainer(), scheme);
            default:
                throw new IllegalArgumentException("No colour part " + index);
        }
    }
}
