package unnamed;

/** Rounding as Kotlin's round and roundToInt do it. */
public final class MathUtils {
    private MathUtils() {
    }

    /** To the nearest whole number, halves to even. */
    public static float round(float value) {
        return (float) Math.rint(value);
    }

    /** To the nearest int, halves up; NaN fails. */
    public static int roundToInt(float value) {
        if (Float.isNaN(value)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
        return Math.round(value);
    }
}
