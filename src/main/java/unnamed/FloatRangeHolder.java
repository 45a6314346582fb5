/*
 * Keeps a minimum, a maximum and a current value, each in its own FloatState, with a setter that
 * clamps against the current bounds.
 */
package unnamed;

import kotlin.ranges.RangesKt;

public final class FloatRangeHolder implements RangeSource {
    public final FloatState minValue;
    public final FloatState maxValue;
    public final FloatState value;

    /**
     * The constructor stores value as given, without clamping it.
     */
    public FloatRangeHolder(float min, float value, float max) {
        this.minValue = new FloatState(min);
        this.maxValue = new FloatState(max);
        this.value = new FloatState(value);
    }

    /**
     * Clamps newValue into the range from minValue to maxValue before storing it.
     */
    public final void setClampedValue(float newValue) {
        // Example: bounds 0 and 10 turn 12 into 10 and -3 into 0; coerceIn throws if the maximum
        // is below the minimum.
        float clamped = RangesKt.coerceIn(
                newValue,
                this.minValue.floatValue(),
                this.maxValue.floatValue());
        this.value.setValue(clamped);
    }
}
