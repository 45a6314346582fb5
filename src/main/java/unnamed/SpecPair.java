package unnamed;

/** A conversion to the numbers a value is animated as, and back. */
public final class SpecPair {
    public final Object to;
    public final SpecFactory from;

    public SpecPair(Object to, SpecFactory from) {
        this.to = to;
        this.from = from;
    }
}
