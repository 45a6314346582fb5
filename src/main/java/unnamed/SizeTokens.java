package unnamed;

/**
 * Size constants and default color and shape resolution for a button style.
 */
public abstract class SizeTokens {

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
        // smallSize is 40; mediumSize and largeSize share the value 16.
        float f = 40.0f;
        smallSize = f;
        float f2 = 16.0f;
        mediumSize = f2;
        largeSize = f2;
        iconSpacing = 8.0f;
        iconSize = 20.0f;
        Validator.validate(f2, 8.0f, f2, 8.0f);
        minHeight = 24.0f;
        cornerRadius = 24.0f;
        buttonHeight = 16.0f;
        thumbSize = 32.0f;
        trackWidth = 48.0f;
        trackHeight = 48.0f;
    }

    /**
     * Bit value 4 of i marks j3 as omitted and 8 marks j4; each becomes PackedColor.UNSPECIFIED
     * before the fallback below. Other colors have no mask bit.
     */
    public static ButtonColorSet resolveColors(long j, long j2, long j3, long j4, long j5, long j6, ComposeContext composer, int i) {
        long j7;
        long j8;
        if ((i & 4) != 0) {
            j7 = PackedColor.UNSPECIFIED;
        } else {
            j7 = j3;
        }
        if ((i & 8) != 0) {
            j8 = PackedColor.UNSPECIFIED;
        } else {
            j8 = j4;
        }
        ComposeContextImpl composerImpl = (ComposeContextImpl) composer;
        ThemeColors colorScheme = ((ThemeValue) composerImpl.read(ThemeKeys.THEME_KEY)).colorScheme;
        // Defaults are built once per color scheme and cached on it, so later calls reuse the same
        // set.
        ButtonColorSet buttonColors = colorScheme.colorsCache;
        if (buttonColors == null) {
            // The third and fourth defaults are scheme colors with alpha 0.1 and 0.38.
            buttonColors = new ButtonColorSet(ColorTokens.color(colorScheme, 36), ColorTokens.color(colorScheme, 18), PackedColor.withAlpha(ColorTokens.color(colorScheme, 17), 0.1f), PackedColor.withAlpha(ColorTokens.color(colorScheme, 18), 0.38f), ColorTokens.color(colorScheme, 25), ColorTokens.color(colorScheme, 9));
            colorScheme.colorsCache = buttonColors;
        }
        // 16L marks a color that was not given; the cached default is used instead.
        long containerColor = j != 16L ? j : buttonColors.containerColor;
        long contentColor = j2 != 16L ? j2 : buttonColors.contentColor;
        long borderColor = j7 == 16L ? buttonColors.borderColor : j7;
        long borderActiveColor = j8 == 16L ? buttonColors.borderActiveColor : j8;
        long disabledContainerColor = j5 != 16L ? j5 : buttonColors.disabledContainerColor;
        long disabledContentColor = j6 != 16L ? j6 : buttonColors.disabledContentColor;
        return new ButtonColorSet(containerColor, contentColor, borderColor, borderActiveColor, disabledContainerColor, disabledContentColor);
    }

    /**
     * The shape is built on the first call and cached on the provider. The middle corner size is
     * 6.0f.
     */
    public static ShapeValue resolveShape(ShapeProvider shapeProvider) {
        ShapeValue shapeValue = shapeProvider.shapeCache;
        if (shapeValue == null) {
            shapeValue = new ShapeValue(CornerSizes.cornerOf(shapeProvider, 6), SizeValue.of(6.0f), CornerSizes.cornerOf(shapeProvider, 12));
            shapeProvider.shapeCache = shapeValue;
        }
        return shapeValue;
    }
}
