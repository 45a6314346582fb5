package unnamed;

/** A session ended; item is the SessionStarted event it undoes. */
public class SessionEnded extends PlaybackEvent {
  public final SessionStarted item;

  public SessionEnded(SessionStarted item) {
    this.item = item;
  }
}
