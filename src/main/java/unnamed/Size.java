package unnamed;

/** A size: width and height as floats packed in a long (width in the upper 32 bits). */
public final class Size {
    public final long packed;

    public Size(long packed) {
        this.packed = packed;
    }

    /** Whether a packed size has no area. */
    public static boolean isEmpty(long packed) {
        return Float.intBitsToFloat((int) (packed >> 32)) <= 0f || Float.intBitsToFloat((int) packed) <= 0f;
    }
}
