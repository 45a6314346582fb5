package unnamed;

/** The last value a collector acted on. */
public final class EmittedHolder {
  public volatile Object value;
}
