/*
 * An error carrying a start index, an end index and a long offset alongside the code and message
 * held by BaseError.
 */
package unnamed;

public final class RangeError extends BaseError {

    public final int start;
    public final int end;
    public final long offset;

    /**
     * code and message go to BaseError.
     */
    public RangeError(int code, int start, int end, long offset, String message) {
        super(code, message);
        this.start = start;
        this.end = end;
        this.offset = offset;
    }
}
