package unnamed;

/**
 * The screen density: pixels per dp.
 */
public final class Density {
    public final float density;

    public Density(float density) {
        this.density = density;
    }

    public float getDensity() {
        return density;
    }
}
