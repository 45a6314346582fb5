/*
 * Turns a seed color into a full light or dark color scheme and offers small color helpers.
 * createColorScheme builds one DynamicScheme, then resolves each color role through resolveToken.
 * resolveToken computes a role's tone, hue and chroma and keeps the result in a small per-role
 * cache keyed by scheme. Main roles come from a ThemeTokens instance; on, surface, outline, scrim
 * and fixed on-roles are built inline from selectors and ContrastCurve values. The resolved longs
 * are packed into ColorSchemeValues.
 */
package unnamed;

import android.graphics.Color;
import android.os.Build;

import com.google.android.material.color.utilities.ContrastCurve;

import java.util.HashMap;
import java.util.Map;

public abstract class DynamicColorSchemes {

    /**
     * Computed once at class load; true on API level 31 and above.
     */
    public static final boolean supportsDynamicColor = Build.VERSION.SDK_INT >= 31;

    /**
     * Returns the role's color for the scheme as a color long, checking the role's own cache
     * first. On a miss, the tone comes from getTone, hue and chroma come from pairFunction, and
     * ResolvedColor.fromTones combines the three.
     */
    public static final long resolveToken(DynamicScheme scheme, ColorRole colorRole) {
        HashMap cache = colorRole.cache;
        // HashMap lookup uses the scheme's equals and hashCode, so a different DynamicScheme
        // instance misses unless DynamicScheme defines equality.
        ResolvedColor resolved = (ResolvedColor)cache.get(scheme);
        if(resolved == null) {
            double tone = colorRole.getTone(scheme);
            // Only the hue and chroma fields of the returned TonalPair are read.
            TonalPair tones = (TonalPair) colorRole.pairFunction.apply(scheme);
            ResolvedColor resolvedColor = ResolvedColor.fromTones(tones.hue, tones.chroma, tone);

            // The cache is emptied before the insert once it holds more than four entries, so it
            // never exceeds five. Example: with five entries, a sixth scheme clears it and leaves
            // one; with four entries, the fifth is simply added.
            if (cache.size() > 4) {
                cache.clear();
            }

            // The new color is stored after any clearing, so the current scheme is always cached
            // on return.
            cache.put(scheme, resolvedColor);
            resolved = resolvedColor;
        }

        // Hits and misses both end here, so callers always get the long form of resolved.argb.
        return TextFieldKt.toColorLong(resolved.argb);
    }

    /**
     * Returns a string of the form #RRGGBBAA with uppercase hex digits and alpha last.
     */
    public static final String toHexString(long color) {
        int argb = TextFieldKt.toArgb(color);
        // ARGB -> RGBA
        int rgb = ((argb << 8) | (argb >>> 24));

        // Example: argb 0xFF112233 rotates to 0x112233FF and formats as #112233FF; %08X prints a
        // negative int as unsigned hex padded to eight digits.
        return String.format("#%08X", rgb);
    }

    /**
     * Returns defaultValue when the key is missing or fromColor gives null; a map value that is
     * not an android.graphics.Color makes the cast throw ClassCastException.
     */
    public static final long getColorOrDefault(Map colors, String key, long defaultValue) {
        Color color = (Color) colors.get(key);
        if(color != null) {
            // The holder's value is the color long returned in place of the default.
            ColorHolder colorValue = ColorConverter.fromColor(color);
            if(colorValue != null) {
                defaultValue = colorValue.value;
            }
        }
        return defaultValue;
    }

    /**
     * seedArgb and isDark reach the roles only through this one DynamicScheme; everything else
     * used below is built from constants.
     */
    public static final ColorSchemeValues createColorScheme(int seedArgb, boolean isDark) {
        ResolvedColor seed = new ResolvedColor(seedArgb);
        // Inline roles are new objects on each call, so their caches hold only this scheme and
        // give no reuse across calls.
        DynamicScheme scheme = new DynamicScheme(
                seed,
            isDark
        );

        // This one ThemeTokens instance supplies the main roles, and every background selector
        // built below also receives it, as do the ChromaSelector tone selectors.
        ThemeTokens tokens = new ThemeTokens(28);
        long primary = resolveToken(scheme, tokens.primary());
        PaletteSelector onPrimaryPalette = new PaletteSelector(
            19
        );
        PaletteSelector onPrimaryTone = new PaletteSelector(
            20
        );
        TokenSelector onPrimaryBackground = new TokenSelector(
            tokens,
            16
        );
        // Each role gets its own ContrastCurve instance, even where the four values repeat.
        ContrastCurve onPrimaryContrast = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );
        // ColorRole arguments, in order: name, palette selector, tone selector, a flag, background
        // selector, second background selector, contrast curve, and a final value that is null for
        // every role built here.
        ColorRole onPrimaryRole = new ColorRole(
            "on_primary",
            onPrimaryPalette,
            onPrimaryTone,
            false,
            onPrimaryBackground,
            null,
            onPrimaryContrast,
            null
        );
        // Locals ending in Role hold the roles; the same names without the suffix hold the
        // resolved color longs.
        long onPrimary = resolveToken(scheme, onPrimaryRole);

        // primaryContainer and the other main roles come from tokens methods, while their on-roles
        // are assembled here with their own selectors.
        long primaryContainer = resolveToken(scheme, tokens.primaryContainer());
        ToneSelector onPrimaryContainerPalette = new ToneSelector(
            3
        );

        TokenSelector onPrimaryContainerTone = new TokenSelector(
            tokens,
            23
        );
        TokenSelector onPrimaryContainerBackground = new TokenSelector(
            tokens,
            24
        );
        // A ContrastCurve takes contrast ratios for the low, normal, medium and high contrast
        // levels; container on-roles use 3, 4.5, 7 and 11, one step below the 4.5, 7, 11 and 21
        // used for on-roles over main colors.
        ContrastCurve onPrimaryContainerContrast = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        ColorRole onPrimaryContainerRole = new ColorRole(
            "on_primary_container",
            onPrimaryContainerPalette,
            onPrimaryContainerTone,
            false,
            onPrimaryContainerBackground,
            null,
            onPrimaryContainerContrast,
            null
        );
        long onPrimaryContainer = resolveToken(scheme, onPrimaryContainerRole);

        PaletteSelector inversePrimaryPalette = new PaletteSelector(
            22
        );
        PaletteSelector inversePrimaryTone = new PaletteSelector(
            23
        );
        // PaletteSelector also has a form that takes the tokens; inverse_primary and on_background
        // use it for their backgrounds.
        PaletteSelector inversePrimaryBackground = new PaletteSelector(
            tokens,
            24
        );
        // The top two ratios are both 7, so moving from medium to high contrast asks nothing more
        // of inverse_primary.
        ContrastCurve inversePrimaryContrast = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            7.0
        );

        ColorRole inversePrimaryRole = new ColorRole(
            "inverse_primary",
            inversePrimaryPalette,
            inversePrimaryTone,
            false,
            inversePrimaryBackground,
            null,
            inversePrimaryContrast,
            null
        );
        long inversePrimary = resolveToken(scheme, inversePrimaryRole);

        long secondary = resolveToken(scheme, tokens.secondary());
        // on_secondary uses the on_primary curve values, but with ToneSelectors for palette and
        // tone.
        ToneSelector onSecondaryPalette = new ToneSelector(
            18
        );

        ToneSelector onSecondaryTone = new ToneSelector(
            19
        );
        TokenSelector onSecondaryBackground = new TokenSelector(
            tokens,
            29
        );
        // 21 is the largest ratio two colors can have, so the high level here asks for maximum
        // contrast.
        ContrastCurve onSecondaryContrast = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        ColorRole onSecondaryRole = new ColorRole(

            "on_secondary",
            onSecondaryPalette,
            onSecondaryTone,
            false,
            onSecondaryBackground,
            null,
            onSecondaryContrast,
            null
        );
        long onSecondary = resolveToken(scheme, onSecondaryRole);

        long secondaryContainer = resolveToken(scheme, tokens.secondaryContainer());
        // on_secondary_container mixes selector classes: a ContrastSelector for the palette, and
        // ChromaSelectors that take tokens for tone and background.
        ContrastSelector onSecondaryContainerPalette = new ContrastSelector(
            6
        );

        ChromaSelector onSecondaryContainerTone = new ChromaSelector(

            5,
            tokens
        );
        ChromaSelector onSecondaryContainerBackground = new ChromaSelector(
            6,
            tokens
        );
        // Both the secondary and tertiary container on-roles keep the 3 to 11 curve used by the
        // primary container on-role.
        ContrastCurve onSecondaryContainerContrast = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        ColorRole onSecondaryContainerRole = new ColorRole(
            "on_secondary_container",
            onSecondaryContainerPalette,
            onSecondaryContainerTone,
            false,
            onSecondaryContainerBackground,
            null,
            onSecondaryContainerContrast,
            null
        );
        long onSecondaryContainer = resolveToken(scheme, onSecondaryContainerRole);

        long tertiary = resolveToken(scheme, tokens.tertiary());
        PaletteSelector onTertiaryPalette = new PaletteSelector(
            11
        );
        PaletteSelector onTertiaryTone = new PaletteSelector(
            21
        );
        TokenSelector onTertiaryBackground = new TokenSelector(
            tokens,
            20
        );
        ContrastCurve onTertiaryContrast = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        ColorRole onTertiaryRole = new ColorRole(
            "on_tertiary",
            onTertiaryPalette,
            onTertiaryTone,
            false,
            onTertiaryBackground,
            null,
            onTertiaryContrast,
            null
        );
        long onTertiary = resolveToken(scheme, onTertiaryRole);

        long tertiaryContainer = resolveToken(scheme, tokens.tertiaryContainer());
        // on_tertiary_container repeats the on_secondary_container pattern: a ContrastSelector
        // palette and ChromaSelector tone and background.
        ContrastSelector onTertiaryContainerPalette = new ContrastSelector(
            5
        );

        ChromaSelector onTertiaryContainerTone = new ChromaSelector(
            3,
            tokens
        );
        ChromaSelector onTertiaryContainerBackground = new ChromaSelector(
            4,
            tokens
        );
        ContrastCurve onTertiaryContainerContrast = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        ColorRole onTertiaryContainerRole = new ColorRole(
            "on_tertiary_container",
            onTertiaryContainerPalette,
            onTertiaryContainerTone,
            false,
            onTertiaryContainerBackground,
            null,
            onTertiaryContainerContrast,
            null
        );
        long onTertiaryContainer = resolveToken(scheme, onTertiaryContainerRole);

        PaletteSelector backgroundPalette = new PaletteSelector(
            7
        );
        PaletteSelector backgroundTone = new PaletteSelector(
            8
        );

        // The flag is true and there is no background, second background or contrast curve; every
        // surface-style role below follows this pattern.
        long background = resolveToken(scheme, new ColorRole(
            "background",
            backgroundPalette,
            backgroundTone,
            true,
            null,
            null,
            null,
            null
        ));

        PaletteSelector onBackgroundPalette = new PaletteSelector(
            12
        );
        PaletteSelector onBackgroundTone = new PaletteSelector(
            13
        );
        PaletteSelector onBackgroundBackground = new PaletteSelector(
            tokens,
            14
        );
        // Low and normal share 3, so only the medium and high levels tighten on_background.
        ContrastCurve onBackgroundContrast = new ContrastCurve(
            3.0,
            3.0,
            4.5,
            7.0
        );

        ColorRole onBackgroundRole = new ColorRole(
            "on_background",
            onBackgroundPalette,
            onBackgroundTone,
            false,
            onBackgroundBackground,
            null,
            onBackgroundContrast,
            null
        );
        long onBackground = resolveToken(scheme, onBackgroundRole);

        ShadeSelector surfacePalette = new ShadeSelector(
            1
        );
        PaletteSelector surfaceTone = new PaletteSelector(
            3
        );
        long surface = resolveToken(scheme, new ColorRole(
            "surface",
            surfacePalette,
            surfaceTone,
            true,
            null,
            null,
            null,
            null
        ));

        ToneSelector onSurfacePalette = new ToneSelector(
            5
        );
        ToneSelector onSurfaceTone = new ToneSelector(
            14
        );
        // The same ToneSelector arguments, tokens and 22, also serve on_surface_variant, outline
        // and outline_variant, each as a separate instance; on_error uses a TokenSelector with the
        // same numbers.
        ToneSelector onSurfaceBackground = new ToneSelector(
            tokens,
            22
        );
        ContrastCurve onSurfaceContrast = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        ColorRole onSurfaceRole = new ColorRole(
            "on_surface",
            onSurfacePalette,
            onSurfaceTone,
            false,
            onSurfaceBackground,
            null,
            onSurfaceContrast,
            null
        );
        long onSurface = resolveToken(scheme, onSurfaceRole);

        ToneSelector surfaceVariantPalette = new ToneSelector(
            7
        );
        ToneSelector surfaceVariantTone = new ToneSelector(
            8
        );

        long surfaceVariant = resolveToken(scheme, new ColorRole(
            "surface_variant",
            surfaceVariantPalette,
            surfaceVariantTone,
            true,
            null,
            null,
            null,
            null
        ));

        // on_surface_variant uses the 3 to 11 curve, though it sits over the same background
        // arguments as on_surface, which uses 4.5 to 21.
        ShadeSelector onSurfaceVariantPalette = new ShadeSelector(
            8
        );
        ShadeSelector onSurfaceVariantTone = new ShadeSelector(
            10
        );
        ToneSelector onSurfaceVariantBackground = new ToneSelector(
            tokens,
            22
        );
        ContrastCurve onSurfaceVariantContrast = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        ColorRole onSurfaceVariantRole = new ColorRole(
            "on_surface_variant",
            onSurfaceVariantPalette,
            onSurfaceVariantTone,
            false,
            onSurfaceVariantBackground,
            null,
            onSurfaceVariantContrast,
            null
        );
        long onSurfaceVariant = resolveToken(scheme, onSurfaceVariantRole);

        ToneSelector surfaceTintPalette = new ToneSelector(
            27
        );
        ToneSelector surfaceTintTone = new ToneSelector(
            28
        );

        long surfaceTint = resolveToken(scheme, new ColorRole(
            "surface_tint",
            surfaceTintPalette,
            surfaceTintTone,
            true,
            null,
            null,
            null,
            null
        ));

        // inverse_surface comes from a static ThemeTokens method rather than from the tokens
        // instance.
        long inverseSurface = resolveToken(scheme, ThemeTokens.inverseSurface());

        ContrastSelector inverseOnSurfacePalette = new ContrastSelector(
            2
        );
        ContrastSelector inverseOnSurfaceTone = new ContrastSelector(
            3
        );
        // This ContrastSelector takes only the tokens, with no integer.
        ContrastSelector inverseOnSurfaceBackground = new ContrastSelector(
            tokens
        );
        // inverse_on_surface uses the same 4.5 to 21 curve as on_surface.
        ContrastCurve inverseOnSurfaceContrast = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        ColorRole inverseOnSurfaceRole = new ColorRole(
            "inverse_on_surface",
            inverseOnSurfacePalette,
            inverseOnSurfaceTone,
            false,
            inverseOnSurfaceBackground,
            null,
            inverseOnSurfaceContrast,
            null
        );
        long inverseOnSurface = resolveToken(scheme, inverseOnSurfaceRole);

        long error = resolveToken(scheme, tokens.error());
        ToneSelector onErrorPalette = new ToneSelector(
            1
        );
        ToneSelector onErrorTone = new ToneSelector(
            2
        );
        TokenSelector onErrorBackground = new TokenSelector(
            tokens,
            22
        );
        ContrastCurve onErrorContrast = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        ColorRole onErrorRole = new ColorRole(
            "on_error",
            onErrorPalette,
            onErrorTone,
            false,
            onErrorBackground,
            null,
            onErrorContrast,
            null
        );
        long onError = resolveToken(scheme, onErrorRole);

        long errorContainer = resolveToken(scheme, tokens.errorContainer());
        ShadeSelector onErrorContainerPalette = new ShadeSelector(
            13
        );
        ShadeSelector onErrorContainerTone = new ShadeSelector(
            14
        );
        TokenSelector onErrorContainerBackground = new TokenSelector(
            tokens,
            3
        );
        ContrastCurve onErrorContainerContrast = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        ColorRole onErrorContainerRole = new ColorRole(
            "on_error_container",
            onErrorContainerPalette,
            onErrorContainerTone,
            false,
            onErrorContainerBackground,
            null,
            onErrorContainerContrast,
            null
        );
        long onErrorContainer = resolveToken(scheme, onErrorContainerRole);

        ToneSelector outlinePalette = new ToneSelector(
            25
        );
        ToneSelector outlineTone = new ToneSelector(
            26
        );
        ToneSelector outlineBackground = new ToneSelector(
            tokens,
            22
        );
        // outline starts at 1.5 at the low level, below every text on-role.
        ContrastCurve outlineContrast = new ContrastCurve(
            1.5,
            3.0,
            4.5,
            7.0
        );

        ColorRole outlineRole = new ColorRole(
            "outlineRole",
            outlinePalette,
            outlineTone,
            false,
            outlineBackground,
            null,
            outlineContrast,
            null
        );
        long outline = resolveToken(scheme, outlineRole);

        PaletteSelector outlineVariantPalette = new PaletteSelector(
            15
        );
        PaletteSelector outlineVariantTone = new PaletteSelector(
            16
        );
        ToneSelector outlineVariantBackground = new ToneSelector(
            tokens,
            22
        );
        // Any pair of colors meets a ratio of 1, so outline_variant makes no contrast demand until
        // the medium level.
        ContrastCurve outlineVariantContrast = new ContrastCurve(
            1.0,
            1.0,
            3.0,
            4.5
        );

        ColorRole outlineVariantRole = new ColorRole(
            "outline_variant",
            outlineVariantPalette,
            outlineVariantTone,
            false,
            outlineVariantBackground,
            null,
            outlineVariantContrast,
            null
        );
        long outlineVariant = resolveToken(scheme, outlineVariantRole);

        ShadeSelector scrimPalette = new ShadeSelector(
            22
        );
        ShadeSelector scrimTone = new ShadeSelector(
            23
        );

        // scrim passes false, yet, like the surface roles, it has no background or contrast curve.
        long scrim = resolveToken(scheme, new ColorRole(
            "scrim",
            scrimPalette,
            scrimTone,
            false,
            null,
            null,
            null,
            null
        ));

        PaletteSelector surfaceBrightPalette = new PaletteSelector(
            17
        );
        PaletteSelector surfaceBrightTone = new PaletteSelector(
            18
        );

        long surfaceBright = resolveToken(scheme, new ColorRole(
            "surface_bright",
            surfaceBrightPalette,
            surfaceBrightTone,
            true,
            null,
            null,
            null,
            null
        ));

        // surface_dim is the only surface-style role whose palette and tone are both
        // ContrastSelectors.
        ContrastSelector surfaceDimPalette = new ContrastSelector(
            1
        );
        ContrastSelector surfaceDimTone = new ContrastSelector(
            7
        );

        long surfaceDim = resolveToken(scheme, new ColorRole(
            "surface_dim",
            surfaceDimPalette,
            surfaceDimTone,
            true,
            null,
            null,
            null,
            null
        ));

        // The five surface_container roles differ only in selector classes and integers; all use
        // the surface-style form.
        ShadeSelector surfaceContainerPalette = new ShadeSelector(
            6
        );
        ShadeSelector surfaceContainerTone = new ShadeSelector(
            7
        );

        long surfaceContainer = resolveToken(scheme, new ColorRole(
            "surface_container",
            surfaceContainerPalette,
            surfaceContainerTone,
            true,
            null,
            null,
            null,
            null
        ));

        PaletteSelector surfaceContainerHighPalette = new PaletteSelector(
            9
        );
        PaletteSelector surfaceContainerHighTone = new PaletteSelector(
            10
        );

        long surfaceContainerHigh = resolveToken(scheme, new ColorRole(
            "surface_container_high",
            surfaceContainerHighPalette,
            surfaceContainerHighTone,
            true,
            null,
            null,
            null,
            null
        ));

        ToneSelector surfaceContainerHighestPalette = new ToneSelector(
            9
        );
        ToneSelector surfaceContainerHighestTone = new ToneSelector(
            10
        );

        long surfaceContainerHighest = resolveToken(scheme, new ColorRole(
            "surface_container_highest",
            surfaceContainerHighestPalette,
            surfaceContainerHighestTone,
            true,
            null,
            null,
            null,
            null
        ));

        ShadeSelector surfaceContainerLowPalette = new ShadeSelector(
            28
        );
        ShadeSelector surfaceContainerLowTone = new ShadeSelector(
            29
        );

        long surfaceContainerLow = resolveToken(scheme, new ColorRole(
            "surface_container_low",
            surfaceContainerLowPalette,
            surfaceContainerLowTone,
            true,
            null,
            null,
            null,
            null
        ));

        ToneSelector surfaceContainerLowestPalette = new ToneSelector(
            23
        );
        ToneSelector surfaceContainerLowestTone = new ToneSelector(
            24
        );

        long surfaceContainerLowest = resolveToken(scheme, new ColorRole(
            "surface_container_lowest",
            surfaceContainerLowestPalette,
            surfaceContainerLowestTone,
            true,
            null,
            null,
            null,
            null
        ));

        // Fixed and fixed-dim colors come from tokens; their on-roles are the only ones here given
        // a second background selector.
        long primaryFixed = resolveToken(scheme, tokens.primaryFixed());
        long primaryFixedDim = resolveToken(scheme, tokens.primaryFixedDim());
        ShadeSelector onPrimaryFixedPalette = new ShadeSelector(
            2
        );
        ShadeSelector onPrimaryFixedTone = new ShadeSelector(
            3
        );
        TokenSelector onPrimaryFixedBackground = new TokenSelector(
            tokens,
            0
        );
        // The second background is the sixth ColorRole argument; every role outside the fixed
        // group passes null there.
        TokenSelector onPrimaryFixedSecondBackground = new TokenSelector(
            tokens,
            1
        );
        ContrastCurve onPrimaryFixedContrast = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        long onPrimaryFixed = resolveToken(scheme, new ColorRole(

            "on_primary_fixed",
            onPrimaryFixedPalette,
            onPrimaryFixedTone,
            false,
            onPrimaryFixedBackground,
            onPrimaryFixedSecondBackground,
            onPrimaryFixedContrast,
            null
        ));

        PaletteSelector onPrimaryFixedVariantPalette = new PaletteSelector(
            27
        );
        PaletteSelector onPrimaryFixedVariantTone = new PaletteSelector(
            28
        );
        TokenSelector onPrimaryFixedVariantBackground = new TokenSelector(
            tokens,
            18
        );
        TokenSelector onPrimaryFixedVariantSecondBackground = new TokenSelector(
            tokens,
            19
        );
        // Each fixed-variant on-role uses the 3 to 11 curve, and each plain fixed on-role uses 4.5
        // to 21.
        ContrastCurve onPrimaryFixedVariantContrast = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        long onPrimaryFixedVariant = resolveToken(scheme, new ColorRole(
            "on_primary_fixed_variant",
            onPrimaryFixedVariantPalette,
            onPrimaryFixedVariantTone,
            false,
            onPrimaryFixedVariantBackground,
            onPrimaryFixedVariantSecondBackground,
            onPrimaryFixedVariantContrast,
            null
        ));

        long secondaryFixed = resolveToken(scheme, tokens.secondaryFixed());
        long secondaryFixedDim = resolveToken(scheme, tokens.secondaryFixedDim());
        ToneSelector onSecondaryFixedPalette = new ToneSelector(
            29
        );
        // Palette and tone selectors of different classes can be paired; here a ToneSelector goes
        // with a ContrastSelector.
        ContrastSelector onSecondaryFixedTone = new ContrastSelector(
            0
        );
        ChromaSelector onSecondaryFixedBackground = new ChromaSelector(
            1,
            tokens
        );
        ChromaSelector onSecondaryFixedSecondBackground = new ChromaSelector(
            2,
            tokens
        );
        ContrastCurve onSecondaryFixedContrast = new ContrastCurve(
            4.5,
            7.0,
            11.0,
            21.0
        );

        long onSecondaryFixed = resolveToken(scheme, new ColorRole(
            "on_secondary_fixed",
            onSecondaryFixedPalette,
            onSecondaryFixedTone,
            false,
            onSecondaryFixedBackground,
            onSecondaryFixedSecondBackground,
            onSecondaryFixedContrast,
            null
        ));

        ShadeSelector onSecondaryFixedVariantPalette = new ShadeSelector(
            24
        );
        ShadeSelector onSecondaryFixedVariantTone = new ShadeSelector(
            25
        );
        TokenSelector onSecondaryFixedVariantBackground = new TokenSelector(
            tokens,
            7
        );
        TokenSelector onSecondaryFixedVariantSecondBackground = new TokenSelector(
            tokens,
            9
        );
        ContrastCurve onSecondaryFixedVariantContrast = new ContrastCurve(
            3.0,
            4.5,
            7.0,
            11.0
        );

        long onSecondaryFixedVariant = resolveToken(scheme, new ColorRole(
            "on_secondary_fixed_variant",
            onSecondaryFixedVariantPalette,
            onSecondaryFixedVariantTone,
            false,
            onSecondaryFixedVariantBackground,
            onSecondaryFixedVariantSecondBackground,
            onSecondaryFixedVariantContrast,
            null
        ));

        long tertiaryFixed = resolveToken(scheme, tokens.tertiaryFixed());
        long tertiaryFixedDim = resolveToken(scheme, tokens.tertiaryFixedDim());
        PaletteSelector onTertiaryFixedPalette = new PaletteSelector(2);
        PaletteSelector onTertiaryFixedTone = new PaletteSelector(4);
        TokenSelector onTertiaryFixedBackground = new TokenSelector(tokens, 13);
        TokenSelector onTertiaryFixedSecondBackground = new TokenSelector(tokens, 14);
        ContrastCurve onTertiaryFixedContrast = new ContrastCurve(4.5, 7.0, 11.0, 21.0);
        ColorRole onTertiaryFixedRole = new ColorRole(
            "on_tertiary_fixed",
            onTertiaryFixedPalette,
            onTertiaryFixedTone,
            false,
            onTertiaryFixedBackground,
            onTertiaryFixedSecondBackground,
            onTertiaryFixedContrast,
            null
        );
        long onTertiaryFixed = resolveToken(scheme, onTertiaryFixedRole);

        ShadeSelector onTertiaryFixedVariantPalette = new ShadeSelector(9);
        ShadeSelector onTertiaryFixedVariantTone = new ShadeSelector(18);
        TokenSelector onTertiaryFixedVariantBackground = new TokenSelector(tokens, 8);
        TokenSelector onTertiaryFixedVariantSecondBackground = new TokenSelector(tokens, 11);
        ContrastCurve onTertiaryFixedVariantContrast = new ContrastCurve(3.0, 4.5, 7.0, 11.0);

        long onTertiaryFixedVariant = resolveToken(scheme, new ColorRole(
                "on_tertiary_fixed_variant",
                onTertiaryFixedVariantPalette,
                onTertiaryFixedVariantTone,
                false,
                onTertiaryFixedVariantBackground,
                onTertiaryFixedVariantSecondBackground,
                onTertiaryFixedVariantContrast,
                null
            ));

        // There are 48 positional long arguments, so a swapped pair still compiles and silently
        // swaps two colors; keep this order in step with the ColorSchemeValues constructor.
        return new ColorSchemeValues(
            primary, onPrimary, primaryContainer,
            onPrimaryContainer, inversePrimary, secondary,
            onSecondary, secondaryContainer, onSecondaryContainer,
            tertiary, onTertiary, tertiaryContainer,
            onTertiaryContainer, background,
            onBackground, surface,
            onSurface, surfaceVariant,
            onSurfaceVariant,
            surfaceTint, inverseSurface, inverseOnSurface,
            error,
            onError, errorContainer,
            onErrorContainer,
            outline, outlineVariant,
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
            onTertiaryFixed, onTertiaryFixedVariant
        );
    }
}
