/*
 * Bridges this code's palette and tone functions to the Material library's DynamicColor, which
 * does the tone and contrast work; of wraps a library colour that already exists.
 */
package unnamed;

import com.google.android.material.color.utilities.ContrastCurve;
import com.google.android.material.color.utilities.DynamicColor;
import com.google.android.material.color.utilities.ToneDeltaPair;
import java.util.HashMap;
import java.util.function.Function;

/**
 * A colour role (the library's DynamicColor): resolved against a scheme by its palette (a TonalPair)
 * and its tone, which keeps the contrast it asks for with the roles it stands on.
 */
public final class ColorRole {
    public final HashMap<DynamicScheme, ResolvedColor> cache = new HashMap<>();
    public final Function pairFunction;
    public final DynamicColor color;

    @SuppressWarnings("unchecked")
    public ColorRole(String name, Function palette, Function tone, boolean isBackground, Function background, Function secondBackground, ContrastCurve contrastCurve, Function<com.google.android.material.color.utilities.DynamicScheme, ToneDeltaPair> toneDeltaPair) {
        // pairFunction keeps the unwrapped palette function, which returns a TonalPair rather than
        // the library's palette.
        this.pairFunction = palette;
        // Each lambda casts: palette must return a TonalPair, tone a Double, and both backgrounds
        // a ColorRole, or resolving throws ClassCastException. A null background stays null.
        this.color = new DynamicColor(name,
                s -> ((TonalPair) palette.apply(s)).palette,
                s -> (Double) tone.apply(s),
                isBackground,
                background == null ? null : s -> ((ColorRole) background.apply(s)).color,
                secondBackground == null ? null : s -> ((ColorRole) secondBackground.apply(s)).color,
                contrastCurve,
                toneDeltaPair);
    }

    private ColorRole(DynamicColor color) {
        this.color = color;
        // The palette function is rebuilt from the library colour by wrapping its palette in a
        // TonalPair, so both constructors give pairFunction the same shape.
        this.pairFunction = s -> new TonalPair(color.palette.apply((DynamicScheme) s));
    }

    public static ColorRole of(DynamicColor color) {
        return new ColorRole(color);
    }

    public double getTone(DynamicScheme scheme) {
        return color.getTone(scheme);
    }
}
