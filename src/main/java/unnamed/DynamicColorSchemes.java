package unnamed;

import android.graphics.Color;
import android.os.Build;

import com.google.android.material.color.utilities.ContrastCurve;

import java.util.HashMap;
import java.util.Map;

public abstract class DynamicColorSchemes {

    /**
     * Dynamic color needs API level 31 or higher. The flag is read once, when the class loads.
     */
    public static final boolean supportsDynamicColor = Build.VERSION.SDK_INT >= 31;

    /**
     * Resolves a role against a scheme and returns a color long. The result is cached in the role
     * itself, one entry per scheme.
     */
    public static final long resolveToken(DynamicScheme scheme, ColorRole colorRole) {
        HashMap cache = colorRole.cache;
        // The cache is keyed by scheme, so a hit depends on the scheme's equals and hashCode.
        ResolvedColor resolved = (ResolvedColor)cache.get(scheme);
        if(resolved == null) {
            double tone = colorRole.getTone(scheme);
            TonalPair tones = (TonalPair) colorRole.pairFunction.apply(scheme);
            ResolvedColor resolvedColor = ResolvedColor.fromTones(tones.start, tones.end, tone);

            // Clears the whole cache instead of evicting one entry. Because the check runs before
            // the put, the cache holds at most five schemes. Example: with five entries cached,
            // they are cleared and the new entry leaves one.
            if (cache.size() > 4) {
                cache.clear();
            }

            cache.put(scheme, resolvedColor);
            resolved = resolvedColor;
        }

        // The cached ARGB int is converted to a color long on every call, on a hit or a miss.
        return TextFieldKt.toColorLong(resolved.argb);
    }

    /**
     * Formats the color as "#RRGGBBAA", moving alpha from the top byte to the bottom. Example:
     * 0xFF112233 becomes "#112233FF".
     */
    public static final String toHexString(long color) {
        int argb = TextFieldKt.toArgb(color);
        // ARGB -> RGBA
        int rgb = ((argb << 8) | (argb >>> 24));

        // %08X always gives eight uppercase digits and prints negative ints as their unsigned
        // value.
        String hex = String.format("#%08X", rgb);
        return hex;
    }

    /**
     * Returns defaultValue when the key is absent, maps to null, or the converter returns null. A
     * stored value that is not a Color throws ClassCastException.
     */
    public static final long getColorOrDefault(Map colors, String key, long defaultValue) {
        Color color = (Color) colors.get(key);
        if(color != null) {
            ColorHolder colorValue = ColorConverter.fromColor(color);
            if(colorValue != null) {
                defaultValue = colorValue.value;
            }
        }
        return defaultValue;
    }

    /**
     * Builds a full color scheme from one seed color and a dark flag. Every role is resolved
     * against this single scheme object, so each role's cache gains at most one entry per call.
     */
    public static final ColorSchemeValues createColorScheme(int seedArgb, boolean isDark) {
        ResolvedColor seed = new ResolvedColor(seedArgb);
        DynamicScheme scheme = new DynamicScheme(
                seed,
            isDark
        );

        ThemeTokens tokens = new ThemeTokens(28);
        // Predefined roles come from tokens. The "on" roles below are assembled here from their
        // own selectors and steps.
        long primary = resolveToken(scheme, tokens.primary());
        // Selector numbers are passed through unchanged and are not range-checked here.
        PaletteSelector paletteSelector1 = new PaletteSelector(
            19
        );
        PaletteSelector paletteSelector2 = new PaletteSelector(
            20
        );
        TokenSelector tokenSelector1 = new TokenSelector(
            tokens,
            16
        );
        // Each role gets its own ContrastCurve instance, even where the four values repeat.
        ContrastCurve toneSteps1 = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );
        // ColorRole takes a name, two selectors, a flag, a selector, an optional second selector,
        // four steps and a trailing null.
        ColorRole onPrimary = new ColorRole(
            "on_primary",
            paletteSelector1,
            paletteSelector2,
            false,
            tokenSelector1,
            null,
            toneSteps1,
            null
        );
        // Locals ending in _1 hold the resolved color longs; the same names without the suffix
        // hold the roles.
        long onPrimary_1 = resolveToken(scheme, onPrimary);

        long primaryContainer = resolveToken(scheme, tokens.primaryContainer());
        ToneSelector toneSelector1 = new ToneSelector(
            3
        );

        TokenSelector tokenSelector2 = new TokenSelector(
            tokens,
            23
        );
        TokenSelector tokenSelector3 = new TokenSelector(
            tokens,
            24
        );
        ContrastCurve toneSteps2 = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        ColorRole onPrimaryContainer = new ColorRole(
            "on_primary_container",
            toneSelector1,
            tokenSelector2,
            false,
            tokenSelector3,
            null,
            toneSteps2,
            null
        );
        long onPrimaryContainer_1 = resolveToken(scheme, onPrimaryContainer);

        PaletteSelector paletteSelector3 = new PaletteSelector(
            22
        );
        PaletteSelector paletteSelector4 = new PaletteSelector(
            23
        );
        PaletteSelector paletteSelector5 = new PaletteSelector(
            tokens,
            24
        );
        ContrastCurve toneSteps3 = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            7.0
        );

        ColorRole inversePrimary = new ColorRole(
            "inverse_primary",
            paletteSelector3,
            paletteSelector4,
            false,
            paletteSelector5,
            null,
            toneSteps3,
            null
        );
        long inversePrimary_1 = resolveToken(scheme, inversePrimary);

        long secondary = resolveToken(scheme, tokens.secondary());
        ToneSelector toneSelector4 = new ToneSelector(
            18
        );

        ToneSelector toneSelector5 = new ToneSelector(
            19
        );
        TokenSelector tokenSelector4 = new TokenSelector(
            tokens,
            29
        );
        ContrastCurve toneSteps4 = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        ColorRole colorRole = new ColorRole(

            "on_secondary",
            toneSelector4,
            toneSelector5,
            false,
            tokenSelector4,
            null,
            toneSteps4,
            null
        );
        long onSecondary = resolveToken(scheme, colorRole);

        long secondaryContainer = resolveToken(scheme, tokens.secondaryContainer());
        ContrastSelector contrastSelector1 = new ContrastSelector(
            6
        );

        ChromaSelector chromaSelector1 = new ChromaSelector(

            5,
            tokens
        );
        ChromaSelector chromaSelector2 = new ChromaSelector(
            6,
            tokens
        );
        ContrastCurve toneSteps5 = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        ColorRole onSecondaryContainer = new ColorRole(
            "on_secondary_container",
            contrastSelector1,
            chromaSelector1,
            false,
            chromaSelector2,
            null,
            toneSteps5,
            null
        );
        long onSecondaryContainer_1 = resolveToken(scheme, onSecondaryContainer);

        long tertiary = resolveToken(scheme, tokens.tertiary());
        PaletteSelector paletteSelector6 = new PaletteSelector(
            11
        );
        PaletteSelector paletteSelector7 = new PaletteSelector(
            21
        );
        TokenSelector tokenSelector5 = new TokenSelector(
            tokens,
            20
        );
        ContrastCurve toneSteps6 = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        ColorRole onTertiary = new ColorRole(
            "on_tertiary",
            paletteSelector6,
            paletteSelector7,
            false,
            tokenSelector5,
            null,
            toneSteps6,
            null
        );
        long onTertiary_1 = resolveToken(scheme, onTertiary);

        long tertiaryContainer = resolveToken(scheme, tokens.tertiaryContainer());
        ContrastSelector contrastSelector2 = new ContrastSelector(
            5
        );

        ChromaSelector chromaSelector3 = new ChromaSelector(
            3,
            tokens
        );
        ChromaSelector chromaSelector4 = new ChromaSelector(
            4,
            tokens
        );
        ContrastCurve toneSteps7 = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        ColorRole onTertiaryContainer = new ColorRole(
            "on_tertiary_container",
            contrastSelector2,
            chromaSelector3,
            false,
            chromaSelector4,
            null,
            toneSteps7,
            null
        );
        long onTertiaryContainer_1 = resolveToken(scheme, onTertiaryContainer);

        PaletteSelector paletteSelector8 = new PaletteSelector(
            7
        );
        PaletteSelector paletteSelector9 = new PaletteSelector(
            8
        );

        // Roles passed true for the flag leave every later argument null. The scrim role also
        // leaves them null, but passes false.
        long background = resolveToken(scheme, new ColorRole(
            "background",
            paletteSelector8,
            paletteSelector9,
            true,
            null,
            null,
            null,
            null
        ));

        PaletteSelector paletteSelector10 = new PaletteSelector(
            12
        );
        PaletteSelector paletteSelector11 = new PaletteSelector(
            13
        );
        PaletteSelector paletteSelector12 = new PaletteSelector(
            tokens,
            14
        );
        ContrastCurve toneSteps8 = new ContrastCurve(
            3.0,
            3.0,
            4.5,
            7.0
        );

        ColorRole onBackground = new ColorRole(
            "on_background",
            paletteSelector10,
            paletteSelector11,
            false,
            paletteSelector12,
            null,
            toneSteps8,
            null
        );
        long onBackground_1 = resolveToken(scheme, onBackground);

        ShadeSelector shadeSelector1 = new ShadeSelector(
            1
        );
        PaletteSelector paletteSelector13 = new PaletteSelector(
            3
        );
        long surface = resolveToken(scheme, new ColorRole(
            "surface",
            shadeSelector1,
            paletteSelector13,
            true,
            null,
            null,
            null,
            null
        ));

        ToneSelector toneSelector6 = new ToneSelector(
            5
        );
        ToneSelector toneSelector7 = new ToneSelector(
            14
        );
        ToneSelector toneSelector8 = new ToneSelector(
            tokens,
            22
        );
        ContrastCurve toneSteps9 = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        ColorRole onSurface = new ColorRole(
            "on_surface",
            toneSelector6,
            toneSelector7,
            false,
            toneSelector8,
            null,
            toneSteps9,
            null
        );
        long onSurface_1 = resolveToken(scheme, onSurface);

        ToneSelector toneSelector9 = new ToneSelector(
            7
        );
        ToneSelector toneSelector10 = new ToneSelector(
            8
        );

        long surfaceVariant = resolveToken(scheme, new ColorRole(
            "surface_variant",
            toneSelector9,
            toneSelector10,
            true,
            null,
            null,
            null,
            null
        ));

        ShadeSelector shadeSelector2 = new ShadeSelector(
            8
        );
        ShadeSelector shadeSelector3 = new ShadeSelector(
            10
        );
        ToneSelector toneSelector11 = new ToneSelector(
            tokens,
            22
        );
        ContrastCurve toneSteps10 = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        ColorRole onSurfaceVariant = new ColorRole(
            "on_surface_variant",
            shadeSelector2,
            shadeSelector3,
            false,
            toneSelector11,
            null,
            toneSteps10,
            null
        );
        long onSurfaceVariant_1 = resolveToken(scheme, onSurfaceVariant);

        ToneSelector toneSelector14 = new ToneSelector(
            27
        );
        ToneSelector toneSelector15 = new ToneSelector(
            28
        );

        long surfaceTint = resolveToken(scheme, new ColorRole(
            "surface_tint",
            toneSelector14,
            toneSelector15,
            true,
            null,
            null,
            null,
            null
        ));

        // inverseSurface comes from a static method on ThemeTokens, not from the tokens instance
        // used for the other predefined roles.
        long inverseSurface = resolveToken(scheme, ThemeTokens.inverseSurface());

        ContrastSelector contrastSelector3 = new ContrastSelector(
            2
        );
        ContrastSelector contrastSelector4 = new ContrastSelector(
            3
        );
        ContrastSelector contrastSelector5 = new ContrastSelector(
            tokens
        );
        ContrastCurve toneSteps11 = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        ColorRole inverseOnSurface = new ColorRole(
            "inverse_on_surface",
            contrastSelector3,
            contrastSelector4,
            false,
            contrastSelector5,
            null,
            toneSteps11,
            null
        );
        long inverseOnSurface_1 = resolveToken(scheme, inverseOnSurface);

        long error = resolveToken(scheme, tokens.error());
        ToneSelector toneSelector12 = new ToneSelector(
            1
        );
        ToneSelector toneSelector13 = new ToneSelector(
            2
        );
        TokenSelector tokenSelector6 = new TokenSelector(
            tokens,
            22
        );
        ContrastCurve toneSteps12 = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        ColorRole onError = new ColorRole(
            "on_error",
            toneSelector12,
            toneSelector13,
            false,
            tokenSelector6,
            null,
            toneSteps12,
            null
        );
        long onError_1 = resolveToken(scheme, onError);

        long errorContainer = resolveToken(scheme, tokens.errorContainer());
        ShadeSelector shadeSelector4 = new ShadeSelector(
            13
        );
        ShadeSelector shadeSelector5 = new ShadeSelector(
            14
        );
        TokenSelector tokenSelector7 = new TokenSelector(
            tokens,
            3
        );
        ContrastCurve toneSteps13 = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        ColorRole onErrorContainer = new ColorRole(
            "on_error_container",
            shadeSelector4,
            shadeSelector5,
            false,
            tokenSelector7,
            null,
            toneSteps13,
            null
        );
        long onErrorContainer_1 = resolveToken(scheme, onErrorContainer);

        ToneSelector toneSelector16 = new ToneSelector(
            25
        );
        ToneSelector toneSelector17 = new ToneSelector(
            26
        );
        ToneSelector toneSelector18 = new ToneSelector(
            tokens,
            22
        );
        ContrastCurve toneSteps14 = new ContrastCurve(
            1.5,
            3.0,
            4.5,
            7.0
        );

        ColorRole outline = new ColorRole(
            "outline",
            toneSelector16,
            toneSelector17,
            false,
            toneSelector18,
            null,
            toneSteps14,
            null
        );
        long outline_1 = resolveToken(scheme, outline);

        PaletteSelector paletteSelector14 = new PaletteSelector(
            15
        );
        PaletteSelector paletteSelector15 = new PaletteSelector(
            16
        );
        ToneSelector toneSelector19 = new ToneSelector(
            tokens,
            22
        );
        ContrastCurve toneSteps15 = new ContrastCurve(
            1.0,
            1.0,
            3.0,
            4.5
        );

        ColorRole outlineVariant = new ColorRole(
            "outline_variant",
            paletteSelector14,
            paletteSelector15,
            false,
            toneSelector19,
            null,
            toneSteps15,
            null
        );
        long outlineVariant_1 = resolveToken(scheme, outlineVariant);

        ShadeSelector shadeSelector6 = new ShadeSelector(
            22
        );
        ShadeSelector shadeSelector7 = new ShadeSelector(
            23
        );

        long scrim = resolveToken(scheme, new ColorRole(
            "scrim",
            shadeSelector6,
            shadeSelector7,
            false,
            null,
            null,
            null,
            null
        ));

        PaletteSelector paletteSelector16 = new PaletteSelector(
            17
        );
        PaletteSelector paletteSelector17 = new PaletteSelector(
            18
        );

        long surfaceBright = resolveToken(scheme, new ColorRole(
            "surface_bright",
            paletteSelector16,
            paletteSelector17,
            true,
            null,
            null,
            null,
            null
        ));

        ContrastSelector contrastSelector6 = new ContrastSelector(
            1
        );
        ContrastSelector contrastSelector7 = new ContrastSelector(
            7
        );

        long surfaceDim = resolveToken(scheme, new ColorRole(
            "surface_dim",
            contrastSelector6,
            contrastSelector7,
            true,
            null,
            null,
            null,
            null
        ));

        ShadeSelector shadeSelector8 = new ShadeSelector(
            6
        );
        ShadeSelector shadeSelector9 = new ShadeSelector(
            7
        );

        long surfaceContainer = resolveToken(scheme, new ColorRole(
            "surface_container",
            shadeSelector8,
            shadeSelector9,
            true,
            null,
            null,
            null,
            null
        ));

        PaletteSelector paletteSelector18 = new PaletteSelector(
            9
        );
        PaletteSelector paletteSelector19 = new PaletteSelector(
            10
        );

        long surfaceContainerHigh = resolveToken(scheme, new ColorRole(
            "surface_container_high",
            paletteSelector18,
            paletteSelector19,
            true,
            null,
            null,
            null,
            null
        ));

        ToneSelector toneSelector20 = new ToneSelector(
            9
        );
        ToneSelector toneSelector21 = new ToneSelector(
            10
        );

        long surfaceContainerHighest = resolveToken(scheme, new ColorRole(
            "surface_container_highest",
            toneSelector20,
            toneSelector21,
            true,
            null,
            null,
            null,
            null
        ));

        ShadeSelector shadeSelector10 = new ShadeSelector(
            28
        );
        ShadeSelector shadeSelector11 = new ShadeSelector(
            29
        );

        long surfaceContainerLow = resolveToken(scheme, new ColorRole(
            "surface_container_low",
            shadeSelector10,
            shadeSelector11,
            true,
            null,
            null,
            null,
            null
        ));

        ToneSelector toneSelector22 = new ToneSelector(
            23
        );
        ToneSelector toneSelector23 = new ToneSelector(
            24
        );

        long surfaceContainerLowest = resolveToken(scheme, new ColorRole(
            "surface_container_lowest",
            toneSelector22,
            toneSelector23,
            true,
            null,
            null,
            null,
            null
        ));

        long primaryFixed = resolveToken(scheme, tokens.primaryFixed());
        long primaryFixedDim = resolveToken(scheme, tokens.primaryFixedDim());
        ShadeSelector shadeSelector12 = new ShadeSelector(
            2
        );
        ShadeSelector shadeSelector13 = new ShadeSelector(
            3
        );
        TokenSelector tokenSelector8 = new TokenSelector(
            tokens,
            0
        );
        TokenSelector tokenSelector9 = new TokenSelector(
            tokens,
            1
        );
        ContrastCurve toneSteps16 = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        // The fixed "on" roles pass a second token selector in the sixth slot, where the other
        // "on" roles pass null.
        long onPrimaryFixed = resolveToken(scheme, new ColorRole(

            "on_primary_fixed",
            shadeSelector12,
            shadeSelector13,
            false,
            tokenSelector8,
            tokenSelector9,
            toneSteps16,
            null
        ));

        PaletteSelector paletteSelector20 = new PaletteSelector(
            27
        );
        PaletteSelector paletteSelector21 = new PaletteSelector(
            28
        );
        TokenSelector tokenSelector10 = new TokenSelector(
            tokens,
            18
        );
        TokenSelector tokenSelector11 = new TokenSelector(
            tokens,
            19
        );
        ContrastCurve toneSteps17 = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        long onPrimaryFixedVariant = resolveToken(scheme, new ColorRole(
            "on_primary_fixed_variant",
            paletteSelector20,
            paletteSelector21,
            false,
            tokenSelector10,
            tokenSelector11,
            toneSteps17,
            null
        ));

        long secondaryFixed = resolveToken(scheme, tokens.secondaryFixed());
        long secondaryFixedDim = resolveToken(scheme, tokens.secondaryFixedDim());
        ToneSelector toneSelector24 = new ToneSelector(
            29
        );
        ContrastSelector contrastSelector8 = new ContrastSelector(
            0
        );
        ChromaSelector chromaSelector5 = new ChromaSelector(
            1,
            tokens
        );
        ChromaSelector chromaSelector6 = new ChromaSelector(
            2,
            tokens
        );
        ContrastCurve toneSteps18 = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        long onSecondaryFixed = resolveToken(scheme, new ColorRole(
            "on_secondary_fixed",
            toneSelector24,
            contrastSelector8,
            false,
            chromaSelector5,
            chromaSelector6,
            toneSteps18,
            null
        ));

        ShadeSelector shadeSelector14 = new ShadeSelector(
            24
        );
        ShadeSelector shadeSelector15 = new ShadeSelector(
            25
        );
        TokenSelector tokenSelector12 = new TokenSelector(
            tokens,
            7
        );
        TokenSelector tokenSelector13 = new TokenSelector(
            tokens,
            9
        );
        ContrastCurve toneSteps19 = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        long onSecondaryFixedVariant = resolveToken(scheme, new ColorRole(
            "on_secondary_fixed_variant",
            shadeSelector14,
            shadeSelector15,
            false,
            tokenSelector12,
            tokenSelector13,
            toneSteps19,
            null
        ));

        long tertiaryFixed = resolveToken(scheme, tokens.tertiaryFixed());
        long tertiaryFixedDim = resolveToken(scheme, tokens.tertiaryFixedDim());
        PaletteSelector paletteSelector22 = new PaletteSelector(2);
        PaletteSelector paletteSelector23 = new PaletteSelector(4);
        TokenSelector tokenSelector14 = new TokenSelector(tokens, 13);
        TokenSelector tokenSelector15 = new TokenSelector(tokens, 14);
        ContrastCurve toneSteps20 = new ContrastCurve(4.5, 7.0, 11.0, 21.0);
        ColorRole onTertiaryFixed = new ColorRole(
            "on_tertiary_fixed",
            paletteSelector22,
            paletteSelector23,
            false,
            tokenSelector14,
            tokenSelector15,
            toneSteps20,
            null
        );
        long onTertiaryFixed_1 = resolveToken(scheme, onTertiaryFixed);

        ShadeSelector shadeSelector16 = new ShadeSelector(9);
        ShadeSelector shadeSelector17 = new ShadeSelector(18);
        TokenSelector tokenSelector16 = new TokenSelector(tokens, 8);
        TokenSelector tokenSelector17 = new TokenSelector(tokens, 11);
        ContrastCurve toneSteps21 = new ContrastCurve(3.0, 4.5, 7.0, 11.0);

        long onTertiaryFixedVariant = resolveToken(scheme, new ColorRole(
                "on_tertiary_fixed_variant",
                shadeSelector16,
                shadeSelector17,
                false,
                tokenSelector16,
                tokenSelector17,
                toneSteps21,
                null
            ));

        // Every argument is a positional long, so the order must match the ColorSchemeValues
        // constructor exactly. A swap still compiles and silently exchanges two colors.
        return new ColorSchemeValues(
            primary, onPrimary_1, primaryContainer,
            onPrimaryContainer_1, inversePrimary_1, secondary,
            onSecondary, secondaryContainer, onSecondaryContainer_1,
            tertiary, onTertiary_1, tertiaryContainer,
            onTertiaryContainer_1, background,
            onBackground_1, surface,
            onSurface_1, surfaceVariant,
            onSurfaceVariant_1,
            surfaceTint, inverseSurface, inverseOnSurface_1,
            error,
            onError_1, errorContainer,
            onErrorContainer_1,
            outline_1, outlineVariant_1,
            scrim, surfaceBright, surfaceDim,
            surfaceContainer,
            surfaceContainerHigh,
            surfaceContainerHighest,
            surfaceContainerLow,
            surfaceContainerLowest,
            primaryFixed, primaryFixedDim,
            onPrimaryFixed, onPrimaryFixedVariant,
            secondaryFixed, secondaryFixedDim,
            onSecondaryFixed, onSecondaryFixedVariant,
            tertiaryFixed, tertiaryFixedDim,
            onTertiaryFixed_1, onTertiaryFixedVariant
        );
    }
}
