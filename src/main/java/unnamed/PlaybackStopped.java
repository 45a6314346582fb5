package unnamed;

/** Playback of a track stopped: the track leaves the queue and the player stops. */
public class PlaybackStopped extends TrackRemoved {
  public PlaybackStopped(TrackAdded item) {
    super(item);
  }
}
