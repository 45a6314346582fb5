package unnamed;

/** A conversion back from animated numbers, of the given kind, into the given space. */
public final class SpecFactory {
    public final int kind;
    public final Object space;

    public SpecFactory(int kind, Object space) {
        this.kind = kind;
        this.space = space;
    }
}
