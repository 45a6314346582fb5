package unnamed;

/** A record field: the raw value set from JS, and the binder that converts it. */
public final class RecordField {
    public final Binder binder;
    public Object rawValue;

    public RecordField(Binder binder) {
        this.binder = binder;
    }
}
