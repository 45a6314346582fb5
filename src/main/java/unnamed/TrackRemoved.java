package unnamed;

/** A track left the queue; item is the TrackAdded event it undoes. */
public class TrackRemoved extends PlaybackEvent {
  public final TrackAdded item;

  public TrackRemoved(TrackAdded item) {
    this.item = item;
  }
}
