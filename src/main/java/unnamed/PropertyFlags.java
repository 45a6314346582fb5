package unnamed;

/** Flags of one constructor parameter of a described class. */
public final class PropertyFlags {
    public final int flags;

    public PropertyFlags(int flags) {
        this.flags = flags;
    }
}
