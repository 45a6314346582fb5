package unnamed;

/** Holds the context views are made in. */
public final class Holder2 {
    public final Object context;

    public Holder2(Object context) {
        this.context = context;
    }
}
