package unnamed;

/** Default settings, by their flags. */
public final class DefaultsImpl {
    public final int flags;

    public DefaultsImpl(int flags) {
        this.flags = flags;
    }
}
