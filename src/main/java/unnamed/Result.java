package unnamed;

/** A value packed in a long. */
public final class Result {
    public final long value;

    public Result(long value) {
        this.value = value;
    }
}
