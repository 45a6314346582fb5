package unnamed;

/** Draws a layer's shadow: its elevation in dp, its shape, whether it clips, and the shadow colours. */
public final class ShadowLayerModifier {
    public final float elevation;
    public final Shape shape;
    public final boolean clip;
    public final long ambientColor;
    public final long spotColor;

    public ShadowLayerModifier(float elevation, Shape shape, boolean clip, long ambientColor, long spotColor) {
        this.elevation = elevation;
        this.shape = shape;
        this.clip = clip;
        this.ambientColor = ambientColor;
        this.spotColor = spotColor;
    }
}
