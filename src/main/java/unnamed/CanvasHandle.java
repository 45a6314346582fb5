package unnamed;

import android.graphics.Canvas;

/** A canvas handed to a draw callback. */
public final class CanvasHandle {
    public final Canvas canvas;

    public CanvasHandle(Canvas canvas) {
        this.canvas = canvas;
    }
}
