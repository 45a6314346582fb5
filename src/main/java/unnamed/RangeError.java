package unnamed;

public final class RangeError extends BaseError {

    public final int start;
    public final int end;
    public final long offset;

    /**
     * i and str go to BaseError; i2, i3 and j become start, end and offset.
     */
    public RangeError(int i, int i2, int i3, long j, String str) {
        super(i, str);
        this.start = i2;
        this.end = i3;
        this.offset = j;
    }
}
