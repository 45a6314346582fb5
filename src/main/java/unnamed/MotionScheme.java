package unnamed;

/** How components animate: the spring they move with (damping ratio, then stiffness). */
public final class MotionScheme {
    public final float[] spring;

    public MotionScheme(float[] spring) {
        this.spring = spring;
    }
}
