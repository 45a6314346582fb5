package unnamed;

import com.google.android.material.color.utilities.SchemeTonalSpot;

/** The Material colour scheme of a seed colour, light or dark: its tonal palettes (tonal spot). */
public final class DynamicScheme extends SchemeTonalSpot {
    public DynamicScheme(ResolvedColor seed, boolean isDark) {
        super(seed.hct, isDark, 0.0);
    }
}
