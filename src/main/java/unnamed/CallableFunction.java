package unnamed;

/** A delegate that is called with no arguments. */
public interface CallableFunction extends FunctionDelegate {
  Object call();
}
