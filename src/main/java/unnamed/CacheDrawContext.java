package unnamed;

/** Builds what a node draws for one size: the density, the draw scope, and the block it ends with. */
public final class CacheDrawContext {
    private final float density;
    public final DrawingScope scope;
    public Object block;

    public CacheDrawContext(float density, DrawingScope scope) {
        this.density = density;
        this.scope = scope;
    }

    public float getDensity() {
        return density;
    }

    /** Draws with block from now on; it is returned. */
    public Object drawWith(Object block) {
        this.block = block;
        return block;
    }
}
