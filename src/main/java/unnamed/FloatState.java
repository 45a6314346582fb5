package unnamed;

/** A float that can be read and replaced. */
public final class FloatState {
    private float value;

    public FloatState(float value) {
        this.value = value;
    }

    public float floatValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
