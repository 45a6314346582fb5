package unnamed;

/** An error with a numeric code. */
public class BaseError extends RuntimeException {
  public final int code;

  public BaseError(int code, String message) {
    super(message);
    this.code = code;
  }
}
