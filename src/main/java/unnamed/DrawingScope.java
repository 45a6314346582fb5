package unnamed;

/** A draw pass: its drawing context, its size and centre, and its layout direction. */
public class DrawingScope {
    public final DrawingContext drawContext;
    public final LayoutDirection layoutDirection;

    public DrawingScope(DrawingContext drawContext, LayoutDirection layoutDirection) {
        this.drawContext = drawContext;
        this.layoutDirection = layoutDirection;
    }

    public long getSize() {
        return drawContext.getSize();
    }

    public LayoutDirection getLayoutDirection() {
        return layoutDirection;
    }

    /** Half the width and half the height, packed as the size is. */
    public long getCenter() {
        long size = getSize();
        float width = Float.intBitsToFloat((int) (size >> 32));
        float height = Float.intBitsToFloat((int) size);
        return (long) Float.floatToRawIntBits(width / 2f) << 32 | Float.floatToRawIntBits(height / 2f) & 0xFFFFFFFFL;
    }
}
