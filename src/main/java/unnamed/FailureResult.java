package unnamed;

/** The outcome of a call that threw. */
public final class FailureResult {
  public final Throwable exception;

  public FailureResult(Throwable exception) {
    this.exception = exception;
  }
}
