/*
 * Maps an index to one part of a Material colour role and computes it for the scheme given to
 * apply. Most cases return a role's tonal palette as a TonalPair or its tone as a Double; case 22
 * alone returns a background, that of onSurface, as a ColorRole. Indexes with no case, such as 0,
 * 4 or 6, throw IllegalArgumentException on apply.
 */
package unnamed;

import java.util.function.Function;

/**
 * One part of a colour role, picked by index: its palette, its tone, or a role it stands on. Each is
 * the library's definition of that part of the Material role; the tokens are not read.
 */
public final class ToneSelector implements Function<Object, Object> {
    public final int index;

    /**
     * Both constructors store only the index, so ToneSelector(5) and ToneSelector(tokens, 5) give
     * the same results.
     */
    public ToneSelector(int index) {
        this.index = index;
    }

    public ToneSelector(ThemeTokens tokens, int index) {
        this.index = index;
    }

    @Override
    public Object apply(Object scheme) {
        // Adjacent indexes often pair a palette with a tone of one role: 1 and 2 for onError, 25
        // and 26 for outline. For example, 26 resolves outline's tone in the scheme, while 25
        // gives its palette with hue and chroma. onSurface is spread over 5, 14 and 22.
        switch (index) {
            case 1:
                return ThemeTokens.palette(ThemeTokens.MCU.onError(), scheme);
            case 2:
                return ThemeTokens.tone(ThemeTokens.MCU.onError(), scheme);
            case 3:
                return ThemeTokens.palette(ThemeTokens.MCU.onPrimaryContainer(), scheme);
            case 5:
                return ThemeTokens.palette(ThemeTokens.MCU.onSurface(), scheme);
            case 7:
                return ThemeTokens.palette(ThemeTokens.MCU.surfaceVariant(), scheme);
            case 8:
                return ThemeTokens.tone(ThemeTokens.MCU.surfaceVariant(), scheme);
            case 9:
                return ThemeTokens.palette(ThemeTokens.MCU.surfaceContainerHighest(), scheme);
            case 10:
                return ThemeTokens.tone(ThemeTokens.MCU.surfaceContainerHighest(), scheme);
            case 14:
                return ThemeTokens.tone(ThemeTokens.MCU.onSurface(), scheme);
            case 18:
                return ThemeTokens.palette(ThemeTokens.MCU.onSecondary(), scheme);
            case 19:
                return ThemeTokens.tone(ThemeTokens.MCU.onSecondary(), scheme);
            case 22:
                return ThemeTokens.background(ThemeTokens.MCU.onSurface(), scheme);
            case 23:
                return ThemeTokens.palette(ThemeTokens.MCU.surfaceContainerLowest(), scheme);
            case 24:
                return ThemeTokens.tone(ThemeTokens.MCU.surfaceContainerLowest(), scheme);
            case 25:
                return ThemeTokens.palette(ThemeTokens.MCU.outline(), scheme);
            case 26:
                return ThemeTokens.tone(ThemeTokens.MCU.outline(), scheme);
            case 27:
                return ThemeTokens.palette(ThemeTokens.MCU.surfaceTint(), scheme);
            case 28:
                return ThemeTokens.tone(ThemeTokens.MCU.surfaceTint(), scheme);
            case 29:
                // Only the palette is mapped for onSecondaryFixed; no index gives its tone.
                return ThemeTokens.palette(ThemeTokens.MCU.onSecondaryFixed(), scheme);
            default:
                // The index is checked only on each apply; any result type a caller expects must
                // match the case chosen.
                throw new IllegalArgumentException("No colour part " + index);
        }
    }
}
