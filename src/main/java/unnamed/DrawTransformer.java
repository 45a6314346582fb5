package unnamed;

import android.graphics.Canvas;

/** Transforms what is drawn next on a canvas. */
public final class DrawTransformer {
    private final Canvas canvas;

    public DrawTransformer(Canvas canvas) {
        this.canvas = canvas;
    }

    /** Rotates by degrees about pivot (x in the upper 32 bits, y in the lower, as floats). */
    public void rotate(long pivot, float degrees) {
        canvas.rotate(degrees, Float.intBitsToFloat((int) (pivot >> 32)), Float.intBitsToFloat((int) pivot));
    }
}
