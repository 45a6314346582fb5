package unnamed;

import android.graphics.Color;

/** Converts Android colours. */
public final class ColorConverter {
    private ColorConverter() {
    }

    /** The colour value of color (as Color.pack makes it), or null for none. */
    public static ColorHolder fromColor(Color color) {
        return color == null ? null : new ColorHolder(color.pack());
    }
}
