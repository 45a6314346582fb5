/*
 * Picks one part of a Material colour role by a fixed index and computes it for the scheme passed
 * to apply. Each case names a library role and hands it, with the scheme, to a ThemeTokens helper;
 * most cases return the role's background or second background as a ColorRole, and index 23
 * returns a tone as a Double. For example, index 16 gives the background role of onPrimary in that
 * scheme. Indexes without a case, such as 2 or 4, throw IllegalArgumentException when applied, not
 * when constructed.
 */
package unnamed;

import java.util.function.Function;

/**
 * One part of a colour role, picked by index: its palette, its tone, or a role it stands on. Each is
 * the library's definition of that part of the Material role; the tokens are not read.
 */
public final class TokenSelector implements Function<Object, Object> {
    public final int index;

    public TokenSelector(ThemeTokens tokens, int index) {
        this.index = index;
    }

    /**
     * The casts happen in the ThemeTokens helpers, so the scheme must be a DynamicScheme for any
     * valid index.
     */
    @Override
    public Object apply(Object scheme) {
        // Cases come in pairs on one role: 0 and 1 take onPrimaryFixed, 0 for its background and 1
        // for its second background, and 7 with 9, 8 with 11, 13 with 14, and 18 with 19 pair the
        // same way.
        switch (index) {
            case 0:
                return ThemeTokens.background(ThemeTokens.MCU.onPrimaryFixed(), scheme);
            case 1:
                return ThemeTokens.secondBackground(ThemeTokens.MCU.onPrimaryFixed(), scheme);
            case 3:
                return ThemeTokens.background(ThemeTokens.MCU.onErrorContainer(), scheme);
            case 7:
                return ThemeTokens.background(ThemeTokens.MCU.onSecondaryFixedVariant(), scheme);
            case 8:
                return ThemeTokens.background(ThemeTokens.MCU.onTertiaryFixedVariant(), scheme);
            case 9:
                return ThemeTokens.secondBackground(ThemeTokens.MCU.onSecondaryFixedVariant(), scheme);
            case 11:
                return ThemeTokens.secondBackground(ThemeTokens.MCU.onTertiaryFixedVariant(), scheme);
            case 13:
                return ThemeTokens.background(ThemeTokens.MCU.onTertiaryFixed(), scheme);
            case 14:
                return ThemeTokens.secondBackground(ThemeTokens.MCU.onTertiaryFixed(), scheme);
            case 16:
                return ThemeTokens.background(ThemeTokens.MCU.onPrimary(), scheme);
            case 18:
                return ThemeTokens.background(ThemeTokens.MCU.onPrimaryFixedVariant(), scheme);
            case 19:
                return ThemeTokens.secondBackground(ThemeTokens.MCU.onPrimaryFixedVariant(), scheme);
            case 20:
                return ThemeTokens.background(ThemeTokens.MCU.onTertiary(), scheme);
            case 22:
                return ThemeTokens.background(ThemeTokens.MCU.onError(), scheme);
            // The only case that returns a tone, a Double, rather than a ColorRole, so callers
            // cannot rely on a single result type.
            case 23:
                return ThemeTokens.tone(ThemeTokens.MCU.onPrimaryContainer(), scheme);
            case 24:
                return ThemeTokens.background(ThemeTokens.MCU.onPrimaryContainer(), scheme);
            case 29:
                return ThemeTokens.background(ThemeTokens.MCU.onSecondary(), scheme);
            // The index is checked only here, on each apply, so an index without a case fails at
            // first use.
            default:
                throw new IllegalArgumentException("No colour part " + index);
        }
    }
}
