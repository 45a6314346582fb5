package unnamed;

/** How hex text is laid out. */
public final class Settings {
    // No line or group separators.
    public final boolean strict;
    // Bytes are two digits each, with no separator, prefix or suffix between them.
    public final boolean prefixed;
    public final boolean ignoreCase;

    public Settings(boolean strict, boolean prefixed, boolean ignoreCase) {
        this.strict = strict;
        this.prefixed = prefixed;
        this.ignoreCase = ignoreCase;
    }
}
