package unnamed;

/** Interpolates points packed as two ints (x in the upper 32 bits). */
public final class Calc {
    private Calc() {
    }

    /** The point fraction of the way from start to end, moved by offset. */
    public static long interpolate(long start, long end, float fraction, long offset) {
        int x = Math.round((int) (start >> 32) + ((int) (end >> 32) - (int) (start >> 32)) * fraction) + (int) (offset >> 32);
        int y = Math.round((int) start + ((int) end - (int) start) * fraction) + (int) offset;
        return (long) x << 32 | y & 0xFFFFFFFFL;
    }
}
