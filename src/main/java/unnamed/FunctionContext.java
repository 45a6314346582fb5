package unnamed;

/** The class that declares a property or function. */
public final class FunctionContext {
  public final Class<?> owner;

  public FunctionContext(Class<?> owner) {
    this.owner = owner;
  }
}
