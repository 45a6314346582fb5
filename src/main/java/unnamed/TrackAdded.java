package unnamed;

/** A track joined the queue. */
public class TrackAdded extends PlaybackEvent {
}
