/*
 * Holds fixed size constants for a button row and resolves its colors and shape. resolveColors
 * fills each color that is PackedColor.UNSPECIFIED, or masked off by the defaults bits, from a
 * default set cached on the theme's color scheme. resolveShape caches a shape on its provider.
 * Both caches are filled on first use and reused afterwards.
 */
package unnamed;

public abstract class SizeTokens {

    /**
     * Taken from PaddingDefaults.vertical when the class loads.
     */
    public static final float defaultPadding = PaddingDefaults.vertical;

    public static final float smallSize;

    public static final float mediumSize;

    public static final float largeSize;

    public static final float iconSpacing;

    public static final float iconSize;

    public static final float minHeight;

    public static final float cornerRadius;

    public static final float buttonHeight;

    public static final float thumbSize;

    public static final float trackWidth;

    public static final float trackHeight;

    static {
        smallSize = 40.0f;
        // mediumSize and largeSize share one value, which is also passed to Validator.validate.
        float sharedSize = 16.0f;
        mediumSize = sharedSize;
        largeSize = sharedSize;
        iconSpacing = 8.0f;
        iconSize = 20.0f;
        Validator.validate(sharedSize, 8.0f, sharedSize, 8.0f);
        minHeight = 24.0f;
        cornerRadius = 24.0f;
        buttonHeight = 16.0f;
        thumbSize = 32.0f;
        trackWidth = 48.0f;
        trackHeight = 48.0f;
    }

    /**
     * Bit value 4 of defaults marks givenBorderColor as omitted and 8 marks givenBorderActiveColor;
     * each becomes PackedColor.UNSPECIFIED before the fallback below. Other colors have no mask
     * bit.
     */
    public static ButtonColorSet resolveColors(long givenContainerColor, long givenContentColor, long givenBorderColor, long givenBorderActiveColor, long givenDisabledContainerColor, long givenDisabledContentColor, ComposeContext composer, int defaults) {
        long borderColorOrUnset;
        long borderActiveColorOrUnset;
        if ((defaults & 4) != 0) {
            borderColorOrUnset = PackedColor.UNSPECIFIED;
        } else {
            borderColorOrUnset = givenBorderColor;
        }
        if ((defaults & 8) != 0) {
            borderActiveColorOrUnset = PackedColor.UNSPECIFIED;
        } else {
            borderActiveColorOrUnset = givenBorderActiveColor;
        }
        ComposeContextImpl composerImpl = (ComposeContextImpl) composer;
        ThemeColors colorScheme = ((ThemeValue) composerImpl.read(ThemeKeys.THEME_KEY)).colorScheme;
        // The default color set is built once per color scheme and stored in colorsCache, so later
        // calls with the same scheme skip the token lookups.
        ButtonColorSet buttonColors = colorScheme.colorsCache;
        if (buttonColors == null) {
            // Two defaults get reduced alpha: 0.1 for the border and 0.38 for the active border.
            buttonColors = new ButtonColorSet(ColorTokens.color(colorScheme, 36), ColorTokens.color(colorScheme, 18), PackedColor.withAlpha(ColorTokens.color(colorScheme, 17), 0.1f), PackedColor.withAlpha(ColorTokens.color(colorScheme, 18), 0.38f), ColorTokens.color(colorScheme, 25), ColorTokens.color(colorScheme, 9));
            colorScheme.colorsCache = buttonColors;
        }
        // UNSPECIFIED marks a color that was not given; the cached default is used instead.
        long containerColor = givenContainerColor != PackedColor.UNSPECIFIED ? givenContainerColor : buttonColors.containerColor;
        long contentColor = givenContentColor != PackedColor.UNSPECIFIED ? givenContentColor : buttonColors.contentColor;
        // With defaults = 4, a given border color is ignored and the cached borderColor is used,
        // even when the caller passed a real color.
        long borderColor = borderColorOrUnset == PackedColor.UNSPECIFIED ? buttonColors.borderColor : borderColorOrUnset;
        long borderActiveColor = borderActiveColorOrUnset == PackedColor.UNSPECIFIED ? buttonColors.borderActiveColor : borderActiveColorOrUnset;
        long disabledContainerColor = givenDisabledContainerColor != PackedColor.UNSPECIFIED ? givenDisabledContainerColor : buttonColors.disabledContainerColor;
        long disabledContentColor = givenDisabledContentColor != PackedColor.UNSPECIFIED ? givenDisabledContentColor : buttonColors.disabledContentColor;
        // A new set is returned on every call; the cached set is never handed out.
        return new ButtonColorSet(containerColor, contentColor, borderColor, borderActiveColor, disabledContainerColor, disabledContentColor);
    }

    public static ShapeValue resolveShape(ShapeProvider shapeProvider) {
        ShapeValue shapeValue = shapeProvider.shapeCache;
        // The shape is created on the first call and then reused for the same provider.
        if (shapeValue == null) {
            shapeValue = new ShapeValue(CornerSizes.cornerOf(shapeProvider, 6), SizeValue.of(6.0f), CornerSizes.cornerOf(shapeProvider, 12));
            shapeProvider.shapeCache = shapeValue;
        }
        return shapeValue;
    }
}
