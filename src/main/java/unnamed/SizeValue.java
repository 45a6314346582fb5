package unnamed;

/**
 * A size in dp, such as a corner's.
 */
public final class SizeValue {
    public final float value;

    private SizeValue(float value) {
        this.value = value;
    }

    public static SizeValue of(float value) {
        return new SizeValue(value);
    }
}
