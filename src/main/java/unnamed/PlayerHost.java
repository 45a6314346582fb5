package unnamed;

/**
 * The player the queue drives: its volume, whether it stopped, what it shows, and its status once
 * it is ready.
 */
public class PlayerHost {
  public volatile boolean ready;
  public volatile float volume;
  public volatile boolean stopped;
  public volatile StatusEvent status;
  public volatile PlayerSnapshot visible = new PlayerSnapshot(null, null, null);
  public final PlaybackListeners listeners = new PlaybackListeners();

  public void handleStatus(StatusEvent event) {
    status = event;
  }

  /** What the player shows; clear also resets it to nothing shown. */
  public PlayerSnapshot snapshot(boolean clear) {
    PlayerSnapshot snapshot = visible;
    if (clear) {
      visible = new PlayerSnapshot(null, null, null);
    }
    return snapshot;
  }
}
