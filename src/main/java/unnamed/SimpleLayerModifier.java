package unnamed;

/** The properties of a graphics layer, set on its LayerScope each time it is updated. */
public final class SimpleLayerModifier {
    public float scaleX = 1f;
    public float scaleY = 1f;
    public float alpha = 1f;
    public float shadowElevation;
    public float rotationZ;
    public float cameraDistance = 8f;
    public long transformOrigin;
    public Shape shape;
    public boolean clip;
    public long ambientShadowColor;
    public long spotShadowColor;
    public int blendMode = 3;
    public ColorFilterSpec colorFilter;
}
