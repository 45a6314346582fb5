package unnamed;

/** An argument that was not accepted, with its error code. */
public class ArgumentError extends IllegalArgumentException {
    public final int code;

    public ArgumentError(int code) {
        this.code = code;
    }
}
