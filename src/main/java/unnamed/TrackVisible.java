package unnamed;

/** The player shows the track part of its state. */
public final class TrackVisible {
}
