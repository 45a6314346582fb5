package unnamed;

/** Undoes what a draw call changed on its context. */
public final class DrawContextHelper {
    private DrawContextHelper() {
    }

    /** Restores the canvas saved before the call and puts the size back. */
    public static void restore(DrawingContext context, long size) {
        context.getCanvas().restore();
        context.setSize(size);
    }
}
