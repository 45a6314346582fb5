package unnamed;

/**
 * Makes the state object for an element and brings an existing one up to date with the element.
 */
public abstract class StateAdapter<T> {
  public abstract T createState();

  public abstract void applyState(T state);
}
