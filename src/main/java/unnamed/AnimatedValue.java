package unnamed;

/** A value that is animated: its current value, and how it converts to and from numbers. */
public final class AnimatedValue {
    private Object value;
    public final Object converter;
    public final Object threshold;

    public AnimatedValue(Object initial, Object converter, Object threshold, int defaults) {
        this.value = initial;
        this.converter = converter;
        this.threshold = threshold;
    }

    public Object current() {
        return value;
    }

    /** Ends the animation at target at once. */
    public void snapTo(Object target) {
        value = target;
    }
}
