package unnamed;

/** A record field: the raw value set from JS, and the binder that converts it. */
public final class Field2 {
    public final Binder binder;
    public Object rawValue;

    public Field2(Binder binder) {
        this.binder = binder;
    }
}
