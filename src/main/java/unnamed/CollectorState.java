package unnamed;

/** Whether a session is active, as a collector last saw it. */
public final class CollectorState {
  public volatile boolean value;
}
