package unnamed;

/** How a colour converts to the numbers it is animated as. */
public final class AnimationEasing {
    public static final String DEFAULT = "color";

    private AnimationEasing() {
    }
}
