package unnamed;

/**
 * An invalid argument, with its error code.
 */
public final class ArgumentError extends IllegalArgumentException {
    public final int code;

    public ArgumentError(int code) {
        super("Invalid argument (code " + code + ")");
        this.code = code;
    }
}
