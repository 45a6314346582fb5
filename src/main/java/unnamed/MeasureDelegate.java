package unnamed;

/** The lookahead measure pass of a layout node: whether one is pending. */
public final class MeasureDelegate {
    public boolean pending;
}
