package unnamed;

/** The theme's default spring: damping ratio, then stiffness. */
public final class MotionTokens {
    public static final float[] defaultMotion = {0.9f, 700f};

    private MotionTokens() {
    }
}
