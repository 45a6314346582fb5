package unnamed;

/** A reference to a property with no arguments: reading it calls its getter. */
public interface LazyFunctionInterface {
  FunctionDelegate getDelegate();

  Object get();

  Object invoke();

  CallableFunction getCallableDelegate();
}
