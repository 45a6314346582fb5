package unnamed;

import android.graphics.ColorSpace;

/**
 * A colour packed in a long: ARGB in the upper 32 bits and 0 below, as sRGB colours are packed.
 * UNSPECIFIED (16) stands for no colour.
 */
public final class PackedColor {
    public static final long UNSPECIFIED = 16L;

    public final long value;

    public PackedColor(long value) {
        this.value = value;
    }

    /** The colour space a colour is in: its low 6 bits name it. */
    public static ColorSpace toSpec(long color) {
        return ColorSpace.get(ColorSpace.Named.values()[(int) (color & 0x3F)]);
    }

    /** The same colour with its alpha replaced by alpha (0 to 1). */
    public static long withAlpha(long color, float alpha) {
        return (color & 0x00FFFFFFFFFFFFFFL) | (long) Math.round(alpha * 255f) << 56;
    }
}
