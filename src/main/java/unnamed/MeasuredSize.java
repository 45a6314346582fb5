package unnamed;

/** A measured width and height. */
public final class MeasuredSize {
    public final IntState widthState = new IntState(0);
    public final IntState heightState = new IntState(0);
}
