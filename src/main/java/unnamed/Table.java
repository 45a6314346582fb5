package unnamed;

/** An open-addressing hash map's values, and one control byte per slot as in OpenHashSet. */
public final class Table {
    public final Object[] values;
    public final long[] metadata;

    public Table(Object[] values, long[] metadata) {
        this.values = values;
        this.metadata = metadata;
    }
}
