package unnamed;

/** The value a delegated property holds. */
public final class ValueDelegate {
    public Object value;
}
