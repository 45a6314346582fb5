/*
 * Holds a rectangle's four edge coordinates as final floats fixed at construction.
 */
package unnamed;

/** A rectangle by its edges. */
public final class LayoutRect {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    /**
     * Stores the edges as given, without checking that left ≤ right or top ≤ bottom.
     */
    public LayoutRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
