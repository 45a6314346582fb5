package unnamed;

/** What the player shows of the track, the session and the queue; each a *Visible when shown. */
public final class PlayerSnapshot {
  public final Object trackState;
  public final Object sessionState;
  public final Object queueState;

  public PlayerSnapshot(Object trackState, Object sessionState, Object queueState) {
    this.trackState = trackState;
    this.sessionState = sessionState;
    this.queueState = queueState;
  }
}
