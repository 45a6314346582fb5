package unnamed;

import android.graphics.Canvas;

/**
 * What a draw call draws into: a canvas of a size (two floats packed: width in the upper 32 bits,
 * height in the lower), the transform that applies to it, and the layer it belongs to.
 */
public final class DrawingContext {
    private long size;
    private final Canvas canvas;
    public final Object transform;
    private final DrawState state;

    public DrawingContext(long size, Canvas canvas, LayerOwner owner) {
        this.size = size;
        this.canvas = canvas;
        this.transform = new DrawTransformer(canvas);
        this.state = new DrawState(new CanvasHandle(canvas), owner);
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public DrawState drawState() {
        return state;
    }
}
