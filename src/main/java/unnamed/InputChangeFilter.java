package unnamed;

import android.graphics.RectF;

/** Takes the pointer changes inside a rectangle. */
public final class InputChangeFilter {
    public final RectF bounds;

    public InputChangeFilter(RectF bounds) {
        this.bounds = bounds;
    }

    /** Whether position (two floats packed, x in the upper 32 bits) is inside the bounds. */
    public boolean accepts(long position) {
        return bounds.contains(Float.intBitsToFloat((int) (position >> 32)), Float.intBitsToFloat((int) position));
    }
}
