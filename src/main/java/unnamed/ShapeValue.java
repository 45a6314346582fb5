package unnamed;

/**
 * A rounded shape by its corner sizes: the outer corners at the start, the inner ones, and the outer
 * ones at the end.
 */
public final class ShapeValue {
    public final SizeValue start;
    public final SizeValue middle;
    public final SizeValue end;

    public ShapeValue(SizeValue start, SizeValue middle, SizeValue end) {
        this.start = start;
        this.middle = middle;
        this.end = end;
    }
}
