package unnamed;

/** A colour as composable content passes it, ARGB in a long. */
public final class ComposeColor {
    public final long value;

    public ComposeColor(long value) {
        this.value = value;
    }
}
