package unnamed;

/** Builds what a node draws for one size: the draw pass (params) and the callback it ends with. */
public final class DrawCacheScope {
    public final DrawingScope params;
    public DrawCallback callback;

    public DrawCacheScope(DrawingScope params) {
        this.params = params;
    }

    /** Draws with callback from now on; it is returned. */
    public Object onDraw(DrawCallback callback) {
        this.callback = callback;
        return callback;
    }
}
