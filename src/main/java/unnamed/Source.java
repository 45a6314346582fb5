package unnamed;

/**
 * A source values are read from: two ints packed in one long (the high and low 32 bits) or a
 * single value.
 */
public class Source {
    public long packed;
    public long value;
}
