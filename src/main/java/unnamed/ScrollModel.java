package unnamed;

/** A scroll position in whole pixels up to a maximum, and the fraction of a pixel left over. */
public final class ScrollModel {
    public final IntState valueState;
    public final IntState maxValueState;
    public float accumulator;

    public ScrollModel(int value, int maxValue) {
        this.valueState = new IntState(value);
        this.maxValueState = new IntState(maxValue);
    }
}
