package unnamed;

/** A value a ValueNode is updated with. */
public final class ValueState {
    public final Object value;

    public ValueState(Object value) {
        this.value = value;
    }
}
