package unnamed;

/**
 * Holds a value together with its minimum and maximum, each kept as its own FloatState.
 */
public final class FloatRangeHolder implements RangeSource {
    public final FloatState minValue;
    public final FloatState maxValue;
    public final FloatState value;

    public FloatRangeHolder(float min, float value, float max) {
        this.minValue = new FloatState(min);
        this.maxValue = new FloatState(max);
        this.value = new FloatState(value);
    }

    /**
     * Clamps newValue with the bounds shown below before storing it.
     */
    public final void setClampedValue(float newValue) {
        float clamped = Clamps.clamp(
                newValue,
                this.minValue.floatValue(),
                0f);
        this.value.setValue(clamped);
    }
}
