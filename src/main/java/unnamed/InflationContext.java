package unnamed;

/** Holds the context views are made in. */
public final class InflationContext {
    public final Object context;

    public InflationContext(Object context) {
        this.context = context;
    }
}
