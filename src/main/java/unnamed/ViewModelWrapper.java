package unnamed;

/** Holds the current value of a view model. */
public final class ViewModelWrapper {
    public Object value;

    public Object currentValue() {
        return value;
    }
}
