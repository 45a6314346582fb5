package unnamed;

/** The canvas a draw call draws on, and the layer that owns it. */
public final class DrawState {
    private final CanvasHandle canvas;
    public final Object owner;

    public DrawState(CanvasHandle canvas, Object owner) {
        this.canvas = canvas;
        this.owner = owner;
    }

    public CanvasHandle canvas() {
        return canvas;
    }
}
