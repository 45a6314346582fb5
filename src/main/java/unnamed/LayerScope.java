/*
 * Collects the properties of a graphics layer as plain mutable fields, with setters that only
 * store the value. Only the density is fixed at construction. Every other field starts at a
 * default, such as scale and alpha 1 and camera distance 8.
 */
package unnamed;

/**
 * The properties of a graphics layer being built. dirtyFlags has a bit for each property that
 * changed; the blend mode's is 0x80000 and the colour filter's 0x100000.
 */
public final class LayerScope {
    /**
     * Final and set once in the constructor, so it is the only field that cannot change.
     */
    public final Density density;
    public float scaleX = 1f;
    public float scaleY = 1f;
    public float alpha = 1f;
    public float translationX;
    public float translationY;
    public float shadowElevation;
    public float rotationX;
    public float rotationY;
    public float rotationZ;
    public float cameraDistance = 8f;
    /**
     * Packed long that starts at 0 bits until setTransformOrigin replaces it.
     */
    public long transformOrigin;
    /**
     * Null until setShape assigns a shape.
     */
    public Shape shape;
    public boolean clip;
    /**
     * Typed as Object and null until setRenderEffect is called.
     */
    public Object renderEffect;
    /**
     * Both shadow colours are packed longs that start at 0.
     */
    public long ambientShadowColor;
    public long spotShadowColor;
    /**
     * Starts at 0 and is replaced only through setCompositingStrategy.
     */
    public int compositingStrategy;
    /**
     * Starts at 3, and no setter in this class changes it; other code must assign the field
     * directly.
     */
    public int blendMode = 3;
    /**
     * Null until assigned, and this class has no setter for it.
     */
    public ColorFilterSpec colorFilter;
    /**
     * No setter in this class touches these bits, so they hold only what other code writes into
     * them.
     */
    public int dirtyFlags;

    public LayerScope(Density density) {
        this.density = density;
    }

    public void setScaleX(float value) {
        scaleX = value;
    }

    public void setScaleY(float value) {
        scaleY = value;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public void setTranslationX(float value) {
        translationX = value;
    }

    public void setTranslationY(float value) {
        translationY = value;
    }

    public void setShadowElevation(float value) {
        shadowElevation = value;
    }

    public void setRotationX(float value) {
        rotationX = value;
    }

    public void setRotationY(float value) {
        rotationY = value;
    }

    public void setRotationZ(float value) {
        rotationZ = value;
    }

    public void setCameraDistance(float value) {
        cameraDistance = value;
    }

    public void setTransformOrigin(long value) {
        transformOrigin = value;
    }

    public void setShape(Shape value) {
        shape = value;
    }

    public void setClip(boolean value) {
        clip = value;
    }

    public void setRenderEffect(Object value) {
        renderEffect = value;
    }

    public void setAmbientShadowColor(long value) {
        ambientShadowColor = value;
    }

    public void setSpotShadowColor(long value) {
        spotShadowColor = value;
    }

    public void setCompositingStrategy(int value) {
        compositingStrategy = value;
    }
}
