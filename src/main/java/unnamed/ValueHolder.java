package unnamed;

/** Holds the latest held value. */
public final class ValueHolder {
    public HeldValue value;
}
