package unnamed;

/** Flags of one constructor parameter of a described record. */
public final class ParamIndexSpec {
    public final int flags;

    public ParamIndexSpec(int flags) {
        this.flags = flags;
    }
}
